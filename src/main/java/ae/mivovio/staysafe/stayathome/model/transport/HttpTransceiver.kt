/*
 * Sends HTTPS requests and wraps each outcome in an HttpRetcode. post and get delegate to http,
 * which checks the URL, sets headers and timeouts, writes an optional body, reads a possibly
 * gzip-compressed reply, and reports to HttpStatistics, ServerLog and a timing logger. Exceptions
 * are caught and returned with the last known status and any error body. Error codes registered
 * through legitimiseErrors are kept per instance and passed to monitorReportFunc.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.logcat.ServerLog
import ae.mivovio.staysafe.stayathome.utils.logcat.WebLogDescriptor
import ae.mivovio.staysafe.stayathome.utils.streams.StreamWrapper
import ae.mivovio.staysafe.stayathome.utils.strings.lower
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import ae.mivovio.staysafe.stayathome.utils.uri.UriUtils

import android.os.Build

import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.OutputStreamWriter
import java.net.URL
import java.util.zip.GZIPInputStream

import javax.net.ssl.HttpsURLConnection

class HttpTransceiver {

  companion object {
    private const val LOG_TAG = "HTTPTransceiver"

    /**
     * Adds the bearer header only for a non-empty token; http uses this map only when the caller
     * passes no attributes, since the two maps are never merged.
     */
    fun getDefaultAttributes(): HashMap<String, String> {
      val defaultAttributes = HashMap<String, String>()
      defaultAttributes["Content-Type"] = "application/json"
      defaultAttributes["Accept-Encoding"] = "gzip"

      val accessToken = ConfigurationStore.getInstance().serverDetails.accessToken
      if (accessToken != null && accessToken.isNotEmpty()) {
        defaultAttributes["Authorization"] = "Bearer $accessToken"
      }

      return defaultAttributes
    }

    /**
     * Shared by all instances and a no-op by default; http calls it with the URL, status, body and
     * this instance's legitimate error codes once a status arrives.
     */
    var monitorReportFunc = fun(_: String, _: Int, _: String?, _: Set<Int>) {}

    fun genericJsonAttributes(): Map<String, String> {
      val defaultAttributes = HashMap<String, String>()
      defaultAttributes["Content-Type"] = "application/json"
      defaultAttributes["Accept-Encoding"] = "gzip"
      return defaultAttributes
    }
  }

  class ConnectionParams {
    var encoding = "UTF-8"
    var connectTimeout = 20000
    var readTimeout = 20000

    /**
     * Takes seconds and stores milliseconds, so setTimeoutsSec(10, 30) gives connectTimeout 10000
     * and readTimeout 30000.
     */
    fun setTimeoutsSec(connection: Int, read: Int): ConnectionParams {
      readTimeout = (1000L * read).toInt()
      connectTimeout = (1000L * connection).toInt()
      return this
    }
  }

  fun post(urlStr: String, data: String?, attributes: Map<String, String>? = null, params: ConnectionParams? = null): HttpRetcode {
    return http(urlStr, "POST", data, attributes, params)
  }

  fun get(urlStr: String, attributes: Map<String, String>? = null, params: ConnectionParams? = null): HttpRetcode {
    return http(urlStr, "GET", null, attributes, params)
  }

  //-------------------------------------------------------

  private class CallDurationLogger(callRaw: String) {
    val call = callRaw.replace(Regex("http.*\\.com"), "http://www.somesite.com")
    private val stopWatch = Stopwatch()
    /**
     * Stays at this neutral result if no return path assigns one, which gives the info-level log
     * in conclude.
     */
    var result = Result("-", null)
    data class Result(val message: String, val success: Boolean?) {
      constructor(retcode: HttpRetcode) : this(if (retcode.isSuccess) "Success" else "Status = ${retcode.httpStatus}, message = ${retcode.data}", retcode.isSuccess)
    }
    fun conclude() {
      when (result.success) {
        true -> if (BuildDetails.isDebugVersion()) Log.v(LOG_TAG,"Call $call succeeded after ${stopWatch.elapsed()}")
        false -> Log.w(LOG_TAG, "Call $call failed after ${stopWatch.elapsed()} with ${result.message}")
        else -> Log.i(LOG_TAG, "Call $call finished (not sure how) after ${stopWatch.elapsed()} with ${result.message}")
      }
    }
  }

  fun http(urlStr: String, method: String, data: String?, attributes: Map<String, String>? = null, parameters: ConnectionParams? = null): HttpRetcode {
    // Blank, relative (leading "/") and nowhere URIs skip all I/O, statistics and logging and
    // return an InvalidURI exception.
    if (urlStr.isNotBlank() && !urlStr.startsWith("/") && !UriUtils.nowhereUri(urlStr)) {
      val callDuration = CallDurationLogger(urlStr)
      val httpStats = HttpStatistics.trackHttpCall(urlStr, data?.length ?: 0)
      val attr = attributes ?: getDefaultAttributes()
      val params = parameters ?: ConnectionParams()

      var connection: HttpsURLConnection? = null
      // Stays -1 when the failure happens before the server answers, and the failure message then
      // shows -1.
      var stat = -1
      val stopwatch = Stopwatch()
      var ex: Exception? = null

      try {
        // A non-HTTPS URL fails this cast, and the ClassCastException takes the catch path.
        connection = URL(urlStr).openConnection() as HttpsURLConnection

        if (Build.VERSION.SDK_INT < 21) {
          connection.sslSocketFactory = TLSSocketFactory()
        }
        connection.connectTimeout = params.connectTimeout
        connection.readTimeout = params.readTimeout
        connection.requestMethod = method

        for (entry in attr) {
          connection.setRequestProperty(entry.key, entry.value)
        }

        connection.doInput = true
        // A null body leaves doOutput off; any other body, even an empty one, is written in
        // params.encoding and closed before the response is read.
        data?.let { postData ->
          connection.doOutput = true
          val outputStream = connection.outputStream
          val writer = BufferedWriter(OutputStreamWriter(outputStream, params.encoding))
          writer.write(postData)
          writer.close()
        }

        // The status is read before inputStream, which HttpURLConnection makes throw for 4xx and
        // 5xx replies, so those replies reach the catch block with their real status and a
        // readable error body.
        stat = connection.responseCode

        monitorReportFunc(urlStr, stat, data, legitimateErrors)

        // Only an encoding equal to "gzip" after lower is decompressed; any other encoding is read
        // as is.
        val encoding = connection.contentEncoding?.lower
        val stream = when (encoding) {
          "gzip" -> GZIPInputStream(connection.inputStream)
          else ->  connection.inputStream
        }

        val networkResponse = StreamWrapper.readStream(stream)

        ServerLog.instance.spool(WebLogParams.fromPayload(urlStr, method, data, networkResponse))

        httpStats.doneCall()

        return HttpRetcode(networkResponse, stat).also { callDuration.result = CallDurationLogger.Result(it) }
      } catch (e: Exception) {
        ex = e
        // Uses the local stopwatch and a different host placeholder from the one in
        // CallDurationLogger.
        callDuration.result = CallDurationLogger.Result("HTTP Failing on " + urlStr.replace(Regex("http.*\\.com"), "http://www.com") + " after ${stopwatch.elapsed()}ms on $e with status $stat", false)
        httpStats.failed("status:$stat ex:$e")

        ServerLog.instance.spool(WebLogParams.fromPayload(urlStr, method, data, "$ex/$stat"))

        // Exceptions while reading the error body are swallowed, so the original failure is still
        // returned.
        return HttpRetcode(ex).setHttpStatus(stat).also { retcode ->
          try {
            val encoding = connection?.contentEncoding?.lower
            val stream = when (encoding) {
              "gzip" -> GZIPInputStream(connection?.errorStream)
              else ->  connection?.errorStream
            }

            if (stream != null) {
              retcode.errorDescription = StreamWrapper.readStream(stream)
            }
          } catch (ex: Exception) {
            // Suppress exceptions in error stream.
          }
        }
      } finally {
        // Runs after either return value is built, so conclude sees the result assigned in the
        // also block.
        connection?.disconnect()
        callDuration.conclude()
      }
    } else {
      return HttpRetcode(FileNotFoundException("InvalidURI"))
    }
  }

  private class WebLogParams private constructor(shortMessage: String, fullMessage: String) : WebLogDescriptor(shortMessage, fullMessage) {
    companion object {
      /**
       * The short message is the URI; the JSON logs the method, the body ("-None-" when null) and
       * the reply, or "exception/status" after a failure.
       */
      fun fromPayload(uri: String, method: String, payload: String?, response: String): WebLogParams {
        return WebLogParams(uri, JsonBuilder()
            .add("Uri", uri)
            .add("method", method)
            .add("payload", payload ?: "-None-")
            .add("response", response)
            .toString()
        )
      }
    }
  }

  private val legitimateErrors = mutableSetOf<Int>()

  /**
   * Codes accumulate in this instance's set, where duplicates collapse and none are removed;
   * returns this so the call can be chained.
   */
  fun legitimiseErrors(vararg errorCodes: Int): HttpTransceiver {
    legitimateErrors.addAll(errorCodes.asList())
    return this
  }
}

/*
 * Keeps a live chat log for one incident over a Socket.IO connection. init connects once, guarded
 * by an atomic flag, and waits for configuration first. It then opens a socket with a token query,
 * or reuses an existing one, and subscribes to connect, updatechat, updatelog and newlog events.
 * Every incoming line goes through addLine, which filters by source, drops duplicates, queues new
 * lines for read acknowledgement and schedules a delayed sort on the main thread. Listeners
 * registered under NEW_DATA_RECEIVED_CALLBACK_KEY are notified through onNewData. disconnect
 * resets the socket, state and flag so that init can run again.
 */
package ae.mivovio.staysafe.stayathome.model.log_chat

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.GeneralData
import ae.mivovio.staysafe.stayathome.utils.callbacks.RunnableRegistrar
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.processAll
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.net.Uri
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URISyntaxException
import java.util.Arrays
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogChatProvider {

	enum class State {
		NOT_INITIALISED,
		INITIALISING,
		CONNECTED
	}

	private val chatLines = arrayListOf<ChatLine>()
	val onNewData = RunnableRegistrar()
	var socketIo: Socket? = null
	var state = State.NOT_INITIALISED
	/**
	 * Set by the first init that gets through; only disconnect or a URISyntaxException clears it,
	 * so further init calls return at once while it is set.
	 */
	private val initSpinLock = AtomicBoolean(false)
	val pendingReadApproval = ConcurrentLinkedQueue<ChatLine>()
	private var lastSortRequestId = AtomicInteger(0)

	@Suppress("unused")
	fun init(incidentId: Long) {
		init(incidentId, ConfigurationStore.instance.orgId, ConfigurationStore.instance.userId)
	}

	fun init(incidentId: Long, orgId: Long, ownUserId: Long) {
		// compareAndSet lets only one of several concurrent callers proceed.
		if (!initSpinLock.compareAndSet(false, true)) {
			return
		}
		state = State.INITIALISING
		JobManager.submitOffMain {
			try {
				// disconnect also clears the flag, so a later init can retry once configuration is
				// available.
				if (!ConfigurationStore.instance.awaitConfiguration()) {
					disconnect()
					return@submitOffMain
				}
				// An existing socket is told to switch incident instead of opening a second
				// connection.
				if (socketIo != null) {
					switchIncident(incidentId, orgId)
				} else {
					val options = IO.Options()
					options.forceNew = true
					options.secure = true
					options.timeout = 20000
					ConfigurationStore.instance.apply {
						options.query = "token=${serverDetails.accessToken}"
						val uri = Uri.parse(generalCfg.get(GeneralData.Keys.LIVE_CHAT_URL))
						val urlWithoutParams = "${uri.scheme}://${uri.authority}"
						socketIo = IO.socket(urlWithoutParams, options)?.apply {
							connect()
						}
						log("Connect")
					}
				}
				// Handlers are attached after connect(); subscribe does nothing if socketIo is
				// null.
				subscribe(Socket.EVENT_CONNECT) {
					onNewData.call(NEW_DATA_RECEIVED_CALLBACK_KEY)
					state = State.CONNECTED
					// All ids are sent as strings, with the role fixed to "responder".
					socketIo?.emit("adduser", ownUserId.toString(), "", incidentId.toString(), orgId.toString(), "responder")
					log("On Connect: add user")
				}
				subscribe("updatechat") { emitterArgs ->
					if (emitterArgs.size >= 4) {
						// Needs at least four args. The id is read from index 6 only when there
						// are more than six args, otherwise it is -1. chatId falls back to an
						// empty string, and the timestamp is the local receive time.
						val id = if (emitterArgs.size > 6) toLong(emitterArgs[6]) else -1L
						val chatId = toStr(emitterArgs.getOrNull(7) ?: "")
						val user = toStr(emitterArgs[0])
						val text = toStr(emitterArgs[1])
						val ts = Date()
						val showAsChat = toBool(emitterArgs[3])
						val source = ChatSource.fromString(toStr(emitterArgs[2]))
						addLine(chatId, user, text, ts, showAsChat, source, id)
					}
				}
				// parse fills the protected fields from positional args before onCall reads them.
				subscribe("updatelog", object : SocketListener() {
					override fun onCall() {
						addLine(contentId, userName, message, date, showAll, source, userId)
					}
				})
				subscribe("newlog", object : SocketListener() {
					override fun onCall() {
						addLine(contentId, userName, message, date, showAll, source, userId)
					}
				})
			} catch (e: URISyntaxException) {
				log("exception $e")
				socketIo = null
				state = State.NOT_INITIALISED
				initSpinLock.set(false)
			}
		}
	}

	/**
	 * parse reads indexes 0 to 5, so fewer than six args throws; the exception is logged and
	 * onCall is skipped. An unparseable date becomes the epoch. userId is read from index 8 only
	 * with more than eight args. Fields keep their values between calls, and valid is never reset.
	 */
	abstract class SocketListener : Emitter.Listener {
		protected var showAll = false
		protected var userId = 0L
		var valid = false
			private set
		protected var userName = ""
		protected var message = ""
		protected var source = ChatSource.NONE
		protected var date = Date(0)
		protected var contentId = ""

		fun parse(args: Array<out Any?>) {
			try {
				showAll = toBool(args[5])
				contentId = toStr(args[4])
				userName = toStr(args[0])
				message = toStr(args[1])
				date = DateHelpers.parseIso(toStr(args[2])) ?: Date(0)
				source = ChatSource.fromString(toStr(args[3]))
				userId = if (args.size > 8) {
					toLong(args[8])
				} else {
					-1L
				}
				valid = true
				onCall()
			} catch (e: Exception) {
				Log.printStackTrace(e)
			}
		}

		protected abstract fun onCall();
		override fun call(vararg args: Any?) {
			log("Socket Listener: ${args.joinToString(", ")}")
			parse(args)
		}
	}

	/**
	 * Each event first fires the ANY_RESPONSE_FROM_CHAT_SERVER callback, then passes its args to
	 * the handler, with a null array replaced by an empty one.
	 */
	private fun subscribe(eventName: String, listener: (Array<out Any?>) -> Unit) {
		socketIo?.on(eventName) { os ->
			onNewData.call(ANY_RESPONSE_FROM_CHAT_SERVER)
			log("$eventName ${Arrays.toString(os ?: arrayOf<Any?>())}")
			listener((os ?: arrayOf<Any?>()))
		}
	}

	private fun subscribe(eventName: String, listener: SocketListener) {
		socketIo?.on(eventName) { os ->
			onNewData.call(ANY_RESPONSE_FROM_CHAT_SERVER)
			log("$eventName ${Arrays.toString(os ?: arrayOf<Any?>())}")
			listener.call(*(os ?: arrayOf<Any?>()))
		}
	}

	/**
	 * off() removes all handlers, so a later init must subscribe again.
	 */
	fun disconnect() {
		socketIo?.apply {
			emit(Socket.EVENT_DISCONNECT)
			close()
			off()
		}
		socketIo = null
		state = State.NOT_INITIALISED
		initSpinLock.set(false)
	}

	@Suppress("unused")
	fun register(runnable: Runnable) {
		onNewData.register(Companion.NEW_DATA_RECEIVED_CALLBACK_KEY, runnable)
	}

	@Suppress("unused")
	fun unregister(runnable: Runnable) {
		onNewData.unregister(Companion.NEW_DATA_RECEIVED_CALLBACK_KEY, runnable)
	}

	/**
	 * Listeners are notified even for lines that are then dropped. Dispatcher lines are kept only
	 * when showAll is true. SYSTEM and SYSTEM_EVENTS lines are always dropped, and other sources
	 * are always kept.
	 */
	@Synchronized
	internal fun addLine(contentId: String, username: String, message: String, date: Date, showAll: Boolean, source: ChatSource, userId: Long) {
		onNewData.call(NEW_DATA_RECEIVED_CALLBACK_KEY)
		val showAllProcessed = when (source) {
			ChatSource.DISPATCHER -> showAll
			ChatSource.SYSTEM, ChatSource.SYSTEM_EVENTS -> false
			else -> true
		}
		if (!showAllProcessed) return
		val chatLine = ChatLine(contentId, source, username, message, date, userId).also { log("addLine: $it") }
		val duplicate = chatLines.find {
			val messagesMatch = it.message == message
			val contentIdMatch = it.contentId == contentId
			messagesMatch && contentIdMatch
		}
		// The line is appended and queued for ack only when no duplicate exists or
		// duplicate.copy(chatLine) yields null.
		if (duplicate?.copy(chatLine) == null) {
			chatLines += chatLine
			pendingReadApproval.add(chatLine)
		}
		//Only the latest sort request within the 250 ms delay actually sorts
		val currentSortId = lastSortRequestId.incrementAndGet()
		// For example, three lines arriving within 100 ms get ids 1, 2 and 3, and only the task
		// holding 3 sorts. The lock is taken again because this runs later on the main thread.
		JobManager.postMain({
			if (currentSortId == lastSortRequestId.get()) {
				synchronized(this@LogChatProvider) {
					if (chatLines.size > 1) {
						chatLines.sortBy { it.date }
					}
				}
				onNewData.call(NEW_DATA_RECEIVED_CALLBACK_KEY)
			}
		}, 250)
	}

	internal fun switchIncident(incidentId: Long, orgId: Long) {
		log("switchIncident $incidentId")
		socketIo?.emit("switchIncident", incidentId, orgId)
	}

	/**
	 * The same lock as addLine, so a copy is never taken mid-append or mid-sort.
	 */
	@Synchronized
	fun snapshotChatLines(): Array<ChatLine> {
		return chatLines.toTypedArray()
	}

	/**
	 * true only means emit did not throw; no server acknowledgement is awaited.
	 */
	suspend fun sendText(text: String): Boolean {
		log("sendChat: $text")
		// Returns false when there is no socket or emit throws.
		return withContext(Dispatchers.Default) {
			try {
				val socket = socketIo ?: return@withContext false
				socket.emit("sendchat", text, "responder")
				true
			} catch (e: Exception) {
				Log.w(LOG_TAG, "Send chat fails on $e")
				false
			}
		}
	}

	/**
	 * Runs as a background job, emitting received-message with the contentId of each pending line
	 * through processAll; with no socket the emits are skipped.
	 */
	fun ackNewMessages() {
		JobManager.submit {
			log("Ack new messages: ${pendingReadApproval.toTypedArray().joinToString(separator = "\n") { it.toString() }}")
			//New message ack
			pendingReadApproval.processAll {
				socketIo?.emit("received-message", it.contentId)
			}
		}
	}

	companion object {
		private var toLogOrNotToLog: Boolean = true
		const val ANY_RESPONSE_FROM_CHAT_SERVER = "Any response from chat server"
		const val NEW_DATA_RECEIVED_CALLBACK_KEY = "NewDataReceivedCallbackKey"
		const val LOG_TAG = "LogChatProvider"

		/**
		 * Only an actual Boolean counts, so the string "true" gives false.
		 */
		fun toBool(arg: Any?): Boolean {
			return (arg as? Boolean) ?: false
		}

		/**
		 * Goes through toStr, so an Integer 42 gives 42, while null becomes "null" and falls back
		 * to defaultVal.
		 */
		fun toLong(arg: Any?, defaultVal: Long = -1L): Long {
			return toStr(arg).toLongOrNull() ?: defaultVal
		}

		fun toStr(arg: Any?): String {
			return (arg as? String) ?: arg.toString()
		}


		/**
		 * toLogOrNotToLog chooses between verbose logging and Log.silent.
		 */
		fun log(string: String) {
			if (toLogOrNotToLog) {
				Log.v(LOG_TAG, string)
			} else {
				Log.silent(LOG_TAG, string)
			}
		}
	}
}

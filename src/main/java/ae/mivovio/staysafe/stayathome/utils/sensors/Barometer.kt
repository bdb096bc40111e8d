/*
 * Reads the device's pressure sensor and exposes the latest value as millibars. It is a
 * per-process singleton, and only the first Context passed in is used. start() and stop() register
 * and unregister one listener, and the AtomicBoolean keeps repeated calls from registering it
 * twice. On a device with no pressure sensor, both calls do nothing and millibars stays null.
 * Every reading updates millibars, but the reading is logged only when more than 10 seconds have
 * passed since the last logged one.
 */
package ae.mivovio.staysafe.stayathome.utils.sensors

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.util.concurrent.atomic.AtomicBoolean

class Barometer private constructor(context: Context) {
    private val sensorManager: SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
    private val sensorListener = SensorListener {
        millibars = it
    }

    private val isStarted = AtomicBoolean(false)
    /**
     * Null until the first sensor event arrives. It keeps its last value after stop().
     */
    var millibars: Float? = null
        private set

    companion object {
        private const val LOG_TAG = "Barometer"

        private var instance: Barometer? = null

        fun getInstance(context: Context): Barometer {
            // Later calls return the cached instance and ignore the context they pass.
            return instance ?: Barometer(context).also {
                instance = it
            }
        }
    }

    fun start() {
        if (sensor == null) return

        // Only the call that flips false to true registers the listener.
        if (isStarted.compareAndSet(false, true)) {
            Log.v(LOG_TAG, "Barometer started")
            sensorManager?.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        if (sensor == null) return

        // Only the call that flips true to false unregisters the listener, so stop() without a
        // prior start() does nothing.
        if (isStarted.compareAndSet(true, false)) {
            Log.v(LOG_TAG, "Barometer stopped")
            sensorManager?.unregisterListener(sensorListener, sensor)
        }
    }

    private class SensorListener(val readoutListener: (Float) -> Unit) : SensorEventListener {
        var lastLoggedTs: Long = -1L

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            Log.v(LOG_TAG, "Accuracy changed to $accuracy")
        }

        override fun onSensorChanged(sensorEvent: SensorEvent?) {
            // getOrNull skips events that are null or have an empty values array.
            val mb = sensorEvent?.values?.getOrNull(0)
            if (mb != null) {
                // This throttles only the log line. readoutListener below still runs for every
                // event.
                if (TimeCalc.secSince(lastLoggedTs) > 10) {
                    Log.v(LOG_TAG, "Sensor event: $mb ")
                    lastLoggedTs = System.currentTimeMillis()
                }
                readoutListener(mb)
            }
        }
    }
}

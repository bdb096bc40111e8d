/*
 * Shares one proximity sensor subscription among any number of callbacks. Construction registers a
 * single SensorEventListener on the default proximity sensor, and each reading is passed to every
 * callback in the registry. Callers add or remove themselves by integer handle, and only shutdown
 * unregisters the listener from the sensor.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance per process; shutdown clears the cached reference and unregisters the sensor listener,
 * so the next instance() call builds a new one.
 */
class DebugControlSensors private constructor(context: Context) {

    companion object {
        @Synchronized
        fun instance(context: Context) = instance ?: DebugControlSensors(context).also { instance = it }

        private var instance: DebugControlSensors? = null
    }

    /**
     * Callbacks keyed by the handle returned from registerForProximity.
     */
    private val proximityReg = HashMap<Int, (isNear: Boolean) -> Unit>()
    private val handleGenerator = AtomicInteger()
    private lateinit var sensorManager: SensorManager
    private lateinit var sensorListener: SensorEventListener

    init {
        // The sampling period 500_000 is in microseconds, so the sensor is asked for about two
        // readings a second.
        with((context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).also { sensorManager = it }) {
            registerListener(object : SensorEventListener {
                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                }

                override fun onSensorChanged(event: SensorEvent) {
                    // Iterating a copy lets a callback unregister itself without a
                    // ConcurrentModificationException; a reading of exactly 0 counts as near.
                    for (callback in proximityReg.values.toList()) {
                        callback(event.values[0] == 0.0f)
                    }
                }
            }.also { sensorListener = it }, getDefaultSensor(Sensor.TYPE_PROXIMITY), 500_000)
        }
    }

    /**
     * Handles start at 1 and only increase, so a handle is never reused within one instance.
     */
    fun registerForProximity(callback: (isNear: Boolean) -> Unit): Int =
            handleGenerator.incrementAndGet().also { handle -> proximityReg[handle] = callback }

    fun unregisterForProximity(handle: Int) {
        proximityReg.remove(handle)
    }

    fun shutdown() {
        synchronized(DebugControlSensors) {
            instance = null
        }
        sensorManager.unregisterListener(sensorListener)
    }
}

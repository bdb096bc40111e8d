package ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.io.File
import java.util.Arrays
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Class encapsulates still image capture of PreviewCameraDriver with PreviewCameraView.
 *
 * It is easy in use:
 * <ol>
 *     <li>Create instance</li>
 *     <li>Set capture size with [setCaptureSize]</li>
 *     <li>If you need media destination file set it with [setOutputMediaFile]</li>
 *     <li>If you need the captured file afterwards set callback with
 *     [setOnQuitListener] to something that accepts reference to newly captured file</li>
 *     <li>Show fragment via any transaction</li>
 * </ol>
 */
class CameraFragment : Fragment(), PreviewCameraDriver.Callbacks,
    PreviewCameraView.PreviewViewListener {

    /**
     * Camera facing info.
     */
    enum class CameraFacing {
        Front,
        Back
    }

    companion object{
        private const val LOG_TAG = "CameraFragment"
    }

    /**
     * Camera controller.
     */
    private var cameraDriver: PreviewCameraDriver? = null

    /**
     * Camera viewer.
     */
    private var previewCameraView: PreviewCameraView? = null

    /**
     * Media file to write.
     */
    private var outputMediaFile: File? = null

    /**
     * Size of captured image.
     */
    private var captureSize = Point(640, 480)

    /**
     * Preferred quality of capture.
     */
    private var captureQuality = 85
    /**
     * Listener that reacts to orientation changes.
     */
    private var orientationListener: SensorListener? = null

    /**
     * Callback invoked once when the fragment quits, with the captured file and its length.
     */
    private var onQuitListener : ((File?, Int) -> Unit)? = null

    /**
     * Holds flash button icon for each flash mode.
     */
    private val flashBtnDesc = EnumMap<PreviewCameraDriver.FlashMode, Int>(PreviewCameraDriver.FlashMode::class.java)

    /**
     * Marker that preview is running.
     */
    private val cameraIsRunning = AtomicBoolean(false)

    private var flashButton: ImageButton? = null

    var preferCameraFacing = CameraFacing.Back

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Filled on every view creation. EnumMap puts overwrite, so repeats are harmless.
        flashBtnDesc[PreviewCameraDriver.FlashMode.AUTO]   = R.drawable.ic_flash_auto_black_24dp
        flashBtnDesc[PreviewCameraDriver.FlashMode.NEVER]  = R.drawable.ic_flash_off_black_24dp
        flashBtnDesc[PreviewCameraDriver.FlashMode.ALWAYS] = R.drawable.ic_flash_on_black_24dp
        flashBtnDesc[PreviewCameraDriver.FlashMode.TORCH]  = R.drawable.ic_highlight_black_24dp
        val rOCView = inflater.inflate(R.layout.camera_window, container, false)
        rOCView.setBackgroundColor(Color.BLACK)
        orientationListener = configureOrientation()
        previewCameraView = rOCView.findViewById(R.id.previewCameraView)
        previewCameraView?.listener = this
        cameraDriver = PreviewCameraDriver(this)
            .setPreviewDisplay(previewCameraView?.holder)
        // preferCameraFacing is read only here, so it must be set before the view is created.
        cameraDriver?.selectCamera( when(preferCameraFacing){
            CameraFacing.Front -> ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.PreviewCameraDriver.CameraFacing.Front
            CameraFacing.Back -> ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.PreviewCameraDriver.CameraFacing.Back
        })
        cameraDriver?.safeCameraOpen()
        // These initial params come from the capture size. surfaceChanged later replaces them with
        // the surface's own size.
        cameraDriver?.setParams(captureSize.x, captureSize.y)
        setupFlashButton(rOCView)
        val activity = activity
        if (null != activity){
            val packageManager = activity.packageManager
            // AUTO flash is set as the default only on devices that report a flash.
            if (null != packageManager && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                cameraDriver?.setFlash(PreviewCameraDriver.FlashMode.AUTO)
        }
        rOCView.findViewById<View>(R.id.miniCameraCapture).setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) = shutterRelease()
        })
        return rOCView
    }

    /**
     * Invokes still shot capture.
     */
    private fun shutterRelease() {
        val activity = activity
        if (null != activity ) {
            val filesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // Without an external Pictures directory, no capture is taken, even when an output
            // file was set.
            if (null != filesDir) {
                // The listener holds -1 until its first sensor event, and that value is passed
                // through. Only a missing listener gives 0.
                cameraDriver?.setScreenOrientation(orientationListener?.orientation ?: 0)
                // Quality outside 10..100 falls back to 85. For example, 5 or 120 give 85, while
                // 10 and 100 pass through unchanged.
                cameraDriver?.capture(captureSize.x, captureSize.y,
                    if (10 <= captureQuality && 100 >= captureQuality) captureQuality else 85,
                    outputMediaFile ?: File(filesDir, "${System.currentTimeMillis()}.jpg"))

            }
        }
    }

    private fun setupFlashButton(aView: View?) {
        // Before the camera is ready this does nothing. surfaceChanged calls it again once the
        // preview has started.
        if (null == aView || null == cameraDriver || cameraDriver?.isReady == false)
            return
        if (cameraDriver?.isFlashEnabled() != true) {
            flashButton?.visibility = View.GONE
            return
        }
        try {
            // The click listener is attached only once. Later calls only refresh the icon.
            if (null == flashButton) {
                flashButton = aView.findViewById(R.id.miniCameraFlashButton)
                flashButton?.visibility = View.VISIBLE
                flashButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val flashMode = cameraDriver?.flashMode ?: PreviewCameraDriver.FlashMode.AUTO
                        val newFlashMode = nextFlashMode(flashMode)
                        Log.d(LOG_TAG, "Flash mode changing: $flashMode -> $newFlashMode")
                        cameraDriver?.setFlash(newFlashMode)
                        // Refresh the icon for the mode just set.
                        setupFlashButton(aView)
                    }
                })
            }
            var flashMode = cameraDriver?.flashMode
            if (null == flashMode) {
                flashMode = PreviewCameraDriver.FlashMode.AUTO
                cameraDriver?.setFlash(PreviewCameraDriver.FlashMode.AUTO)
            }
            Log.d(LOG_TAG, "Flash Mode is ${flashMode.name} (${flashMode.mode})")
            // A mode without an icon entry shows the auto icon, and the driver is reset to AUTO to
            // match.
            val res = flashBtnDesc[flashMode] ?: R.drawable.ic_flash_auto_black_24dp.also { cameraDriver?.setFlash(PreviewCameraDriver.FlashMode.AUTO) }
            flashButton?.setImageResource(res)
        } catch (e: Exception) {
            flashButton?.setImageResource(R.drawable.ic_flash_off_black_24dp)
        }
    }

    /**
     * Stop listening to orientation and drop the camera controller.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        flashButton = null
        if (null != orientationListener) {
            // Unregisters the accelerometer listener registered in onCreateView.
            val sm = activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
            sm.unregisterListener(orientationListener)
        }
        cameraDriver = null
    }

    /**
     * Set listener that reacts on the media files capture was saved up.
     *
     * @param onQuitListener destination listener
     * @return self reference
     */
    fun setOnQuitListener(onQuitListener: (File?, Int) -> Unit) = apply {
        this.onQuitListener = onQuitListener
    }

    /**
     * Set media File used as capture destination.
     *
     * @param outputMediaFile destination file
     * @return self reference
     */
    fun setOutputMediaFile(outputMediaFile: File?) = apply {
        // A null argument keeps the file set earlier.
        if (outputMediaFile != null) this.outputMediaFile = outputMediaFile
    }

    /**
     * Override capture size.
     *
     * @param captureSize width and height of capture
     * @return self reference
     */
    fun setCaptureSize(captureSize: Point) = apply {
        this.captureSize = captureSize
    }

    /**
     * Set capture compression quality.
     *
     * @param captureQuality compression level from 10% to 100%
     * @return self reference
     */
    fun setCaptureQuality(captureQuality: Int) = apply {
        this.captureQuality = captureQuality
    }

    /**
     * Choose what camera is prefered to use.
     *
     * @param facing preferred camera facing
     * @return self reference
     */
    fun selectCameraFacing(facing: CameraFacing) = apply {
        this.preferCameraFacing = facing
    }

    override fun onDestroy() {
        super.onDestroy()
        // If no capture was delivered before the fragment is destroyed, the listener gets (null, -1).
        // Otherwise it is already cleared and nothing happens.
        callQuitListener(null, -1)
    }

    override fun requestLayouting() {
        Log.d(LOG_TAG, "request layouting")
        previewCameraView?.requestLayout()
    }

    override fun doneWritingToFile(to: File, length: Int) {
        val activity = activity
        if (null != activity) {
            // Whatever thread the driver reports from, popping the back stack and notifying the
            // listener run on the main thread.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    // A nested fragment is popped from its parent's child manager, otherwise from
                    // the manager that holds this fragment.
                    val fm = parentFragment?.childFragmentManager ?: fragmentManager
                    fm?.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    // A non-positive length is reported as -1, the same value onDestroy uses for no
                    // capture.
                    callQuitListener(to, if (length > 0) length else -1)
                }
            })
        }
    }

    /**
     * The listener fires at most once. Clearing it here means a later onDestroy cannot report a
     * second, empty result after a capture was delivered.
     */
    private fun callQuitListener(to: File?, length: Int) {
        onQuitListener?.invoke(to, length)
        onQuitListener = null
    }

    override fun surfaceDestroyed() {
        Log.d(LOG_TAG, "Surface destroyed")
        // Clearing the flag lets the preview restart when a new surface arrives.
        cameraIsRunning.set(false)
        cameraDriver?.stopPreview()
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.d(LOG_TAG, "Surface changed")
        // surfaceChanged can fire several times for one surface. The flag lets the preview be set
        // up only once until surfaceCreated or surfaceDestroyed clears it again.
        if (cameraIsRunning.compareAndSet(false, true)) {
            cameraDriver?.setPreviewDisplay(previewCameraView?.holder)
            cameraDriver?.setParams(width, height)
            cameraDriver?.startPreview()
            setupFlashButton(view)
        }
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        Log.d(LOG_TAG, "Surface created")
        // A new surface starts with the preview marked as not running, so the next surfaceChanged
        // starts it.
        cameraIsRunning.set(false)
        cameraDriver?.setPreviewDisplay(previewCameraView?.holder)
    }

    /**
     * Get system services ready to listen for orientation.
     *
     * @return SensorListener or null if sensor service is not available.
     */
    private fun configureOrientation(): SensorListener? {
        Log.d(LOG_TAG, "Config orientation - start")
        val sm = activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        return if (sm != null) {
            val listener = SensorListener()
            // Game rate gives frequent updates, so orientation is current when the shutter is
            // pressed.
            sm.registerListener(listener,
                sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
            Log.d(LOG_TAG, "Config orientation - done")
            listener
        } else {
            null
        }
    }

    /**
     * Tapping cycles AUTO → ALWAYS → NEVER → AUTO. TORCH or any other mode returns to AUTO, so
     * tapping never selects TORCH.
     */
    private fun nextFlashMode(currentMode: PreviewCameraDriver.FlashMode): PreviewCameraDriver.FlashMode {
        return if (currentMode == PreviewCameraDriver.FlashMode.AUTO) {
            PreviewCameraDriver.FlashMode.ALWAYS
        } else if (currentMode == PreviewCameraDriver.FlashMode.ALWAYS) {
            PreviewCameraDriver.FlashMode.NEVER
        } else if (currentMode == PreviewCameraDriver.FlashMode.NEVER) {
            PreviewCameraDriver.FlashMode.AUTO
        } else {
            PreviewCameraDriver.FlashMode.AUTO
        }
    }

    /**
     * Sensor action listener that tracks orientation.
     */
    private class SensorListener : SensorEventListener {

        /**
         * Stays -1 until the first sensor event arrives.
         */
        var orientation = -1
            internal set

        override fun onSensorChanged(sensorEvent: SensorEvent) {
            // The accelerometer's y axis is read as x here, and its x axis as y.
            val x = sensorEvent.values[1]
            val y = sensorEvent.values[0]
            val old = orientation
            // Gravity is about 9.8. Held upright in portrait, values ≈ (0, 9.8, 0) give 0, and
            // upside down gives 180. On its side, |values[1]| < 6.5, so the sign of values[0]
            // picks -90 or 90. Lying flat, values ≈ (0, 0, 9.8) give 90.
            orientation = if (abs(x) < 6.5)
                if (y > 0) -90 else 90
            else if (x > 0) 0 else 180
            // Events arrive at game rate, so a line is logged only when the orientation changes.
            if (orientation != old)
                Log.v("CameraFragment", "Sensor changed. ${describeEvent(sensorEvent)} Orientation $orientation")
        }

        private fun describeEvent(event: SensorEvent?): String {
            if (null == event) {
                return "(null)"
            }
            val locale = Locale.getDefault()
            return java.lang.String.format(
                locale, "Acc. %d sensor %s date %s values %s",
                event.accuracy, event.sensor, Date(event.timestamp), Arrays.toString(event.values)
            )
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            Log.d("CameraFragment","Accuracy changed")
        }
    }
}

/*
 * Drives the legacy android.hardware.Camera API. It picks a camera by facing, opens it, shows its
 * preview on a weakly held SurfaceHolder, chooses preview and picture sizes, and writes captured
 * JPEGs to a file, rotating them when needed. The expected order is selectCamera, safeCameraOpen,
 * setPreviewDisplay, startPreview, then setParams with the surface size, and capture after that.
 * setParams stores the preview aspect ratio, which capture uses to choose a picture size of the
 * same shape. A single atomic flag allows only one capture at a time, and the owner is told about
 * layout requests and when file writes finish.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
class PreviewCameraDriver(private val owner: PreviewCameraDriver.Callbacks) {

    interface Callbacks {
        fun requestLayouting()
        /**
         * Receives the written file and the byte count of the camera data, or -1 when writing
         * failed.
         */
        fun doneWritingToFile(to: File, length: Int)
    }

    /**
     * Held weakly so the driver does not keep the surface alive, and read again each time
     * setupCamera runs.
     */
    private var holderRef: WeakReference<SurfaceHolder>? = null
    private var screenOrientation = 0
    /**
     * Preview height divided by width, set by setParams. It stays at 1.0 until setParams runs.
     */
    private var previewAspectRatio: Float = 1.0f
    /**
     * True while a capture is in flight. Set by compareAndSet in captureAfterFocus and cleared on
     * every path that ends that capture.
     */
    private val alreadyTakingPicture = AtomicBoolean(false)
    private var cameraIdInUse: Int = 0
    /**
     * Queried once on first use, and indexed by camera id, so it relies on ids running from 0 to
     * count minus 1.
     */
    private val camInfoList: List<Camera.CameraInfo> by lazy {
        (0 until Camera.getNumberOfCameras()).map {
            Camera.CameraInfo().apply {
                Camera.getCameraInfo(it, this)
            }
        }
    }
    private var camera: Camera? = null

    enum class CameraFacing {
        Front,
        Back;
    }

    enum class FlashMode(val mode: String) {
        NEVER(Camera.Parameters.FLASH_MODE_OFF),
        AUTO(Camera.Parameters.FLASH_MODE_AUTO),
        ALWAYS(Camera.Parameters.FLASH_MODE_ON),
        TORCH(Camera.Parameters.FLASH_MODE_TORCH);

        companion object {
            /**
             * Returns null for a null or blank name, or for a name that matches none of the four
             * modes.
             */
            fun fromOsName(name: String?): FlashMode? {
                if (name.isNullOrBlank()) return null
                return FlashMode.values().firstOrNull { it.mode == name }
            }
        }
    }

    /**
     * Sensor orientation of the camera in use
     */
    val orientation: Int
        get() {
            // Queries the system each time rather than reading camInfoList, and uses whatever
            // camera id is current when called.
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraIdInUse, info)
            return info.orientation
        }

    val flashMode: FlashMode
        get() = FlashMode.fromOsName(camera?.parameters?.flashMode) ?: FlashMode.NEVER

    fun selectCamera(facing: CameraFacing) {
        when (facing) {
            CameraFacing.Front -> {
                setFirstCameraThat { it.facing == Camera.CameraInfo.CAMERA_FACING_FRONT }
            }
            CameraFacing.Back -> {
                setFirstCameraThat { it.facing == Camera.CameraInfo.CAMERA_FACING_BACK }
            }
        }
    }

    private fun setFirstCameraThat(filter: (Camera.CameraInfo) -> Boolean) {
        // indexOfFirst gives -1 when no camera matches, and coerceAtLeast turns that into camera
        // 0. The new id only takes effect at the next safeCameraOpen.
        cameraIdInUse = camInfoList.indexOfFirst(filter).coerceAtLeast(0)
    }

    fun stopPreview() {
        Log.d(LOG_TAG, "Stop preview")
        camera?.stopPreview()
        releaseCameraAndPreview()
    }

    fun setParams(width: Int, height: Int) {
        Log.d(LOG_TAG, "Set params $width x $height")

        val cam = camera ?: return
        val camParams: Camera.Parameters? = cam.parameters
        // True when the camera already reports a preview size with positive width and height. A
        // new size is chosen only when either dimension is missing or zero.
        val params = (camParams?.previewSize?.width ?: 0) > 0 && (camParams?.previewSize?.height
            ?: 0) > 0
        if (camParams != null && !params) {
            val supportedPreviewSizes = camParams.supportedPreviewSizes
            val previewResolution = getBestSizeOfSupported(supportedPreviewSizes, width, height, Float.NaN)
            if (previewResolution != null) {
                camParams.setPreviewSize(previewResolution.width, previewResolution.height)
            }
        }
        if (camParams != null) {
            negotiateFocusMode(camParams)
            val previewSize = camParams.previewSize
            // For a 1920x1080 preview this gives 1080/1920 = 0.5625.
            previewAspectRatio = previewSize.height.toFloat() / previewSize.width
        }
        requestLayout()
        // Parameters are pushed to the camera after the layout request and before the preview
        // restarts.
        camera?.parameters = camParams
        camera?.startPreview()
    }

    private fun negotiateFocusMode(camParams: Camera.Parameters) {
        // Takes the first mode in FOCUS_MODES_TO_TRY order that the camera supports. If none is
        // supported, the focus mode stays as it was.
        val supportedFocusModes = HashSet(camParams.supportedFocusModes)
        for (m in FOCUS_MODES_TO_TRY) {
            if (supportedFocusModes.contains(m)) {
                camParams.focusMode = m
                Log.d(LOG_TAG, "Supported focus modes: ${supportedFocusModes.joinToString(",")} Selected $m")
                return
            }
        }
        Log.d(LOG_TAG, "Supported focus modes: ${supportedFocusModes.joinToString(",")}")
    }

    private fun getBestSizeOfSupported(
        supportedSizes: List<Camera.Size>,
        width: Int,
        height: Int,
        requiredAspectRatio: Float
    ): Camera.Size? {
        val considerRatio = !requiredAspectRatio.isNaN()
        // Folds over the sizes, keeping the best size and its distance, which is the sum of the
        // absolute differences in height and width. The strict comparison keeps the earliest size
        // on ties, and the result is null for an empty list or when every size fails the ratio
        // check. For example, with a 1280x720 target, 1280x960 scores 240 and 1920x1080 scores
        // 1000. With a required ratio of 0.5625, though, 1280x960 has a ratio of 0.75 and is
        // skipped, so 1920x1080 wins.
        return supportedSizes.fold(Pair<Camera.Size?, Long>(null, Long.MAX_VALUE)) { prev, current ->
            when {
                considerRatio && !checkAspectRatio(
                    current,
                    requiredAspectRatio,
                    TOLERANCE_ASPECT_RATIO
                ) -> prev
                else -> {
                    val diffWidth = Math.abs(current.height - height).toLong() + Math.abs(current.width - width)
                    when {
                        diffWidth < prev.second -> Pair(current, diffWidth)
                        else -> prev
                    }
                }
            }
        }.first
    }

    private fun checkAspectRatio(candidate: Camera.Size, requiredAspectRatio: Float, tolerance: Double): Boolean {
        return when {
            // A required ratio of zero or NaN, or a candidate with a zero side, always passes.
            requiredAspectRatio == 0.0f || requiredAspectRatio.isNaN() -> true
            candidate.width == 0 || candidate.height == 0 -> true
            else -> Math.abs(candidate.height.toFloat() / candidate.width / requiredAspectRatio - 1) < tolerance
        }
    }

    fun startPreview() {
        setupCamera()
    }

    fun capture(x: Int, y: Int, quality: Int, to: File) {
        val refTime = System.nanoTime()
        when {
            autoFocusSupported() -> {
                // Captures once autofocus finishes, whether or not focusing succeeded. The log
                // shows the elapsed milliseconds.
                camera?.autoFocus { focused, _ ->
                    Log.d(LOG_TAG, "{${(System.nanoTime() - refTime) / 1_000_000}} Capturing. Focused? $focused")
                    captureAfterFocus(x, y, quality, to)
                }
            }
            else -> captureAfterFocus(x, y, quality, to)
        }
    }

    private fun autoFocusSupported(): Boolean {
        val params = camera?.parameters
        val supportedFocusModes = params?.supportedFocusModes

        val supported = camera != null
                && params != null
                && supportedFocusModes != null
                && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
        Log.d(
            LOG_TAG, "Auto focus is ${when {
                supported -> "Supported"
                else -> "Not supported"
            }}"
        )
        return supported
    }

    private fun captureAfterFocus(x: Int, y: Int, qualityFactor: Int, to: File) {
        // compareAndSet returns true only for the caller that took the lock. A request made while
        // another capture is running is dropped, with no callback.
        val notTakingPic = alreadyTakingPicture.compareAndSet(false, true)
        when {
            !notTakingPic -> return
        }
        val params = camera?.parameters ?: run {
            // No picture will be taken, so release the capture lock
            alreadyTakingPicture.set(false)
            return
        }
        try {
        params.jpegQuality = qualityFactor
        val supportedPictureSizes = params.supportedPictureSizes
        // Uses the preview ratio so the picture has the same shape as the preview.
        val bestSize = getBestSizeOfSupported(supportedPictureSizes, x, y, previewAspectRatio)
        if (bestSize != null) {
            params.setPictureSize(bestSize.width, bestSize.height)
            camera?.parameters = params
        }
        // The RuntimeException handler below covers only synchronous failures. Once takePicture
        // returns, the lock is released inside onPictureTaken.
        camera?.takePicture(null, null, object : Camera.PictureCallback {
            override fun onPictureTaken(bs: ByteArray, camera: Camera) {
                try {
                    // Adding 360 before the modulo keeps the result non-negative. For a front
                    // camera with orientation 90 and screen 270, this gives (-180 + 360) % 360 =
                    // 180. For a back camera with orientation 90 and screen 270, it gives 0.
                    val rotation = (when {
                        isBackFacingCamera() -> orientation + screenOrientation
                        else -> orientation - screenOrientation
                    } + 360) % 360

                    val whichCamera = when {
                        isBackFacingCamera() -> "BACK"
                        else -> "FRONT"
                    }
                    Log.d(
                        LOG_TAG, "take pic ${bestSize?.width} x ${bestSize?.height}, " +
                                "cam:$whichCamera Orientation: pic=$orientation  screen=$screenOrientation => $rotation"
                    )

                    // Decodes, rotates and re-encodes only when a size was chosen and a rotation
                    // is needed. Otherwise the camera's JPEG bytes are written unchanged.
                    if (bestSize != null && rotation != 0) {
                        val bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size)
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        // The source rectangle is the chosen picture size, so createBitmap throws
                        // if the decoded image is smaller, and the catch below reports -1.
                        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bestSize.width, bestSize.height, matrix, true)

                        val out = BufferedOutputStream(FileOutputStream(to))
                        out.use {
                            // A quality of zero or less falls back to 80.
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, if (qualityFactor > 0) qualityFactor else 80, out)
                            out.flush()
                        }
                    } else {
                        val out = BufferedOutputStream(FileOutputStream(to))
                        out.use {
                            out.write(bs)
                            out.flush()
                        }
                    }
                    // Reports the size of the camera's raw data, even when the file holds a
                    // re-encoded image.
                    owner.doneWritingToFile(to, bs.size)
                } catch (ex: Exception) {
                    Log.e(LOG_TAG, "FILE NOT WRITTEN")
                    owner.doneWritingToFile(to, -1)
                }
                alreadyTakingPicture.set(false)
            }
        })
        } catch (ex: RuntimeException) {
            alreadyTakingPicture.set(false)
            throw ex
        }
    }

    fun safeCameraOpen(): Boolean {
        return try {
            // Releases any camera already held first, so only one instance is open.
            releaseCameraAndPreview()
            camera = Camera.open(cameraIdInUse)
            camera != null
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "failed to open Camera")
            ex.printStackTrace()
            false
        }
    }

    private fun releaseCameraAndPreview() {
        Log.d(LOG_TAG, "Release camera")
        stopCamera()
        // Has no effect, because stopCamera has already released the camera and set it to null.
        camera?.release()
        camera = null
    }

    private fun stopPreviewAndFreeCamera() {
        Log.d(LOG_TAG, "Stop preview, free camera")
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    private fun stopCamera() {
        Log.v(LOG_TAG, "Stop camera")
        stopPreviewAndFreeCamera()
    }

    private fun setupCamera() {
        try {
            camera?.setPreviewDisplay(holderRef?.get())
            // A back camera uses the sensor orientation as is, while a front camera adds 180. For
            // example, a front sensor at 270 gives 90.
            camera?.setDisplayOrientation(
                when {
                    isBackFacingCamera() -> orientation
                    else -> (orientation + 180) % 360
                }
            )
        } catch (e: Exception) {
            // The exception is logged, and the layout request and startPreview still run.
            Log.i(LOG_TAG, "*** Failed to setup camera *** because $e")
            e.printStackTrace()
        }
        requestLayout()
        camera?.startPreview()
    }

    private fun isBackFacingCamera(): Boolean {
        return camInfoList[cameraIdInUse].facing == Camera.CameraInfo.CAMERA_FACING_BACK
    }

    private fun requestLayout() {
        owner.requestLayouting()
    }


    fun setPreviewDisplay(holder: SurfaceHolder?): PreviewCameraDriver {
        Log.d(LOG_TAG, "Set preview holder")
        // A null holder keeps the previous reference.
        if (holder != null) {
            holderRef = WeakReference(holder)
        }
        return this
    }

    fun setScreenOrientation(screenOrientation: Int) {
        this.screenOrientation = screenOrientation
    }


    /**
     * Only support Flashlight interaction when back camera is selected
     */
    fun isFlashEnabled(): Boolean {
        return isBackFacingCamera()
    }

    fun setFlash(flashMode: FlashMode) {
        when {
            // Does nothing when no camera is open or the front camera is selected.
            camera != null && isFlashEnabled() -> {
                val parameters = camera?.parameters
                parameters?.flashMode = flashMode.mode
                camera?.parameters = parameters
            }
            else -> {
            }
        }
    }

    val isReady get() = camera != null

    companion object {
        private const val LOG_TAG = "PreviewCameraDriver"
        private const val TOLERANCE_ASPECT_RATIO: Double = 0.01
        /**
         * Listed in order of preference for negotiateFocusMode.
         */
        private val FOCUS_MODES_TO_TRY =
            arrayOf(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_INFINITY,
                Camera.Parameters.FOCUS_MODE_FIXED
            )
    }

}

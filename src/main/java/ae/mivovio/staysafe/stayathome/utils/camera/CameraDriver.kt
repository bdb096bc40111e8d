/*
 * Starts a photo, video or gallery pick and reports the outcome to the JS plugin register as a
 * CameraResult under CAPTURE_REPLY_ACTION. Images go to an in-app CameraFragment, other types go
 * to the system camera intent, and pick shows an ImagePicker fragment. The busy flag allows one
 * operation at a time: each start sets it with compareAndSet and each result path clears it. The
 * host sets the container id, size and quality before starting, forwards onActivityResult, and
 * calls saveState/restoreState so the system camera's output URI survives activity recreation.
 */
package ae.mivovio.staysafe.stayathome.utils.camera

import ae.mivovio.staysafe.stayathome.jsbridge.plugins.JsPluginRegister
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.ImagePicker
import ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.CameraFragment
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.state_saver.StateSaver
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class CameraDriver {

    companion object {
        /**
         * capture sends MEDIA_TYPE_IMAGE to the in-app fragment and any other value to the system
         * camera; getOutputMediaFile returns a file only for these two values.
         */
        const val MEDIA_TYPE_IMAGE = 1
        const val MEDIA_TYPE_VIDEO = 2

        /**
         * These request codes mark results as the driver's own in onActivityResult, which handles
         * both codes the same way.
         */
        private const val CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0xCA00
        private const val CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 0xCA01

        const val CAPTURE_ACTION = "CaptureAction"
        const val CAPTURE_REPLY_ACTION = "CaptureReplyAction"

        /**
         * Bundle key for lastRequestedCaptureUri.
         */
        private val LAST_FILENAME_PARCEL_KEY = "lastFilename"

        /**
         * Each tag is used as both the fragment tag and the back stack name, so the picker can be
         * popped inclusively by name.
         */
        private const val CAMERA_FRAGMENT_TAG = "CameraFragmentTag"
        private const val PICKER_FRAGMENT_TAG = "PickerFragmentTag"

        private const val LOG_TAG = "CameraDriver"
    }

    /**
     * Being inner, each result holds a reference to its driver; the private setters mean only
     * set() changes the URI and flag, always together.
     */
    inner class CameraResult {
        var resultUri : Uri? = null
            private set
        var isSuccess : Boolean = false
            private set

        fun set(resultUri: Uri?, success: Boolean) {
            this.resultUri = resultUri
            this.isSuccess = success
        }
    }



    /**
     * Output URI given as EXTRA_OUTPUT to the last system camera request; onActivityResult falls
     * back to it when a successful result carries no data URI.
     */
    private var lastRequestedCaptureUri: Uri? = null

    /**
     * Set by each start path, so a second request while it is true is dropped; cleared in
     * onActivityResult, the picker callback and the camera quit listener.
     */
    internal val busy = AtomicBoolean(false)

    /**
     * Layout id that hosts the camera and picker fragments and is made visible; it stays 0 until
     * setPreviewContainerView is called.
     */
    private var previewContainerView: Int = 0

    /**
     * Width, height and quality start at 0 and are passed to CameraFragment and to decimation in
     * returnUriToPlugin.
     */
    private var targetHeight: Int = 0
    private var targetWidth: Int = 0
    private var jpegQuality: Int = 0

    /** Create a file Uri for saving an image or video  */
    private fun getOutputMediaFileUri(context: Context, type: Int): Uri{
        // The !! throws NullPointerException when no file could be made, for example when the
        // directory can't be created.
        return Uri.fromFile(getOutputMediaFile(context, type)!!)
    }

    /** Create a File for saving an image or video  */
    private fun getOutputMediaFile(context: Context, type: Int): File? {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        val mediaStorageDir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SafeApp1Photos")

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // A failed directory creation yields null, which the callers above and in
            // captureWithMiniCameraFragment receive.
            if (!mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory")
                return null
            }
        }

        // Create a media file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The timestamp is taken to the second, so two requests of one type within the same second
        // get the same file name.
        return when (type) {
            MEDIA_TYPE_IMAGE -> File(mediaStorageDir,"IMG_"+ timeStamp + ".jpg")
            MEDIA_TYPE_VIDEO -> File(mediaStorageDir, "VID_"+ timeStamp + ".mp4")
            else -> null
        }
    }

    /**
        @return True, if this event was intended for the camera.
     */
    fun onActivityResult(activity: AppCompatActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
    {
        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ||
             requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {

            // Cleared before the result code is checked, so cancelled captures also free the
            // driver.
            busy.set(false)
            Log.d(javaClass.simpleName, "onActivityResult, it is for the camera, retcode=$resultCode")

            // With RESULT_OK, the intent's data URI is used, or lastRequestedCaptureUri if the
            // data or its URI is null; any other result code reports a null URI.
            var resultUri: Uri? = null
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    resultUri = data.data
                    if(resultUri == null)
                        resultUri = lastRequestedCaptureUri
                } else {
                    resultUri = lastRequestedCaptureUri
                }
            }

            // decimate is false, so system camera results are reported at their original size.
            returnUriToPlugin(resultUri, false, resultCode == RESULT_OK);

            return true;
        }
        return false
    }

    /**
     * Runs as a JobManager job named "Decimation". When decimate is true, the resampled file's
     * path replaces the URI; when resampling gives null, the original URI is kept.
     */
    private fun returnUriToPlugin(resultUri: Uri?, decimate: Boolean, isSuccess: Boolean) {
        JobManager.submit({

            val client = GlobalCallbackRegistrar.getInstance()
                    .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

            var resultUriStr: String? = resultUri?.toString();
            if (decimate) {
                resultUriStr = decimateIfNeeded(resultUri, targetWidth, targetHeight, jpegQuality)
                Log.d(LOG_TAG, "Decimated by target $targetWidth x $targetHeight")
            }

            val result = CameraResult()
            result.set(if (resultUriStr == null) resultUri else Uri.fromFile(File(resultUriStr)), isSuccess)

            Log.d(LOG_TAG, "Calling capture listeners on the driver");
            // call returns the number of listeners reached, which is only logged.
            val calleeCount = client.call(CAPTURE_REPLY_ACTION, result)
            Log.d(LOG_TAG, "Calling capture listeners - done ($calleeCount callees).")

        }, "Decimation", null)
    }

    /**
     * Takes the URI's path as a file path and returns null for a null or blank path. Otherwise
     * BitmapUtils picks a sample size for the target box and writes a resampled copy, whose path
     * is returned.
     */
    internal fun decimateIfNeeded(resultUri: Uri?, targetWidth: Int, targetHeight: Int, jpegQuality: Int): String? {
        var resampledPath: String? = null;

        val originalPath = if (resultUri == null) null else resultUri!!.path; //filename...
        if (originalPath == null || originalPath.isBlank())
            return resampledPath;

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val sampleSize = BitmapUtils.getSampleSize(originalPath, targetWidth, targetHeight)

        resampledPath = BitmapUtils.resampleFileToSize(originalPath, sampleSize, jpegQuality)

        return resampledPath;

    }

    /**
     * Returns false only for a null activity; true means the work was posted to the main thread,
     * not that a capture started, since busy may still reject it.
     */
    fun capture(callingActivity: AppCompatActivity?,
                type: Int)
            : Boolean
    {
        if (callingActivity == null)
            return false;

        JobManager.runMain(Runnable {
            if ( type != MEDIA_TYPE_IMAGE) {
                captureWithDeviceCam(callingActivity, type)
            } else {
                captureWithMiniCameraFragment(callingActivity, type);
            }
        })
        return true;
    }

    fun pick(callingActivity: AppCompatActivity) {
        // When busy is already set, the call does nothing and sends no reply.
        if (busy.compareAndSet(false, true)) {

            val containerView = callingActivity.findViewById<View>(previewContainerView)
            containerView.visibility = View.VISIBLE

            val pickerFragment = ImagePicker()
            // A chosen file is decimated on the main thread with a fixed 2048 by 2048 box and
            // quality 80 instead of the configured fields; a null file reports failure right away.
            pickerFragment.callback = {

                file: File? ->
                busy.set(false)

                val client = GlobalCallbackRegistrar.getInstance()
                        .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

                if (file != null) {
                    JobManager.runMain(Runnable {
                        val result = CameraResult()
                        var resultUriStr = decimateIfNeeded(Uri.fromFile(file), 2048, 2048, 80);
                        result.set(if (resultUriStr == null) Uri.fromFile(file) else Uri.fromFile(File(resultUriStr)), true);

                        Log.d(LOG_TAG, "Calling capture listeners on the driver");
                        val calleeCount = client.call(CAPTURE_REPLY_ACTION, result)
                        Log.d(LOG_TAG, "Calling capture listeners - done ($calleeCount callees).")
                    })
                } else {
                    val result = CameraResult()
                    result.set(null, false);

                    Log.d(LOG_TAG, "Calling capture listeners on the driver");
                    val calleeCount = client.call(CAPTURE_REPLY_ACTION, result)
                    Log.d(LOG_TAG, "Calling capture listeners - done ($calleeCount callees).")
                }

                // Pop my own fragment from the backstack
                // so everything goes back onto the activity to how it was before.
                try {
                    // Pops back to and including the entry named PICKER_FRAGMENT_TAG, removing the
                    // picker; any exception here is ignored.
                    callingActivity.supportFragmentManager.popBackStack(PICKER_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } catch (t: Exception) {
                    //ignore
                }
            }

            // The picker is added to the back stack under its tag so the callback's inclusive pop
            // can find it.
            callingActivity.supportFragmentManager
                    .beginTransaction()
                    .add(previewContainerView, pickerFragment, PICKER_FRAGMENT_TAG)
                    .addToBackStack(PICKER_FRAGMENT_TAG)
                    .commit()
        }
    }

    private fun captureWithMiniCameraFragment(callingActivity: AppCompatActivity?, type: Int) {

        if (callingActivity == null)
            return;

        // A rejected request is only logged, and no reply reaches the plugin.
        if (busy.compareAndSet(false, true)) {

            val containerView = callingActivity.findViewById<View>(previewContainerView)
            if (containerView != null)
                containerView.visibility = View.VISIBLE

            // The fragment gets the current quality and target size, plus an output file that may
            // be null.
            val cameraFragment = CameraFragment()
                    .setCaptureQuality(jpegQuality)
                    .setCaptureSize(Point(targetWidth, targetHeight))
                    .setOutputMediaFile(getOutputMediaFile(callingActivity, type))

            // The captured file is reported without decimation, and the fragment is not popped
            // here.
            cameraFragment.setOnQuitListener { file: File?, cameraType: Int ->

                busy.set(false)

                val client = GlobalCallbackRegistrar.getInstance()
                            .getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister

                // Success needs both a file and a positive camera type; anything else reports a
                // null URI with failure.
                if (file != null && cameraType > 0) {
                    JobManager.runMain(Runnable {
                        val result = CameraResult()
                        result.set(Uri.fromFile(file), true);

                        Log.d(LOG_TAG, "Calling capture listeners on the driver");
                        val calleeCount = client.call(CAPTURE_REPLY_ACTION, result)
                        Log.d(LOG_TAG, "Calling capture listeners - done ($calleeCount callees).")
                    })
                } else {
                    val result = CameraResult()
                    result.set(null, false);

                    Log.d(LOG_TAG, "Calling capture listeners on the driver");
                    val calleeCount = client.call(CAPTURE_REPLY_ACTION, result)
                    Log.d(LOG_TAG, "Calling capture listeners - done ($calleeCount callees).")
                }
            }

            callingActivity.supportFragmentManager
                    ?.beginTransaction()
                    ?.add(previewContainerView, cameraFragment, CAMERA_FRAGMENT_TAG)
                    ?.addToBackStack(CAMERA_FRAGMENT_TAG)
                    ?.commit()

        } else {
            Log.v(LOG_TAG, "Camera is busy")
        }
    }

    private fun captureWithDeviceCam(callingActivity: AppCompatActivity, type: Int) {
        val intent = if(type == MEDIA_TYPE_VIDEO)
            Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        else
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The output URI is built before the camera app and busy checks, so it is created even
        // when no capture follows.
        val requestedUri = getOutputMediaFileUri(callingActivity, if (type == MEDIA_TYPE_VIDEO) MEDIA_TYPE_VIDEO else MEDIA_TYPE_IMAGE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, requestedUri)

        // With no app to handle the intent, nothing starts and no reply is sent.
        if (intent.resolveActivity(callingActivity.packageManager) != null) {
            if (busy.compareAndSet(false, true)) {
                // Stored only after busy is taken, so a rejected request never overwrites the
                // pending output URI.
                lastRequestedCaptureUri = requestedUri
                callingActivity.startActivityForResult(intent,
                        if (type == MEDIA_TYPE_VIDEO) CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE else CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
            }
        }
    }

    /**
     * Returns this so the setters can be chained.
     */
    fun setSize(targetWidth: Int, targetHeight: Int): CameraDriver {
        this.targetWidth = targetWidth
        this.targetHeight = targetHeight
        return this
    }

    fun setJpgQuality(quality: Int): CameraDriver {
        this.jpegQuality = quality
        return this
    }

    /**
     * Saves only lastRequestedCaptureUri; the busy flag and the size and quality settings are not
     * saved.
     */
    fun saveState(outState: Bundle) {
            StateSaver(this, outState)
                    .put(CameraDriver.LAST_FILENAME_PARCEL_KEY, this.lastRequestedCaptureUri)
    }

    fun restoreState(inState: Bundle?) {
        if (inState == null)
            return

        val stateSaver = StateSaver(this, inState);
        // The as? cast gives null when the key is missing or holds something other than a Uri.
        this.lastRequestedCaptureUri = stateSaver.getParcelable(CameraDriver.LAST_FILENAME_PARCEL_KEY) as? Uri;
    }

    fun setPreviewContainerView(previewContainerView: Int) {
        this.previewContainerView = previewContainerView;
    }
}

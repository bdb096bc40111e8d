/*
 * Shows a form for adding a contact or object asset, sends it to the server, and notifies the
 * listener when it has been added. onCreateView builds the list of fields for the requested kind
 * through FieldFactory, adds their views to the form and wires their listeners. Each field keeps
 * its current value: typed text, the chosen asset type, or the URI of a captured photo. On save,
 * applyAndLeave turns the filled fields into one JSON asset, uploads the photo on a background
 * job, adds the asset, and reports the outcome on the main looper. A back-stack listener switches
 * the keyboard mode whenever another fragment, such as the camera, covers the form.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupKind
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupTypeData
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.CameraFragment
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

import java.io.File

import kotlinx.coroutines.runBlocking

import org.json.JSONArray

/**
 * The string resource of a caption is the link between a form row and its server key.
 * createTextField and createSpinnerField look the caption up in ASSET_FIELDS, and applyAndLeave
 * writes each value under the key it finds.
 */
class AssetLookupAddAssetFragment : CustomArgsFragment() {
  companion object {
    private const val LOG_TAG = "AssetLookupAdd"
    private const val CAMERA_FRAGMENT_TAG = "CameraFragmentTag"

    /** The server's asset field that each caption's entry fills. */
    private val ASSET_FIELDS = mapOf(
        R.string.assetLookupFormCaptionFirstName to "FirstName",
        R.string.assetLookupFormCaptionLastName to "LastName",
        R.string.assetLookupFormCaptionName to "DisplayName",
        R.string.assetLookupFormCaptionAlias to "AssetAlias",
        R.string.assetLookupFormCaptionComment to "Comment",
        R.string.assetLookupFormCaptionUrl to "S3Url",
        R.string.assetLookupFormCaptionVodUrl to "VodUrl",
        R.string.assetLookupFormCaptionLiveUrl to "LiveUrl",
        R.string.assetLookupFormCaptionPhone to "AssetPhones",
        R.string.assetLookupFormCaptionEmail to "AssetEmails",
        R.string.assetLookupFormCaptionLocation to "Street",
        R.string.assetLookupFormAssetType to "AssetTypeName")
  }

  /**
   * Created in onCreateView and used by the background jobs to load asset kinds and to add the
   * asset.
   */
  private lateinit var model : AssetLookupModel
  private lateinit var holder : Holder
  /**
   * Cleanup tasks gathered from adapters, such as destroying KindAdapter's image cache, run once
   * the view is destroyed.
   */
  private var destructorList : ArrayList<() -> Unit> = ArrayList()

  /**
   * Returns null without building anything when the fragment has no activity. The "Type" argument
   * chooses the kind of form, and any kind other than CONTACT or OBJECT gets an empty form.
   */
  override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
    activity?.let {activity ->
      val view = inflater.inflate(R.layout.asset_lookup_add_asset_layout, container, false)
      model = AssetLookupModel(activity)
      holder = Holder(
          view.findViewById(R.id.assetLookupAddAssetContainer),
          view.findViewById(R.id.assetLookupAddAssetComponentContainer))
      view.findViewById<View>(R.id.assetLookupAddSaveButton).setOnClickListener { v -> onSaveButton(v) }
      view.findViewById<View>(R.id.assetLookupAddCancelButton).setOnClickListener { finish(false) }
      val factory = FieldFactory(activity, holder)
      when(AssetLookupKind.valueOf(arguments?.getInt("Type", 0))) {
        AssetLookupKind.CONTACT -> {
          holder.fields.addAll(listOf(
              factory.createTextField(R.string.assetLookupFormCaptionFirstName),
              factory.createTextField(R.string.assetLookupFormCaptionLastName),
              factory.createTextField(R.string.assetLookupFormCaptionPhone),
              factory.createTextField(R.string.assetLookupFormCaptionComment),
              factory.createTextField(R.string.assetLookupFormCaptionAlias)))
          // The image field has no key, so the only thing it adds to the upload is its photo.
          holder.fields.add(factory.createImageField())
          configureFields(true)
        }
        AssetLookupKind.OBJECT -> {
          // Written by the background job and read in onDone; when the job leaves it null, the
          // spinner gets an empty list.
          var data : List<AssetLookupTypeData>? = null
          val typeSpinner = factory.createSpinnerField(R.string.assetLookupFormAssetType)
          JobManager.submit(Runnable { data = model.add.assetKinds }, "FetchAssetKinds", object : JobManager.OnDone {
            override fun onDone(ex : Throwable?) {
              // The view check stops the result from reaching views of a fragment whose view has
              // already been destroyed.
              if(ex == null && this@AssetLookupAddAssetFragment.view != null) {
                val adapter = KindAdapter(activity, data ?: listOf())
                typeSpinner.spinner!!.adapter = adapter
                // The adapter's image cache is destroyed in onDestroyView together with the form.
                destructorList.addAll(adapter.destructorTasks)
                typeSpinner.spinner.prompt = this@AssetLookupAddAssetFragment.getStr(R.string.assetLookupFormAssetType)
                typeSpinner.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                  override fun onNothingSelected(parent : AdapterView<*>?) {
                    typeSpinner.choice = null
                  }

                  override fun onItemSelected(parent : AdapterView<*>?, view : View?, position : Int, id : Long) {
                    // The chosen kind's assetTypeName is what applyAndLeave sends under
                    // "AssetTypeName".
                    typeSpinner.choice = adapter.getItem(position).assetTypeName
                  }
                }
                holder.fields.add(typeSpinner)
                // With false, captions and listeners are set again but no containers are added to
                // the layout a second time.
                configureFields(false)
              }
            }
          }, Looper.getMainLooper())
          // The spinner is first in this list, so the asset type row appears at the top of the
          // form.
          holder.fields.addAll(listOf(
              typeSpinner,
              factory.createTextField(R.string.assetLookupFormCaptionName),
              factory.createTextField(R.string.assetLookupFormCaptionAlias),
              factory.createTextField(R.string.assetLookupFormCaptionUrl, InputType.TYPE_TEXT_VARIATION_URI),
              factory.createTextField(R.string.assetLookupFormCaptionVodUrl, InputType.TYPE_TEXT_VARIATION_URI),
              factory.createTextField(R.string.assetLookupFormCaptionLiveUrl, InputType.TYPE_TEXT_VARIATION_URI),
              factory.createTextField(R.string.assetLookupFormCaptionPhone, InputType.TYPE_CLASS_PHONE),
              factory.createTextField(R.string.assetLookupFormCaptionEmail, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
              factory.createTextField(R.string.assetLookupFormCaptionLocation).also {
                Applanga.setText(it.editText, "UNDER CONSTRUCTION")
              },
              factory.createImageField()))
          configureFields(true)
        }
        else -> {
        }
      }
      // Removed again in onDestroyView, so the monitor only acts while this form's view exists.
      fragmentManager?.addOnBackStackChangedListener(backStackMonitor)
      return view
    }
    return null
  }

  override fun onDestroyView() {
    fragmentManager?.removeOnBackStackChangedListener(backStackMonitor)
    super.onDestroyView()
    // Runs after super, so caches are released only once the view is taken down.
    destructorList.forEach { it() }
  }

  private fun configureFields(initialSetup : Boolean) {
    holder.fields.forEach { field ->
      when(field) {
        is ImageField -> field.container.setOnClickListener { captureImage(field) }
        is TextField -> {
          Applanga.setText(field.captionView, field.caption)
          field.editText.addTextChangedListener(OnTextChangeListener(field))
        }
        is SpinnerField -> {
          Applanga.setText(field.captionView, field.caption)
          field.spinner.onItemSelectedListener
        }
      }
      if(initialSetup)
        // Only the first setup adds the row views; the same field list is also configured again
        // after the kinds load.
        holder.fieldContainer.addView(field.container)
    }
  }

  /**
   * The button stays disabled while the request runs so a second tap cannot send the same asset
   * twice. It is enabled again whether the request succeeds or fails.
   */
  private fun onSaveButton(button : View) {
    button.isEnabled = false
    applyAndLeave { success ->
      button.isEnabled = true
      if(success)
        finish(success)
      else
        Toast.makeText(activity, this@AssetLookupAddAssetFragment.getStr(R.string.connectionError), Toast.LENGTH_LONG).show()
    }
  }

  /**
   * Cancel passes false and only pops the back stack; a successful save first sends the "Added"
   * event with an empty bundle.
   */
  private fun finish(afterSuccessfulAdding : Boolean) {
    if(afterSuccessfulAdding) interactionListenerRef?.get()?.onFragmentEvent(this, "Added", Bundle())
    fragmentManager?.popBackStack()
  }

  /**
   * Opens a camera fragment over this form that saves a JPEG at quality 90 and size 1920x1280 into
   * DCIM/Assets. The file is named after the current time in milliseconds, for example
   * 1700000000000.jpg.
   */
  private fun captureImage(imageField : ImageField) {
    val cameraFragment = CameraFragment().setCaptureQuality(90).setCaptureSize(Point(1920, 1280))
    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Assets")
    file.mkdirs()
    cameraFragment.setOutputMediaFile(File(file, "${System.currentTimeMillis()}.jpg"))
    // The URI is set even when no picture was taken, and applyAndLeave uploads any file path it
    // holds.
    cameraFragment.setOnQuitListener { uri, size ->
      imageField.uri = uri?.let{Uri.fromFile(it)}
      imageField.outputData = imageField.uri.toString()
      // A size of zero means nothing was written, so no preview is decoded.
      if(uri != null && size > 0) {
        Log.d(LOG_TAG, "Captured to $uri, size: $size")
        // The file is decoded away from the main thread, and only setting the bitmap goes back to
        // the main thread.
        JobManager.submit(Runnable {
          uri.absolutePath.let { BitmapFactory.decodeFile(it) }.let {bmp ->
            JobManager.runMain(Runnable {imageField.imageView.setImageBitmap(bmp)})
          }
        })
      }
    }
    // The camera fragment goes into the container with the id of this form's root view and onto
    // the back stack, so back returns to the form. That change to the back stack is what makes
    // BackStackMonitor switch to pan mode.
    view?.let{ rootView ->
      activity?.let { rootActivity ->
        rootActivity.supportFragmentManager?.beginTransaction()?.add(rootView.id, cameraFragment, CAMERA_FRAGMENT_TAG)?.addToBackStack(CAMERA_FRAGMENT_TAG)?.commit()
      }
    }
  }

  /**
   * Builds the request synchronously from the fields' current values; the network work happens in
   * the job. onFinished gets true only when the job finishes without a throwable, and it runs
   * after the busy spinner is hidden.
   */
  private fun applyAndLeave(onFinished : (success : Boolean) -> Unit) {
    setBusy(true)
    // Success means the job finished with no throwable. onDone runs on the main looper so setBusy
    // can touch views.
    // Each field that was filled in goes under its server name; phone and e-mail as the lists the server keeps.
    val asset = JsonBuilder().add("AssetCategory", AssetLookupKind.valueOf(arguments?.getInt("Type", 0)).toInt())
    holder.fields.forEach { field ->
      val value = (field as? SpinnerField)?.choice ?: field.outputData
      when {
        // Fields without a server key, such as the image field, and blank values are left out of
        // the request.
        field.key == null || value.isNullOrBlank() -> {}
        // For example, a phone entry of "555" is sent as "AssetPhones": ["555"].
        field.key == "AssetPhones" -> asset.addJsonArray("AssetPhones", JSONArray().put(value))
        // A single e-mail entry is sent as a list holding one object, with EMail set to the value
        // and IsPrimary set to true.
        field.key == "AssetEmails" -> asset.addArray("AssetEmails", JsonBuilder().add("EMail", value).add("IsPrimary", true))
        else -> asset.add(field.key!!, value)
      }
    }
    // When the photo's upload returns null, the job throws before addAsset runs, so no asset is
    // added without its picture.
    JobManager.submit(Runnable {
      // The photo the image field took is uploaded as a message's photo is; its address is the asset's picture.
      holder.fields.filterIsInstance<ImageField>().firstNotNullOfOrNull { it.uri?.path }?.let { File(it) }?.let { photo ->
        asset.add("PictureUrl", runBlocking { MessagesModel().uploadPhoto(photo, photo.nameWithoutExtension) }
            ?: throw CaughtException(IllegalStateException("Photo not uploaded")))
      }
      val retCode = model.add.addAsset(asset)
      // Throwing sends the failure to onDone as ex, and onSaveButton then shows the connection
      // error toast.
      if (!retCode.isSuccess) throw CaughtException(retCode.exception ?: IllegalStateException("Asset not added"))
    }, "ApplyNewAsset", object : JobManager.OnDone {
      override fun onDone(ex : Throwable?) {
        setBusy(false)
        onFinished(ex == null)
      }
    }, Looper.getMainLooper())

  }

  /**
   * Shows the save spinner while the request is in flight; does nothing once the view is gone.
   */
  private fun setBusy(busy : Boolean) {
    view?.findViewById<View>(R.id.assetLookupAddSaveSpinner)?.visibility = if(busy) View.VISIBLE else View.GONE
  }

  /**
   * A form row: its inflated container, the value collected so far, and the server key from
   * ASSET_FIELDS, which is null for rows the request skips.
   */
  abstract class Field(val container : ViewGroup) {
    var outputData : String? = null
    var key : String? = null
  }

  /**
   * outputData is kept current by OnTextChangeListener as the user types.
   */
  private class TextField(val caption : String, container : ViewGroup) : Field(container) {
    val editText = container.findViewById<EditText>(R.id.assetLookupAddLineData)
    val captionView = container.findViewById<TextView>(R.id.assetLookupAddLineCaption)

  }

  /**
   * uri is the captured photo file; applyAndLeave uploads the file at its path.
   */
  class ImageField(container : ViewGroup, var uri : Uri? = null) : Field(container) {
    val imageView = container.findViewById<ImageView>(R.id.assetLookupAddAssetImage)
  }

  /**
   * choice is set by the selection listener, and applyAndLeave reads it instead of outputData.
   */
  class SpinnerField(val caption : String, container : ViewGroup, var choice : String? = null) : Field(container) {
    val spinner = container.findViewById<Spinner>(R.id.assetLookupAddSpinnerData)
    val captionView = container.findViewById<TextView>(R.id.assetLookupAddSpinnerCaption)
  }

  /**
   * Copies the whole text into the field after every edit, so outputData always matches the box.
   */
  private class OnTextChangeListener(val textField : TextField) : TextWatcher {
    override fun afterTextChanged(s : Editable?) {
      textField.outputData = s.toString()
    }

    override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {
    }

    override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {
    }
  }

  /**
   * Inflates each row with the field container as parent but without attaching it; configureFields
   * attaches it later.
   */
  private class FieldFactory(val activity : Activity, val holder : Holder) {
    fun inflate(id : Int) : ViewGroup {
      return activity.layoutInflater.inflate(id, holder.fieldContainer, false) as ViewGroup
    }

    /**
     * The caption resource is used twice: for the shown caption text and for the server key.
     */
    fun createTextField(caption : Int, inputType : Int = InputType.TYPE_CLASS_TEXT) : TextField {
      val textField = TextField(getStr(activity, caption), inflate(R.layout.asset_lookup_add_line))
      textField.editText.inputType = inputType
      textField.key = ASSET_FIELDS[caption]
      return textField
    }

    fun createImageField() : ImageField {
      return ImageField(inflate(R.layout.asset_lookup_add_image_field))
    }

    /**
     * Gives the spinner its key from ASSET_FIELDS, "AssetTypeName" for the asset type caption.
     */
    fun createSpinnerField(caption : Int) : SpinnerField {
      return SpinnerField(getStr(activity, caption), inflate(R.layout.asset_lookup_add_spinner_field)).also { it.key = ASSET_FIELDS[caption] }
    }
  }

  /**
   * master is the whole form container and fieldContainer is the layout the rows go into. fields
   * keeps the order in which rows are shown and sent.
   */
  private data class Holder(val master : ViewGroup, val fieldContainer : LinearLayout, val fields : ArrayList<Field> = ArrayList())

  /**
   * Shows each asset kind in the spinner as its icon, loaded through an image cache, next to its
   * type name.
   */
  class KindAdapter(val context : Context, val data : List<AssetLookupTypeData>) : BaseAdapter() {
    /**
     * Passes 4 * 16 * 1024 = 65,536 to the cache.
     */
    private val imageCache = ImageCache(context, Int.SIZE_BYTES * 16 * 1024)
    /**
     * Handed to the fragment through destructorTasks, so the cache is destroyed when the form's
     * view is.
     */
    private val destructor = { imageCache.destroy() }
    val destructorTasks : List<() -> Unit> = listOf(destructor)

    /**
     * Reuses convertView when it is given and keeps the row's views in a Holder stored in its tag.
     */
    override fun getView(position : Int, convertView : View?, parent : ViewGroup?) : View {
      var view = convertView
      if(view == null) {
        view = View.inflate(context, R.layout.asset_lookup_one_spinner_line_layout, null)
        view?.tag = view?.let{Holder(it)}
      }
      val holder = view!!.tag as Holder
      val kind = getItem(position)
      // A null bitmap leaves the image view empty.
      val iconUrl = kind.iconUrl
      // Clearing the image first stops a reused row from showing the previous kind's icon while
      // the new one loads.
      holder.imageView.setImageDrawable(null)
      // The image view is tagged with the URL it should show. A callback for an older URL on a
      // reused row fails the check below and changes nothing.
      holder.imageView.tag = iconUrl
      imageCache.add(iconUrl) { _, bitmap ->
        if(holder.imageView.tag == iconUrl)
          bitmap?.let{ holder.imageView.setImageBitmap(it) }
      }
      Applanga.setText(holder.textView, kind.assetTypeName)
      return view
    }

    override fun getItem(position : Int) : AssetLookupTypeData {
      return data[position]
    }

    override fun getItemId(position : Int) : Long {
      return position.toLong()
    }

    override fun getCount() : Int {
      return data.size
    }

    data class Holder(val imageView : ImageView, val textView : TextView) {
      constructor(parent : View) : this(
          parent.findViewById(R.id.assetLookupSpinnerLineImage),
          parent.findViewById(R.id.assetLookupSpinnerLineText))
    }
  }

  /**
   * When the form is on top of the back stack, the window resizes for the keyboard; when the
   * camera or another fragment is on top, it pans. The top entry's name is compared with the
   * fragment's name property.
   */
  inner class BackStackMonitor : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
      fragmentManager?.let { manager ->
        val lastEntry = manager.getBackStackEntryAt(manager.backStackEntryCount - 1)
        if(lastEntry.name == this@AssetLookupAddAssetFragment.name)
          // This form is on top: resize the layout for the keyboard.
          activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        else
          // Another fragment is on top: pan instead of resizing.
          activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
      }
    }
  }

  /**
   * One instance is kept, so the same listener object that is added in onCreateView is removed in
   * onDestroyView.
   */
  private val backStackMonitor = BackStackMonitor()
}

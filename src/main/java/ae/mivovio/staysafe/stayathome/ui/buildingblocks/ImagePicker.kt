/*
 * Shows a grid of the image files under the activity's external DCIM files directory and reports
 * the one the user taps. The fragment asks an Adapter to load that directory in flat mode and
 * routes its selection through callCallback. callCallback also runs with null when the view is
 * destroyed, and an AtomicBoolean lets the callback run at most once per fragment instance. The
 * adapter builds its list inside a JobManager job and swaps in the whole list in a runMain step.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import com.applanga.android.Applanga

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ImagePicker : CustomArgsFragment() {
    /**
     * Set this before a pick or teardown can happen: a call made while it is null still uses up
     * the single allowed invocation.
     */
    var callback: ((File?) -> Unit)? = null
    private val callbackWasCalled = AtomicBoolean(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.image_picker_grid, container, false)!!

        val adapter = Adapter {
            Log.d("Picker", "Path = ${it.absolutePath}")
            callCallback(it)
        }
        // With no activity or no external files directory, the grid stays empty, because the
        // adapter starts with no members.
        activity?.getExternalFilesDir(Environment.DIRECTORY_DCIM)?.run {
            adapter.changeDir(this, flat = true)
        }
        view.findViewById<GridView>(R.id.pickerGrid).adapter = adapter

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reports null when nothing was picked; after a pick the flag is already set, so this does
        // nothing.
        callCallback(null)
    }

    private fun callCallback(path: File?) {
        if (callbackWasCalled.compareAndSet(false, true)) {
            callback?.invoke(path)
        }
    }

    private class Adapter(val onDone: (File) -> Unit) : BaseAdapter() {
        data class CellHolder(val image: ImageView, val text: TextView) {
            constructor(view: View): this(
                view.findViewById(R.id.pickerCellImage),
                view.findViewById(R.id.pickerCellText)
            )
        }

        private val acceptedSuffixes = arrayOf(".png", ".jpg", ".jpeg")
        var members = ArrayList<File>()

        fun changeDir(newPath: File, flat: Boolean = false) {
            JobManager.submit{
                val newMembers = ArrayList<File>()
                newMembers.clear()
                // Position 0 is always the parent folder, which getView labels ".."; at the
                // filesystem root there is no parent, so the folder itself fills that slot. For
                // example, loading /x/y puts /x first.
                newMembers.add(newPath.parentFile ?: newPath)
                if(!flat) {
                    // listFiles returns null for unreadable paths and non-directories, so those
                    // show as an empty listing.
                    val files = newPath.listFiles() ?: arrayOf()
                    newMembers.addAll(
                        files
                            .filter { it.isDirectory }
                    )
                    newMembers.addAll(files
                        .filter {
                            // The suffix match ignores case, so photo.JPG is accepted.
                            it.isFile
                                    && acceptedSuffixes.any { suffix ->
                                it.name.toLowerCase().endsWith(suffix)
                            }
                        }
                    )
                }
                else {
                    // Newest first, with directories ahead of files
                    newMembers.addAll(
                        recursiveListFiles(newPath)
                            .sortedByDescending(File::lastModified)
                            .sortedBy {
                                // sortedBy is stable, so the newest-first order from the earlier
                                // sort survives within each group.
                                when {
                                    it.isDirectory -> 0
                                    it.isFile -> 1
                                    else -> -1
                                }
                            }
                    )
                }

                // The list is built in a local ArrayList and assigned in one step, so the adapter
                // never sees a partly built list.
                JobManager.runMain {
                    members = newMembers
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Walks the tree depth-first and returns only the accepted image files; it descends into
         * folders but does not add them.
         */
        private fun recursiveListFiles(root: File): ArrayList<File> {
            val list = arrayListOf<File>()
            root.listFiles()?.let {
                for(file in it) {
                    when {
                        file.isDirectory -> {
                            list.addAll(recursiveListFiles(file))
                        }
                        file.isFile -> {
                            if(acceptedSuffixes.any { file.name.toLowerCase().endsWith(it)}) {
                                list.add(file)
                            }
                        }
                    }
                }
            }
            return list
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView
                ?: View.inflate(parent?.context!!, R.layout.one_picker_grid_item, null)

            val holder = view.tag as CellHolder?
                ?: CellHolder(view)
            view.tag = holder

            val item = getItem(position)
            if(item.isDirectory) {
                holder.text.visibility = View.VISIBLE
                Applanga.setText(holder.text, if(position == 0) ".." else item.name)
                holder.image.setImageResource(R.drawable.ic_folder_white_24dp)
                // Opening a folder reloads the grid in non-flat mode, which lists the parent
                // entry, the folder's subfolders and its images.
                holder.image.setOnClickListener {
                    changeDir(item)
                }
            }
            else {
                // The embedded EXIF thumbnail is tried first because it avoids decoding the full
                // image.
                val thumbnail = ExifInterface(item.absolutePath).thumbnail
                var bitmap: Bitmap? = null
                if(thumbnail != null) {
                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size)
                }
                if(bitmap == null) {
                    // Used when there is no thumbnail or it fails to decode: a subsampled decode
                    // aimed at about 500 by 500 pixels.
                    val sampleSize = BitmapUtils.getSampleSize(item.absolutePath, 500, 500)
                    bitmap = BitmapUtils.coarseDecodeAndScale(item.absolutePath, sampleSize)
                }

                if(bitmap != null) {
                    holder.text.visibility = View.GONE
                    holder.image.setImageBitmap(bitmap)
                    holder.image.setOnClickListener {
                        onDone(item)
                    }
                }
                else {
                    holder.text.visibility = View.VISIBLE
                    Applanga.setText(holder.text, item.name)
                    holder.image.setImageResource(R.drawable.ic_broken_image_white_24dp)
                    // The empty listener replaces any listener left on a recycled cell, so tapping
                    // a broken image neither opens a folder nor picks another file.
                    holder.image.setOnClickListener {

                    }
                }
            }
            return view
        }

        override fun getItem(position: Int): File = members[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = members.size
    }
}

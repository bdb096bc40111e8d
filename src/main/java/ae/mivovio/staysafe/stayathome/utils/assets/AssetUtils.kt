package ae.mivovio.staysafe.stayathome.utils.assets

import android.util.Log
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object AssetUtils {
    private const val LOG_TAG = "AssetUtils"

    /**
     * A file Uri of a copy of the asset in the app's cache folder (under "assets/", keeping the
     * asset's path), so players and ring-tone APIs can read it. The copy is made on the first
     * call and reused; null when the asset can't be read or copied.
     */
    @Synchronized
    fun cachedUriFromAssetPath(context: Context, assetPath: String): Uri? {
        val target = File(File(context.cacheDir, "assets"), assetPath)
        if (!target.exists()) {
            try {
                target.parentFile?.mkdirs()
                val partial = File(target.path + ".part")
                context.assets.open(assetPath).use { input ->
                    partial.outputStream().use { input.copyTo(it) }
                }
                if (!partial.renameTo(target)) return null
            } catch (e: IOException) {
                Log.w(LOG_TAG, "No cached copy of asset $assetPath: $e")
                return null
            }
        }
        return Uri.fromFile(target)
    }
}

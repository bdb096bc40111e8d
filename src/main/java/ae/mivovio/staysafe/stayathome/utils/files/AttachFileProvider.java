/*
 * Resolves purpose-specific subfolders of the app cache for files that will be shared, and turns
 * such files into content URIs through the androidx FileProvider registered under the package name
 * plus ".attachprovider". A caller gets a File from getPathForSharedFile, which creates the
 * folder, writes to it, then calls getContentUriForFile. detectMimeForFileExtension supplies the
 * MIME type for that file.
 */
package ae.mivovio.staysafe.stayathome.utils.files;

import ae.mivovio.staysafe.stayathome.utils.logcat.Log;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public class AttachFileProvider {
	private final static String LOG_TAG = "AttachFileProvider";

	public static enum Share {ATTACHMENT, LOGS}

	private static File getPath(Context context, Share share) {
		if (share == Share.ATTACHMENT) {
			return new File(context.getCacheDir(), "attach");
		} else if (share == Share.LOGS) {
			return new File(context.getCacheDir(), "logs");
		} else {
			// Only a null share reaches this branch, because both enum constants are handled
			// above.
			throw new RuntimeException("No path for that");
		}
	}

	public static File getPathForSharedFile(Context context, Share share, String filename) {
		File path = getPath(context, share);
		// The folder is created on every lookup so that it exists before the caller writes. The
		// mkdirs result is not checked, and it is false when the folder already exists.
		path.mkdirs();
		return new File(path, filename);
	}

	public static String detectMimeForFileExtension(String path) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(path);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// An unknown extension yields null here, and that null is returned to the caller
		// unchanged.
		String mimeResult = mime.getMimeTypeFromExtension(ext);
		Log.d(LOG_TAG, "File ext=" + ext + " means mime " + mimeResult);
		return mimeResult;
	}

	public static Uri getContentUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context,
			context.getApplicationContext().getPackageName() + ".attachprovider", file);
	}
}

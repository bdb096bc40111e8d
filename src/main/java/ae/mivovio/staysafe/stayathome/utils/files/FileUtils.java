/*
 * Recursively deletes directory trees, and wipes the app's internal cache, internal files and
 * external cache directories using the context held from construction.
 */
package ae.mivovio.staysafe.stayathome.utils.files;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

public class FileUtils {
    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * Deletes children depth-first so each directory is already empty when its own delete() runs.
     * A null dir, such as an unavailable external cache, counts as done and returns true.
     */
    public boolean deleteDir(File dir) {
        if (dir == null) return true;

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String comment : children) {
                boolean success = deleteDir(new File(dir, comment));
                if (!success) {
                    return false;
                }
            }
        }
        dir.delete();

        return true;
    }

    public void obliterateAll() {
        for (File fileDir : Arrays.asList(
            context.getCacheDir(), context.getFilesDir(), context.getExternalCacheDir()
        )) {
            deleteDir(fileDir);
        }
    }
}

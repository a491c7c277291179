/*
 * Provides file operations for the app's folder on external storage through one lazily created
 * shared instance. getAppFolder creates the folder on demand and is also used by DownloadQuery to
 * locate saved files. copyFile and copyGuideFile report IOException by printing it rather than
 * throwing, with closeQuietly handling cleanup.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import com.pririrel.statussaver.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static FileUtils instance = null;
    public static final Object lock = new Object();

    /**
     * Double-checked locking on lock. The unsynchronized first check avoids locking once the
     * instance exists, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static FileUtils getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Creates the PririRel folder on external storage on first use. mkdir makes only that one
     * level, and its result is not used, so the path is returned whether or not creation
     * succeeded.
     */
    public String getAppFolder() {
        File file = new File(Environment.getExternalStorageDirectory(), "PririRel");
        if (!file.exists()) {
            file.mkdir();
        }
        return file.getAbsolutePath();
    }

    public boolean copyFile(File src, File dst) {
        boolean returnValue = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            in = new FileInputStream(src);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; only len bytes of each 1 KB chunk are written,
            // since the last chunk is usually partial.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                out.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
            returnValue = false;
        } finally {
            // Closing in finally runs on both success and failure, and closeQuietly tolerates a
            // stream that was never opened and is still null.
            closeQuietly(out);
            closeQuietly(in);
        }
        return returnValue;
    }

    public boolean fileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists())
            return true;
        else
            return false;
    }

    /**
     * Returns true once delete() has been called on an existing regular file; a missing path or a
     * directory yields false.
     */
    public Boolean deleteFileInDir(String dirPath, String fileName) {
        Boolean deleted = false;
        SecurityManager checker = new SecurityManager();
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            // checkDelete sits outside the try, so a SecurityException it raises reaches the
            // caller instead of being caught below.
            checker.checkDelete(file.toString());
            if (file.isFile()) {
                try {
                    file.delete();
                    deleted = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return deleted;
    }

    /**
     * Same steps as deleteFileInDir, but for one full path.
     */
    public Boolean deleteFile(String filePath) {
        Boolean deleted = false;

        SecurityManager checker = new SecurityManager();
        File file = new File(filePath);
        if (file.exists()) {
            checker.checkDelete(file.toString());
            if (file.isFile()) {
                try {
                    file.delete();
                    deleted = true;
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return deleted;
    }

    public void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void copyGuideFile(Context context, String fileName) {
        // The copied content always comes from the guide_logo raw resource; fileName only names
        // the destination.
        InputStream is = context.getApplicationContext().getResources().openRawResource(R.raw.guide_logo);
        String folder = getAppFolder() + "/guide";

        File guideFolder = new File(folder);
        if (!guideFolder.exists()) {
            // mkdirs also creates the app folder if it is missing, unlike the single-level mkdir
            // in getAppFolder.
            guideFolder.mkdirs();
        }
        File file = new File(guideFolder.getPath(), fileName);

        FileOutputStream fos = null;
        try {
            // An existing copy is kept as is, so each destination name is written at most once;
            // the input stream is still closed on this early return.
            if (file.exists()) {
                is.close();
                return;
            }

            fos = new FileOutputStream(file);
            byte[] buffer = new byte[10];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int length = -1;
            // The whole resource is buffered in memory, 10 bytes per read, before a single write
            // to the file.
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            fos.write(baos.toByteArray());
            baos.close();
            is.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure both streams are closed quietly; on success they were already closed
            // above.
            closeQuietly(fos);
            closeQuietly(is);
        }
    }
}

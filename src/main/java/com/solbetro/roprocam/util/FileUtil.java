/*
 * Storage helpers for the app's folder on external storage. They ask for storage permission,
 * delete a file tree and unzip a downloaded firmware zip into a folder. The path constants are
 * built once, when the class loads, from the external storage directory.
 */
package com.solbetro.roprocam.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    /** The app's folder, relative to external storage. */
    public static final String ROOT_PATH = "/MagnaWiFi";
    public static final String APP_LOG_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "/Log";
    /** Where the firmware zip is downloaded and unzipped. */
    public static final String FW_UPDATE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "/FWUpdate/";

    /** Asks for the storage permissions that are not granted yet. */
    public static void requesyAllPermissions(Activity activity) {
        // Below API 23 permissions are granted at install, so nothing is asked; only WRITE is
        // checked, but READ and WRITE are both requested, with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /** Deletes the file, or the folder with all that it holds. */
    public static boolean deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a non-empty folder; their results
                // are ignored, so the returned value is false whenever anything inside was left.
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /** Unzips the zip into the folder, keeping the zip's folders. */
    public static void upZipFile(String zipFile, String folderPath) throws IOException {
        // The zip is closed even when an entry fails, and any IOException goes to the caller.
        try (ZipFile zf = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names use '/' and may hold folders, so "fw/a.bin" is written to
                // folderPath/fw/a.bin.
                File out = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A zip need not list a folder entry before its files, so the parent is created
                // for every file.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int read;
                    // Only the count read is written, because the last chunk of a file is usually
                    // shorter than the buffer.
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}

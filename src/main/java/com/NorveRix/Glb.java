/*
 * Static state and helpers shared by the activity and the worker services: theApp holds the
 * running context, which the view controller lookup, asset reading and preferences go through, and
 * the rest covers debug logging, date text, folder and file copying, and MIME types for web
 * responses.
 */
package com.NorveRix;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Globals shared by the app and its worker services: the running context, logging and file helpers.
 */
public class Glb {
    /** The AppActivity, or the WorkerService in a worker's process. */
    public static Context theApp;
    public static final boolean debug = BuildConfig.DEBUG;
    public static final String _USER_AGENT = "Mozilla/5.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + ") NorveRix/" + BuildConfig.VERSION_NAME;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    static void init(Context ctx) {
        theApp = ctx;
    }

    static void DLog(String s) {
        if (debug) Log.d("NorveRix", s);
    }

    static ViewController getViewController() {
        // null when theApp is neither an AppActivity nor a WorkerService, including before init.
        if (theApp instanceof AppActivity) return ((AppActivity) theApp).viewController;
        if (theApp instanceof WorkerService) return ((WorkerService) theApp).viewController;
        return null;
    }

    static Date StringToDate(String s) {
        try {
            // A new formatter is made on each call because SimpleDateFormat keeps parse state and
            // is not safe to share between threads; text that does not parse becomes the epoch,
            // Date(0).
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            DLog("[Glb::StringToDate] Bad date " + s);
            return new Date(0);
        }
    }

    static String DateToString(Date d) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
    }

    static boolean createFolder(String path) {
        File f = new File(path);
        return f.isDirectory() || f.mkdirs();
    }

    /** Deletes a file, or a folder with all that it holds. */
    static void deleteFolder(String path) {
        File f = new File(path);
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // go first because File.delete fails on a folder that is not empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteFolder(c.getPath());
        }
        f.delete();
    }

    /** Copies the stream into the file and closes both. */
    static boolean CopyFile(FileOutputStream output, InputStream input) {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1) output.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
            return false;
        } finally {
            // Both streams are closed on success and on failure, each in its own try, so one
            // failing close does not skip the other.
            try { input.close(); } catch (Exception e) { }
            try { output.close(); } catch (Exception e) { }
        }
    }

    static boolean CopyFile(String dest, String src) {
        try {
            return CopyFile(new FileOutputStream(dest), new FileInputStream(src));
        } catch (Exception e) {
            DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
            return false;
        }
    }

    static boolean UseSimulatedWorkers() {
        ViewController vc = getViewController();
        // true only when a main service exists and its UseSimulatedWorkers setting is YES in any
        // letter case.
        return vc != null && vc.mainSvc != null && "YES".equalsIgnoreCase(vc.mainSvc.Settings.get("UseSimulatedWorkers"));
    }

    static String getMimeType(String name) {
        // Spaces become underscores so a name such as "my file.pdf" still yields its extension
        // from getFileExtensionFromUrl; an unknown extension gives application/octet-stream.
        String ext = MimeTypeMap.getFileExtensionFromUrl(name.replace(' ', '_')).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    static WebResourceResponse getWebResourceResponseFromAsset(String name) {
        try {
            return new WebResourceResponse(getMimeType(name), "UTF-8", theApp.getAssets().open(name));
        } catch (Exception e) {
            DLog("[Glb::getWebResourceResponseFromAsset] Can't open " + name);
            return null;
        }
    }

    static void storeDevNotifID(String id) {
        // commit writes the preference synchronously, so a following DEVICEID command reads the
        // new value.
        theApp.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("DevNotifID", id).commit();
    }
}

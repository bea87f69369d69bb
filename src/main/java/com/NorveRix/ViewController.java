/*
 * Sets up the main service at startup and passes app lifecycle events and callbacks on to it. The
 * constructor runs loadAndStartService. That method loads the service from its folder under the
 * app's files directory, or creates and saves a new one. Once per newer app version code, it then
 * copies the files listed in the bundled cache.xml into the service's CACHE folder and removes
 * stale entries. Last, it starts a background update check and shows the service. Later calls such
 * as enterBackground or OnBarcodeScanResult go to mainSvc when it is set.
 */
package com.NorveRix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ViewController {


    public Service mainSvc;
    public static final int OR_DENY_NONE = 0;
    public static final int OR_DENY_LANDSCAPE = 1;
    public static final int OR_DENY_PORTRAIT = 2;

    /**
     * Holds one of the OR_DENY_ constants. Only the default, no denial, is set here.
     */
    public int denyOrientations = OR_DENY_NONE;

    ViewController() {
        loadAndStartService();
    }

    /**
     * Drops the reference to the main service. WorkerService.onDestroy calls it before its process
     * is killed.
     */
    void _ViewController() {
        mainSvc = null;
    }

    void loadAndStartService() {
        // The path ends in a slash, so names such as "info.xml", "Data" or "CACHE/" are appended
        // directly.
        String shellFolder = Glb.theApp.getFilesDir().getAbsolutePath() + "/MainSvc/";
        File infoFile = new File(shellFolder + "info.xml");
        if (infoFile.exists()) {
            mainSvc = new Service(shellFolder);
        }

        // In a freshly built controller, bNew is true exactly when info.xml was absent. It also
        // makes the cache sync below ignore any stored cache status.
        boolean bNew = mainSvc == null;
        if (bNew) {
            mainSvc=new Service();
            mainSvc.Path=shellFolder;
            try {
                Glb.createFolder(mainSvc.Path);
            } catch (Exception e) {
                Glb.DLog("[Main::loadAndStartService] Can't create MainService dir: " + e.getLocalizedMessage());
            }
            try {
                Glb.createFolder(mainSvc.Path + "Data");
            } catch (Exception e) {
                Glb.DLog("[Main::loadAndStartService] Can't create DATA dir: " + e.getLocalizedMessage());
            }
            mainSvc.GUID = "DEC0908C-0745-4EBA-3190-D21C6059A18B";
            mainSvc.Name = "MAIN";
            mainSvc.Type = 3;

            mainSvc.URL="https://app.service.example/";
            if (mainSvc.URL.length() == 0) {
                mainSvc.URL = "http://0.0.0.0/NorveRix.aspx";
            }
            mainSvc.Settings = new HashMap<>();
            // Each fresh setup stores a new random ID under "ID". commit writes it synchronously
            // before the service is saved.
            String uuid = UUID.randomUUID().toString();
            SharedPreferences prefs = Glb.theApp
                    .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("ID", uuid);
            ed.commit();
            // A failed save is only logged. Startup carries on with the service held in memory.
            if (!mainSvc.writeToXml()) {
                Glb.DLog("[Main::loadAndStartService] Can't save service " + mainSvc.Name);
            }
        }

        SharedPreferences prefs = Glb.theApp.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // A missing value reads as 1, so the sync runs on first start. It is marked done by
        // storing the app's version code at the end, even when cache.xml could not be read.
        int versionCode = prefs.getInt("versionCode", 1);
        if (BuildConfig.VERSION_CODE > versionCode) {
            // Sync the CACHE folder with the files listed in the bundled Res/cache.xml

            boolean atLeastOneChanged = false;

                // Maps each file name relative to CACHE/ to its stored entry: hash, path, last
                // write time and dynamic flag.
                HashMap<String, ShellFile> cacheMap = new HashMap<>();

                mainSvc.loadCacheStatus(cacheMap);

                ArrayList<ShellFile> cacheHandled = new ArrayList<ShellFile>();

                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder;
                    Document xmlDocument = null;

                    InputStream inputStream = Glb.theApp.getAssets().open("Res/cache.xml");

                    builder = factory.newDocumentBuilder();
                    xmlDocument = builder.parse(inputStream);

                    // The root element's child nodes include text and whitespace nodes. The
                    // instanceof check keeps only the element entries.
                    for (int i = 0; i < xmlDocument.getDocumentElement().getChildNodes().getLength(); i++) {
                        Node n = xmlDocument.getDocumentElement().getChildNodes().item(i);
                        if (n instanceof Element) {
                            Element el = (Element) n;

                            String fname = el.getAttribute("name");
                            String fhash = el.getAttribute("hash");

                            String fsrc = "Res/" + fname;

                            String fdest = mainSvc.Path + "CACHE/" + fname;


                            // Files recorded in the loaded status are recopied only if their hash
                            // changed. Unknown files, and every file on a fresh setup, take the
                            // copy branch below.
                            ShellFile locfile = bNew ? null : cacheMap.get(fname);
                            boolean differs = false;
                            if (locfile != null) {
                                // Hashes are compared without regard to case, so "AB12" and "ab12"
                                // count as equal and no copy happens.
                                if (locfile.HASH.compareToIgnoreCase(fhash) != 0) {

                                    differs = true;

                                    Glb.DLog(String.format("[Main::loadAndStartService] File DIFFERS = %s\n", fname));
                                    Glb.DLog(String.format("[Main::loadAndStartService]   New HASH %s\n", fhash));
                                    Glb.DLog(String.format("[Main::loadAndStartService]   Old HASH %s\n", locfile.HASH));

                                    new File(fdest).delete();
                                    FileOutputStream output = new FileOutputStream(fdest);


                                    // atLeastOneChanged is set only here, when an already-recorded
                                    // file is replaced. Newly added files do not set it.
                                    if (Glb.CopyFile(output, Glb.theApp.getAssets().open(fsrc))) {
                                        locfile.HASH = fhash;
                                        atLeastOneChanged = true;
                                    } else {
                                        Glb.DLog(String.format("[Main::loadAndStartService] Can't write file: ERR = %s\n", "Unknown error"));
                                        // Breaking ends the loop over cache.xml. The remaining
                                        // entries are left unsynced, but the version code is still
                                        // stored afterwards.
                                        break;
                                    }
                                }
                            }
                            else {
                                differs = true;

                                // The parent folder is created first. For example,
                                // "…/CACHE/js/app.js" gives "…/CACHE/js".
                                String dname = fdest.substring(0, fdest.lastIndexOf("/"));

                                try {
                                    Glb.createFolder(dname);
                                } catch (Exception e) {
                                    Glb.DLog("[Main::loadAndStartService] Can't create directory " + dname);
                                    break;
                                }

                                FileOutputStream output = new FileOutputStream(fdest);

                                if (Glb.CopyFile(output, Glb.theApp.getAssets().open(fsrc))) {
                                    locfile = new ShellFile();
                                    cacheMap.put(fname, locfile);
                                    locfile.HASH = fhash;

                                    locfile.Path = fname;
                                    locfile.LastWriteTime = new Date();
                                } else {
                                    Glb.DLog("[Main::loadAndStartService] Can't write file " + fdest);
                                    break;
                                }
                            }

                            // files under CACHE/Data/ are also copied into the service's Data directory
                            if ((differs) && (fdest.length()>mainSvc.Path.length()+11)&&(fdest.substring(0,mainSvc.Path.length()+11).equalsIgnoreCase(mainSvc.Path + "CACHE/Data/"))) {
                                // The 11 is the length of "CACHE/Data/". For example,
                                // "…/MainSvc/CACHE/Data/img/a.png" maps to
                                // "…/MainSvc/Data/img/a.png".
                                String fdata=mainSvc.Path + "Data/" + fdest.substring(mainSvc.Path.length()+11);
                                Glb.DLog(String.format("[Main::loadAndStartService] File %s is inside Sources/Data directory. Copying to Service's DATA directory (%s)\n", fdest,fdata));
                                String fdir=fdata.substring(0, fdata.lastIndexOf("/"));
                                if (!Glb.createFolder(fdir)) {
                                    Glb.DLog(String.format("[Main::loadAndStartService] Can't create directory: ERR = %s\n", "Unknown error"));
                                }
                                Glb.deleteFolder(fdata);
                                if (!Glb.CopyFile(fdata,fdest)) {
                                    Glb.DLog(String.format("[Main::loadAndStartService]   Can't copy File %s into %s. Error = %s\n",  fdest,fdata, "Unknown error"));
                                }
                            }

                            // Both unchanged and newly copied entries are recorded as handled, so
                            // the cleanup below keeps them.
                            if (locfile!=null) {
                                cacheHandled.add(locfile);
                            }
                        }
                    }


                } catch (Exception e) {
                    // Any exception in the loop lands here, whether from opening or parsing the
                    // asset or from a copy. The loop stops, and the cleanup and save below still
                    // run.
                    Glb.DLog("[Main::loadAndStartService] Can't find cache.xml file");
                }


                    // Cleanup runs only for an existing install in which at least one recorded
                    // file was replaced. Deletions are first collected in toDelete so that
                    // cacheMap is not changed while its key set is iterated.
                    if ((!bNew) && (atLeastOneChanged)) {
                        ArrayList<String> toDelete = new ArrayList<>();
                        for (String keypath : cacheMap.keySet()) {
                            ShellFile sf = cacheMap.get(keypath);
                            if (!cacheHandled.contains(sf)) {

                                boolean doDelete = false;
                                if (sf.Dynamic) {
                                    // This is the age in milliseconds. The 30-day limit,
                                    // 2,592,000,000 ms, is above the int range, which is why the
                                    // 30L literal makes the product a long.
                                    long dt = (new Date()).getTime() - sf.LastWriteTime.getTime();
                                    // delete only expired dynamic files (older than 30 days)
                                    if (dt > 30L * 24 * 60 * 60 * 1000) {
                                        doDelete = true;
                                    }
                                } else {
                                    // static files no longer listed in cache.xml
                                    doDelete = true;
                                }

                                if (doDelete) {
                                    toDelete.add(keypath);
                                }
                            }
                        }
                        if (toDelete.size()>0) {
                            for (String keypath : toDelete) {
                                ShellFile sf = cacheMap.get(keypath);
                                String filename = mainSvc.Path + "CACHE/" + sf.Path;


                                Glb.DLog(String.format("[Main::loadAndStartService] Removing file %s", filename));
                                new File(filename).delete();
                                String dirPath = filename.substring(0, filename.lastIndexOf("/"));
                                File dir = new File(dirPath);
                                // Empty folders are removed bottom-up until the CACHE root. For
                                // example, "…/CACHE/a/b/f.js" tries "…/CACHE/a/b", then
                                // "…/CACHE/a", and stops at "…/CACHE". A folder that no longer
                                // exists lists as null and counts as empty.
                                while ( (dir.list() == null || dir.list().length == 0) && (!dirPath.equals(mainSvc.Path + "CACHE") )) {
                                    Glb.DLog("[Service::installUpdate]   Removing empty directory " + dirPath);
                                    dir.delete();
                                    // dirPath is always a prefix of filename, so cutting filename
                                    // at dirPath's last slash gives the parent folder.
                                    dirPath = filename.substring(0, dirPath.lastIndexOf("/"));
                                    dir = new File(dirPath);
                                }
                                cacheMap.remove(keypath);

                            }
                        }
                    }
                    // The status is saved even when cache.xml failed to load, in which case the
                    // map holds what was loaded plus any copies made before the failure.
                    mainSvc.saveCacheStatus(cacheMap);

                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("versionCode", BuildConfig.VERSION_CODE);
                ed.commit();

       }

        if ("YES"=="YES") {
            // The update check runs on its own thread, so that startup and showing the service do
            // not wait for it.
            new Thread(new Runnable() {
                public void run() {
                    mainSvc.checkUpdates(false);
                }
            }).start();
        }

        mainSvc.show(false);
    }

    public void enterBackground() {
        if (null!=mainSvc) {
            mainSvc.enterBackground();
        }
    }

    /**
     * Each return to the foreground starts a new background update check. The service's own
     * exitBackground is then called when it is set.
     */
    public void exitBackground() {
        if ("YES"=="YES") {
            new Thread(new Runnable() {
                public void run() {
                    mainSvc.checkUpdates(false);
                }
            }).start();
        }
        if (null!=mainSvc) {
            mainSvc.exitBackground();
        }
    }
    /**
     * The scan result and any error text go to the main service unchanged.
     */
    public void OnBarcodeScanResult(String text,String error) {
        if (null != mainSvc) {
            mainSvc.OnBarcodeScanResult(text,error);
        }
    }
    public void OnCheckPermissionResult(String permission,String result) {
        if (null != mainSvc) {
            mainSvc.OnCheckPermissionResult(permission,result);
        }
    }


}

/*
 * Represents one web application held in a local folder and keeps it in step with its server. Its
 * identity and settings round-trip through info.xml, and checkUpdates compares the server's
 * cache.xml hashes with the local cache.xml status to download, copy and prune files under CACHE/
 * and Data/. When the web view asks for content, getDataForURL serves the cached copy before the
 * network, handleCommand answers ?_CMD requests, and results that arrive later are pushed into the
 * page through ExecuteJS.
 */
package com.NorveRix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The web application that the shell runs: its folder (info.xml, cache.xml, CACHE/, Data/), its
 * server URL and the web view that shows it.
 */
public class Service {
    /**
     * Request code for the scanner activity; AppActivity.onActivityResult ignores any other code.
     */
    static final int REQUEST_SCANBARCODE = 1;
    static final int REQUEST_PERMISSION = 2;

    /**
     * The service folder, joined by plain concatenation (Path + "info.xml"), so it must end with a
     * separator.
     */
    public String Path;
    public String GUID;
    public String Name;
    public int Type;
    public String URL;
    /**
     * Name-to-value pairs from the Setting elements of info.xml; a repeated name keeps the last
     * value.
     */
    public HashMap<String, String> Settings = new HashMap<>();
    public IDWebView WebUI;

    Service() {
    }

    /** Reads the service back from folder/info.xml. */
    Service(String folder) {
        Path = folder;
        // A read or parse failure is only logged, keeping the fields set before it and leaving the
        // rest at their defaults; a non-numeric Type, for example, stops after GUID and Name.
        try {
            Element root = parseXml(new FileInputStream(Path + "info.xml"));
            GUID = root.getAttribute("GUID");
            Name = root.getAttribute("Name");
            Type = Integer.parseInt(root.getAttribute("Type"));
            URL = root.getAttribute("URL");
            NodeList settings = root.getElementsByTagName("Setting");
            for (int i = 0; i < settings.getLength(); i++) {
                Element s = (Element) settings.item(i);
                Settings.put(s.getAttribute("Name"), s.getAttribute("Value"));
            }
        } catch (Exception e) {
            Glb.DLog("[Service::Service] Can't read " + Path + "info.xml: " + e.getLocalizedMessage());
        }
    }

    private static Element parseXml(java.io.InputStream is) throws Exception {
        try {
            // The stream is closed whether or not parsing succeeds.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        } finally {
            is.close();
        }
    }

    private static Document newXml() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static void writeXml(Document doc, String fileName) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            t.transform(new DOMSource(doc), new StreamResult(fos));
        } finally {
            fos.close();
        }
    }

    /**
     * Rewrites info.xml in full from the current fields and Settings; false when building or
     * writing fails.
     */
    boolean writeToXml() {
        try {
            Document doc = newXml();
            Element root = doc.createElement("Service");
            root.setAttribute("GUID", GUID);
            root.setAttribute("Name", Name);
            root.setAttribute("Type", Integer.toString(Type));
            root.setAttribute("URL", URL);
            for (Map.Entry<String, String> s : Settings.entrySet()) {
                Element el = doc.createElement("Setting");
                el.setAttribute("Name", s.getKey());
                el.setAttribute("Value", s.getValue());
                root.appendChild(el);
            }
            doc.appendChild(root);
            writeXml(doc, Path + "info.xml");
            return true;
        } catch (Exception e) {
            Glb.DLog("[Service::writeToXml] " + e.getLocalizedMessage());
            return false;
        }
    }

    /** Fills cacheMap, keyed by path under CACHE/, from the stored status (cache.xml). */
    void loadCacheStatus(HashMap<String, ShellFile> cacheMap) {
        File f = new File(Path + "cache.xml");
        // Without a cache.xml the map is left as given; a parse error keeps the entries read
        // before it.
        if (!f.exists()) return;
        try {
            NodeList files = parseXml(new FileInputStream(f)).getElementsByTagName("File");
            for (int i = 0; i < files.getLength(); i++) {
                ShellFile sf = new ShellFile((Element) files.item(i));
                cacheMap.put(sf.Path, sf);
            }
        } catch (Exception e) {
            Glb.DLog("[Service::loadCacheStatus] " + e.getLocalizedMessage());
        }
    }

    /**
     * Replaces cache.xml with one File element for each map entry, as ShellFile.saveToXml writes
     * it.
     */
    void saveCacheStatus(HashMap<String, ShellFile> cacheMap) {
        try {
            Document doc = newXml();
            Element root = doc.createElement("Cache");
            for (ShellFile sf : cacheMap.values()) {
                Element el = doc.createElement("File");
                sf.saveToXml(el);
                root.appendChild(el);
            }
            doc.appendChild(root);
            writeXml(doc, Path + "cache.xml");
        } catch (Exception e) {
            Glb.DLog("[Service::saveCacheStatus] " + e.getLocalizedMessage());
        }
    }

    /**
     * Brings CACHE/ up to the server's cache.xml (beside the service URL): changed and new files are
     * downloaded, files no longer listed removed, and the status saved.
     */
    public synchronized void checkUpdates(boolean force) {
        NodeList files;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(URL), "cache.xml").openConnection();
            files = parseXml(conn.getInputStream()).getElementsByTagName("File");
        } catch (Exception e) {
            Glb.DLog("[Service::checkUpdates] Can't read the server's cache.xml: " + e);
            return;
        }
        HashMap<String, ShellFile> cacheMap = new HashMap<>();
        loadCacheStatus(cacheMap);
        HashSet<String> listed = new HashSet<>();
        for (int i = 0; i < files.getLength(); i++) {
            Element el = (Element) files.item(i);
            String fname = el.getAttribute("name");
            String fhash = el.getAttribute("hash");
            listed.add(fname);
            ShellFile sf = cacheMap.get(fname);
            // A file whose listed hash equals the stored HASH, compared without letter case, is
            // left alone.
            if (sf != null && fhash.equalsIgnoreCase(sf.HASH)) continue;
            String fdest = Path + "CACHE/" + fname;
            // The target's parent folders are created first because FileOutputStream does not
            // create them.
            Glb.createFolder(fdest.substring(0, fdest.lastIndexOf("/")));
            try {
                java.io.InputStream in = new URL(new URL(URL), fname).openStream();
                // A failed download keeps the old status entry, so the hash still differs and the
                // file is tried again on the next check; its name is already in listed, so the
                // pruning below keeps it.
                if (!Glb.CopyFile(new FileOutputStream(fdest), in)) continue;
            } catch (Exception e) {
                Glb.DLog("[Service::checkUpdates] Can't download " + fname + ": " + e);
                continue;
            }
            Glb.DLog("[Service::checkUpdates] Updated " + fname);
            // files under CACHE/Data/ are also copied into the service's Data directory
            if (fname.regionMatches(true, 0, "Data/", 0, 5)) {
                // The prefix matches without letter case: data/app.db and Data/app.db both land at
                // Path + "Data/app.db", after deleting whatever file or folder sits there.
                String fdata = Path + "Data/" + fname.substring(5);
                Glb.createFolder(fdata.substring(0, fdata.lastIndexOf("/")));
                Glb.deleteFolder(fdata);
                Glb.CopyFile(fdata, fdest);
            }
            // Status changes only after a successful download, with the size read back from disk
            // and the current time as LastWriteTime.
            if (sf == null) {
                sf = new ShellFile();
                sf.Path = fname;
                cacheMap.put(fname, sf);
            }
            sf.HASH = fhash;
            sf.Size = (int) new File(fdest).length();
            sf.LastWriteTime = new Date();
        }
        // A copy of the keys, since entries are removed from cacheMap inside the loop.
        for (String keypath : new ArrayList<>(cacheMap.keySet())) {
            // 30L keeps the age limit in long: 30 days is 2,592,000,000 ms, above the int maximum
            // of 2,147,483,647.
            ShellFile sf = cacheMap.get(keypath);
            // static files go at once, dynamic ones once they are older than 30 days
            if (listed.contains(keypath) || (sf.Dynamic && new Date().getTime() - sf.LastWriteTime.getTime() <= 30L * 24 * 60 * 60 * 1000)) continue;
            File f = new File(Path + "CACHE/" + sf.Path);
            Glb.DLog("[Service::checkUpdates] Removing file " + f);
            f.delete();
            File cache = new File(Path + "CACHE");
            // Empty parent folders are removed upward; the loop stops at CACHE itself or at the
            // first folder that still holds something, where delete returns false.
            for (File dir = f.getParentFile(); !dir.equals(cache) && dir.delete(); dir = dir.getParentFile()) {
                Glb.DLog("[Service::checkUpdates]   Removed empty directory " + dir);
            }
            cacheMap.remove(keypath);
        }
        // The status is saved once, after all downloads and removals.
        saveCacheStatus(cacheMap);
    }

    /** Shows the service: a new IDWebView on its URL, the activity's content where there is one. */
    void show(boolean animated) {
        // Each call makes a new web view and replaces WebUI; only an Activity context gets it as
        // its content view.
        WebUI = new IDWebView();
        WebUI.setUrl(URL);
        if (Glb.theApp instanceof Activity) ((Activity) Glb.theApp).setContentView(WebUI);
    }

    /** Runs js in the page, on the UI thread. */
    void ExecuteJS(final String js) {
        // Posted to the main looper because the web view must be touched on the UI thread; WebUI
        // is checked when the task runs, so script sent before show is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (WebUI != null) WebUI.ExecuteJS(js);
            }
        });
    }

    static String quote(String s) {
        // Gives a JavaScript string literal, with surrounding double quotes and any inner quote
        // backslash-escaped, and null treated as empty.
        return JSONObject.quote(s == null ? "" : s);
    }

    void enterBackground() {
        if (WebUI != null) WebUI.onPause();
    }

    void exitBackground() {
        if (WebUI != null) WebUI.onResume();
    }

    void OnBarcodeScanResult(String text, String error) {
        ExecuteJS("OnBarcodeScanResult(" + quote(text) + ", " + quote(error) + ")");
    }

    void OnCheckPermissionResult(String permission, String result) {
        ExecuteJS("OnCheckPermissionResult(" + quote(permission) + ", " + quote(result) + ")");
    }

    void webViewDidStartLoad(IDWebView view, String url, Bitmap favicon) {
        Glb.DLog("[Service::webViewDidStartLoad] " + url);
    }

    void webViewDidFinishLoad(IDWebView view, String url) {
        Glb.DLog("[Service::webViewDidFinishLoad] " + url);
    }

    void didFailLoadWithError(IDWebView view, int errorCode, String description, String failingUrl) {
        Glb.DLog("[Service::didFailLoadWithError] " + failingUrl + ": " + errorCode + " " + description);
    }

    /** A command for the service, from the page or, by name, from a worker. */
    public void SVCCMD(final HashMap<String, String> params) {
        // OAUTH adds a MyWebView at URL?PARAMS over the current content, on the UI thread since
        // views change only there; any other command is only logged.
        if ("OAUTH".equals(params.get("CMD"))) {
            final AppActivity act = (AppActivity) Glb.theApp;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    act.addContentView(new MyWebView(params.get("URL") + "?" + params.get("PARAMS")),
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        } else {
            Glb.DLog("[Service::SVCCMD] Unknown command " + params.get("CMD"));
        }
    }

    boolean isSameDomain(URL u) {
        try {
            URL s = new URL(URL);
            // Hosts match without letter case, and ports are compared after replacing -1 with the
            // protocol default, so under https a URL without a port and one naming 443 agree; the
            // scheme itself is not compared, and a malformed service URL gives false.
            return s.getHost().equalsIgnoreCase(u.getHost())
                    && (s.getPort() == -1 ? s.getDefaultPort() : s.getPort()) == (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
        } catch (Exception e) {
            return false;
        }
    }

    boolean isSameDomain(String url) {
        try {
            return isSameDomain(new URL(url));
        } catch (Exception e) {
            return false;
        }
    }

    /** Answers a page command, ?_CMD=NAME&... */
    WebResourceResponse handleCommand(URL u) throws Exception {
        final Uri uri = Uri.parse(u.toString());
        final AppActivity act = (AppActivity) Glb.theApp;
        String cmd = uri.getQueryParameter("_CMD");
        // The scan runs in its own activity; its text comes back later through
        // AppActivity.onActivityResult and OnBarcodeScanResult, not in this response.
        if ("SCANBARCODE".equals(cmd)) {
            final Intent intent = new Intent(act, BarCodeScanner.class);
            String formats = uri.getQueryParameter("FORMATS");
            // FORMATS is the scanner's bit mask; a non-numeric value throws out of this method.
            intent.putExtra("Formats", formats == null ? 0 : Integer.parseInt(formats));
            intent.putExtra("UseShutter", "YES".equals(uri.getQueryParameter("SHUTTER")));
            act.runOnUiThread(new Runnable() {
                public void run() {
                    act.startActivityForResult(intent, REQUEST_SCANBARCODE);
                }
            });
        } else if ("CHECKPERMISSION".equals(cmd)) {
            final String permission = uri.getQueryParameter("PERMISSION");
            // A permission already granted is answered at once; otherwise the answer to the system
            // prompt reaches the page through AppActivity.onRequestPermissionsResult.
            if (act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                OnCheckPermissionResult(permission, "granted");
            } else {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        act.requestPermissions(new String[] { permission }, REQUEST_PERMISSION);
                    }
                });
            }
        } else if ("DEVICEID".equals(cmd)) {
            android.content.SharedPreferences prefs = act.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            JSONObject o = new JSONObject();
            o.put("ID", prefs.getString("ID", ""));
            o.put("DevNotifID", prefs.getString("DevNotifID", ""));
            // Unset preferences come back as empty strings in the JSON.
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(o.toString().getBytes("UTF8")));
        } else {
            Glb.DLog("[Service::handleCommand] Unknown command " + cmd);
        }
        // Commands without a body of their own, unknown ones included, get a single space with an
        // empty MIME type.
        return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
    }

    /**
     * The cached file that the URL names (its path relative to the folder of the service URL, or
     * the FN of an RD3 query), else the server's answer, else null.
     */
    WebResourceResponse getDataForURL(URL u) {
        String base = Uri.parse(URL).getPath();
        // The folder of the service URL, keeping its trailing slash: /app/index.html gives /app/,
        // so a request for /app/css/site.css looks for CACHE/css/site.css.
        base = base == null ? "/" : base.substring(0, base.lastIndexOf('/') + 1);
        String name = u.getPath();
        if (name.startsWith(base)) name = name.substring(base.length());
        String fn = Uri.parse(u.toString()).getQueryParameter("FN");
        // Only a query that begins exactly with WCI=RD3&WCE=GZ&FN= takes the name from FN in place
        // of the path.
        if (u.getQuery() != null && u.getQuery().startsWith("WCI=RD3&WCE=GZ&FN=") && fn != null) name = fn;
        while (name.startsWith("/")) name = name.substring(1);
        File f = new File(Path + "CACHE/" + name);
        try {
            // The cached copy wins; the network is used only when no such file exists under
            // CACHE/.
            if (f.isFile()) return new WebResourceResponse(Glb.getMimeType(name), "UTF-8", new FileInputStream(f));
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("User-Agent", Glb._USER_AGENT);
            // Any status but 200 gives null, as does any exception below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Parameters are cut from the server's type, so text/html; charset=utf-8 becomes
            // text/html; without a type, the name decides.
            String type = conn.getContentType() == null ? Glb.getMimeType(name) : conn.getContentType().split(";")[0].trim();
            return new WebResourceResponse(type, "UTF-8", conn.getInputStream());
        } catch (Exception e) {
            Glb.DLog("[Service::getDataForURL] " + u + ": " + e);
            return null;
        }
    }

    /** One @font-face rule for each font file in CACHE/, named after the file. */
    String defineFonts() {
        StringBuilder css = new StringBuilder();
        ArrayList<File> todo = new ArrayList<>();
        todo.add(new File(Path + "CACHE"));
        // The length of the CACHE path plus its separator, cut from each file's path to leave the
        // path relative to CACHE/.
        int cacheLen = todo.get(0).getPath().length() + 1;
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            File[] children = f.listFiles();
            // A non-null listFiles marks a folder, whose entries are queued for a breadth-first
            // walk; files, and a missing CACHE, give null and fall through.
            if (children != null) {
                for (File c : children) todo.add(c);
                continue;
            }
            String n = f.getName();
            String lower = n.toLowerCase();
            // The extension is checked in lower case so .TTF matches; fonts/Open.ttf becomes
            // family 'Open' with src url('fonts/Open.ttf').
            if (lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".woff")) {
                css.append("@font-face { font-family: '").append(n.substring(0, n.lastIndexOf('.')))
                        .append("'; src: url('").append(f.getPath().substring(cacheLen)).append("'); }\n");
            }
        }
        return css.toString();
    }
}

/*
 * Tests the service's update check against a local HTTP server. The server's cache.xml lists each
 * file with a hash, and checkUpdates downloads changed files, removes dropped ones and records the
 * hashes that loadCacheStatus reads back. Before each test the service is installed on the
 * server's app/Main.aspx URL, and one check is run, so every test starts with three files in
 * place.
 */
package com.NorveRix;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Concurrent because the server's handler thread reads the map while the test changes it.
     */
    private final ConcurrentHashMap<String, String> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private Service svc;

    @Before
    public void installOnServer() throws Exception {
        server = TestApp.serve(files);
        // The service URL points at app/Main.aspx, and the listed files are served under /app/.
        TestApp.install(TestApp.url(server) + "app/Main.aspx");
        list("<File name='js/a.js' hash='H1'/><File name='Data/seed.db' hash='D1'/><File name='old/b.js' hash='B1'/>");
        files.put("/app/js/a.js", "one");
        files.put("/app/Data/seed.db", "seed");
        files.put("/app/old/b.js", "b");
        svc = TestApp.launch().viewController.mainSvc;
        svc.checkUpdates(false);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void list(String entries) {
        files.put("/app/cache.xml", "<Cache>" + entries + "</Cache>");
    }

    private HashMap<String, ShellFile> status() {
        HashMap<String, ShellFile> map = new HashMap<>();
        svc.loadCacheStatus(map);
        return map;
    }

    @Test
    public void changedFilesAreDownloadedAndDroppedOnesRemoved() throws Exception {
        // Listed files are stored under CACHE, except the Data file, which goes to Data.
        assertEquals("one", TestApp.read(TestApp.dir("CACHE/js/a.js")));
        assertEquals("seed", TestApp.read(TestApp.dir("Data/seed.db")));
        assertEquals("b", TestApp.read(TestApp.dir("CACHE/old/b.js")));

        list("<File name='js/a.js' hash='H2'/><File name='Data/seed.db' hash='D1'/>");
        files.put("/app/js/a.js", "two");
        files.put("/app/Data/seed.db", "changed on the server only");
        svc.checkUpdates(false);
        assertEquals("two", TestApp.read(TestApp.dir("CACHE/js/a.js")));
        assertEquals("H2", status().get("js/a.js").HASH);
        // The Data file keeps its first content because its hash, D1, did not change, although the
        // server now serves other bytes.
        assertEquals("seed", TestApp.read(TestApp.dir("Data/seed.db")));
        // The dropped file is removed together with its now-empty folder, and its entry leaves the
        // status.
        assertFalse(TestApp.dir("CACHE/old").exists());
        assertFalse(status().containsKey("old/b.js"));
    }

    @Test
    public void aFileThatFailsToDownloadKeepsItsOldHash() throws Exception {
        list("<File name='js/a.js' hash='H2'/><File name='Data/seed.db' hash='D1'/><File name='old/b.js' hash='B1'/>");
        // The removed path answers 404, so the download of the changed a.js fails.
        files.remove("/app/js/a.js");
        svc.checkUpdates(false);
        assertEquals("H1", status().get("js/a.js").HASH);
        assertEquals("one", TestApp.read(TestApp.dir("CACHE/js/a.js")));
    }

    @Test
    public void anUnreachableServerOrABadListLeavesEverythingAsItWas() throws Exception {
        String before = TestApp.read(TestApp.dir("cache.xml"));
        // First a truncated, malformed list, then a stopped server; neither check may change
        // cache.xml or the files already downloaded.
        files.put("/app/cache.xml", "<Cache><File");
        svc.checkUpdates(false);
        server.stop(0);
        svc.checkUpdates(false);
        assertEquals(before, TestApp.read(TestApp.dir("cache.xml")));
        assertEquals("b", TestApp.read(TestApp.dir("CACHE/old/b.js")));
    }
}

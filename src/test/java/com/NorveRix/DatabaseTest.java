/*
 * Tests the database calls that the page makes on its AndroidShell JavaScript object: open,
 * queries with JSON-array parameters, rows affected, transactions, multi-statement runs and error
 * text. It also tests the same calls made by worker pages as intercepted requests to
 * Main.aspx?WCI=AndroidShell, which carry the function name and the Base64 arguments in headers.
 * Database files are created under the service's Data folder.
 */
package com.NorveRix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Test
    public void pageStoresAndReadsRowsThroughItsShellObject() throws Exception {
        AppActivity app = TestApp.launch();
        AndroidShell sh = (AndroidShell) shadowOf(app.viewController.mainSvc.WebUI).getJavascriptInterface("AndroidShell");
        // An empty string is the success answer; errors come back as message text, as the failing
        // queries further down show.
        assertEquals("", sh.OpenDatabase("notes.db", "1.0", "Notes", 100000));
        assertTrue(TestApp.dir("Data/notes.db").isFile());
        assertEquals("[]", sh.ExecuteQuery("notes.db", "CREATE TABLE n (id INTEGER, txt TEXT, x REAL, y TEXT)", null));
        assertEquals(0, sh.RowsAffected("notes.db"));
        // The quote and semicolon are sent as a bound value, so they are stored unchanged, and
        // JSON null becomes SQL NULL.
        assertEquals("[]", sh.ExecuteQuery("notes.db", "INSERT INTO n VALUES (?, ?, ?, ?)", "[7, \"it's; ok\", 2.5, null]"));
        assertEquals(1, sh.RowsAffected("notes.db"));
        JSONArray rows = new JSONArray(sh.ExecuteQuery("notes.db", "SELECT * FROM n WHERE id = ?", "[7]"));
        assertEquals("[{\"id\":7,\"txt\":\"it's; ok\",\"x\":2.5,\"y\":null}]", rows.toString());

        sh.BeginTransaction("notes.db");
        sh.ExecuteQuery("notes.db", "DELETE FROM n", "[]");
        // The rolled-back delete leaves row 7 in place and the committed insert adds row 8, so the
        // count is 2.
        sh.RollbackTransaction("notes.db");
        sh.BeginTransaction("notes.db");
        sh.ExecuteQuery("notes.db", "INSERT INTO n (id) VALUES (8)", "[]");
        sh.CommitTransaction("notes.db");
        sh.EndTransaction("notes.db");
        assertEquals("[{\"c\":2}]", sh.ExecuteQuery("notes.db", "SELECT count(*) AS c FROM n", "[]"));

        assertTrue(sh.ExecuteQuery("notes.db", "SELEC * FROM n", "[]").contains("syntax error"));
        // The first UPDATE stays applied although the second one fails, so afterwards both rows
        // have x = 1.
        assertTrue(sh.ExecuteMultiQuery("notes.db", "UPDATE n SET x = 1; UPDATE nothere SET x = 1").contains("no such table"));
        assertEquals("[{\"c\":2}]", sh.ExecuteQuery("notes.db", "SELECT count(*) AS c FROM n WHERE x = 1", "[]"));
    }

    static WebResourceResponse shellRequest(AppActivity app, String funct, String db, String sql, String values) {
        // Every argument is Base64-encoded so that quotes, semicolons and non-ASCII letters
        // survive in a header value.
        Map<String, String> h = Map.of("functName", funct, "arg0", b64(db), "arg1", b64(sql), "arg2", b64(values), "workerID", "0");
        IDWebView web = app.viewController.mainSvc.WebUI;
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                WebClientTest.request("https://app.service.example/Main.aspx?WCI=AndroidShell", h));
    }

    /**
     * NO_WRAP keeps the encoding on a single line, as a header value needs.
     */
    static String b64(String s) {
        return android.util.Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    @Test
    public void workerPagesReachTheDatabaseThroughShellRequests() throws Exception {
        AppActivity app = TestApp.launch();
        assertEquals("", WebClientTest.body(shellRequest(app, "OpenDatabase", "w.db", "", "")));
        // In SQL the doubled quote stores one quote, so the row holds è';, which the parameterised
        // SELECT must match exactly.
        assertEquals("", WebClientTest.body(shellRequest(app, "ExecuteMultiQuery", "w.db", "CREATE TABLE t (v TEXT); INSERT INTO t VALUES ('è'';')", "")));
        WebResourceResponse r = shellRequest(app, "ExecuteQuery", "w.db", "SELECT v FROM t WHERE v = ?", "[\"è';\"]");
        assertEquals("application/json", r.getMimeType());
        assertEquals("[{\"v\":\"è';\"}]", WebClientTest.body(r));
        // RowsAffected answers as plain text, 0 after a SELECT.
        assertEquals("0", WebClientTest.body(shellRequest(app, "RowsAffected", "w.db", "", "")));
    }
}

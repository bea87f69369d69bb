/*
 * Robolectric tests that call the main web view's WebViewClient directly instead of loading pages.
 * request builds a bare GET request, ask hands it to the client Robolectric recorded on the app's
 * IDWebView, body reads the answer as UTF-8, and asset reads a shipped file to build expected
 * text. Each test prepares cache files or an installed start URL through TestApp before it
 * launches the app. The cases expect cached files with their MIME type, a server fetch and then a
 * one-space dummy for missing files, shell scripts prepended to scripts, font rules in custom.css,
 * an OAUTH overlay, and outside domains left alone or opened outside.
 */
package com.NorveRix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    static WebResourceRequest request(String url, Map<String, String> headers) {
        // Reports a plain subresource GET (not main frame, no redirect, no gesture), so only the
        // URL and headers differ between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** The app's own client answering url, as the web view asks it. */
    static WebResourceResponse ask(AppActivity app, String url) {
        IDWebView web = app.viewController.mainSvc.WebUI;
        // The client comes from the shadow, which keeps the one the app set on the web view, so
        // the call reaches the same object a real WebView would use.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, Collections.emptyMap()));
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the response stream even when copying fails; transferTo reads
        // to its end, so an empty body gives "".
        try (InputStream in = r.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    static String asset(AppActivity app, String name) throws Exception {
        // Whole asset decoded as UTF-8, so expected scripts are built from the same files the app
        // ships rather than copied text.
        return new String(app.getAssets().open(name).readAllBytes(), "UTF-8");
    }

    @Test
    public void cachedFileIsServedWithItsType() throws Exception {
        TestApp.write(TestApp.dir("CACHE/js/app.js"), "var a = 1;");
        TestApp.write(TestApp.dir("CACHE/page.html"), "<p>");
        AppActivity app = TestApp.launch();
        // The URL path /js/app.js is expected to map onto CACHE/js/app.js.
        WebResourceResponse r = ask(app, "https://app.service.example/js/app.js");
        assertEquals("var a = 1;", body(r));
        // Only the suffix is checked, so both text/javascript and application/javascript pass.
        assertTrue(r.getMimeType(), r.getMimeType().endsWith("javascript"));
        // Here the cached file is named by the FN query parameter of a WCI=RD3 request rather than
        // by the path.
        r = ask(app, "https://app.service.example/?WCI=RD3&WCE=GZ&FN=page.html");
        assertEquals("<p>", body(r));
        assertEquals("text/html", r.getMimeType());
    }

    @Test
    public void missingFileComesFromTheServerElseTheDummy() throws Exception {
        HttpServer server = TestApp.serve(Map.of("/app/data.txt", "from server"));
        try {
            // The start URL points under the local server, so data.txt is in no cache and can only
            // come from the server.
            TestApp.install(TestApp.url(server) + "app/Main.aspx");
            AppActivity app = TestApp.launch();
            assertEquals("from server", body(ask(app, TestApp.url(server) + "app/data.txt")));
            // none.txt is neither cached nor served, and the client is expected to answer a single
            // space rather than null.
            assertEquals(" ", body(ask(app, TestApp.url(server) + "app/none.txt")));
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void scriptsGetTheShellScriptsPrependedInOrder() throws Exception {
        TestApp.install("https://app.service.example/", "UseSimulatedWorkers", "YES");
        TestApp.write(TestApp.dir("CACHE/JScript/full.js"), "// full");
        TestApp.write(TestApp.dir("CACHE/custom3.js"), "// custom3");
        AppActivity app = TestApp.launch();
        String shell = asset(app, "WebDatabase.js") + asset(app, "AndroidShell.js");
        // Expected order: WebDatabase.js, AndroidShell.js, WebWorker.js with UseSimulatedWorkers
        // set to YES, then the file itself.
        assertEquals(shell + asset(app, "WebWorker.js") + "// full", body(ask(app, "https://app.service.example/JScript/full.js")));
        app.viewController.mainSvc.Settings.clear();
        // With Settings cleared, custom3.js is expected to get only the two shell scripts in
        // front.
        assertEquals(shell + "// custom3", body(ask(app, "https://app.service.example/custom3.js")));
    }

    @Test
    public void customCssGetsAFontRuleForEachCachedFont() throws Exception {
        // A name with a space checks quoting; notes.txt is not a font and must get no rule.
        TestApp.write(TestApp.dir("CACHE/fonts/Brand Sans.ttf"), "font");
        TestApp.write(TestApp.dir("CACHE/notes.txt"), "text");
        TestApp.write(TestApp.dir("CACHE/custom.css"), "body {}");
        AppActivity app = TestApp.launch();
        // Family is the file name without its extension, the url the path relative to CACHE, and a
        // newline separates the rules from the original CSS.
        assertEquals("@font-face { font-family: 'Brand Sans'; src: url('fonts/Brand Sans.ttf'); }\nbody {}",
                body(ask(app, "https://app.service.example/custom.css")));
    }

    @Test
    public void oauthOpensAClosableWebViewOverTheApp() throws Exception {
        AppActivity app = TestApp.launch();
        // The OAUTH request itself gets a one-space answer; the login page opens as a second child
        // of the content view, with WCI=OAUTH removed from the query.
        assertEquals(" ", body(ask(app, "https://login.example/auth?WCI=OAUTH&client=7&scope=a")));
        ViewGroup content = app.findViewById(android.R.id.content);
        MyWebView oauth = (MyWebView) content.getChildAt(1);
        assertEquals("https://login.example/auth?client=7&scope=a", shadowOf(oauth).getLastLoadedUrl());
        ((ViewGroup) oauth.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void otherDomainsAreLeftToTheWebViewAndOpenOutside() {
        AppActivity app = TestApp.launch();
        IDWebView web = app.viewController.mainSvc.WebUI;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Null from shouldInterceptRequest leaves the request to the WebView's own loading.
        assertNull(ask(app, "https://cdn.other.example/lib.js"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.service.example/page2"));
        // true means the app handled the navigation itself, by starting an ACTION_VIEW intent that
        // Robolectric records instead of running.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        Intent i = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://other.example/", i.getDataString());
    }
}

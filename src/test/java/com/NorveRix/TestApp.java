package com.NorveRix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** What the tests share: the app launched as Android does, an install, a server on 127.0.0.1. */
class TestApp {
    static AppActivity launch() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        IDWebView web = app.viewController.mainSvc.WebUI;
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        return app;
    }

    static File dir(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "MainSvc/" + path);
    }

    /** An existing install of the service on url, with its settings as Name, Value pairs. */
    static void install(String url, String... settings) throws Exception {
        StringBuilder xml = new StringBuilder("<Service GUID=\"DEC0908C-0745-4EBA-3190-D21C6059A18B\" Name=\"MAIN\" Type=\"3\" URL=\"" + url + "\">");
        for (int i = 0; i < settings.length; i += 2)
            xml.append("<Setting Name=\"" + settings[i] + "\" Value=\"" + settings[i + 1] + "\"/>");
        write(dir("info.xml"), xml + "</Service>");
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Serves the files by path; anything else is 404. Its URL is http://127.0.0.1:port/ */
    static HttpServer serve(Map<String, String> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = files.get(x.getRequestURI().getPath());
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last script that the web view ran, once the main looper has run what is posted. */
    static String lastJs(IDWebView web) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}

/*
 * Runs the app and two worker services in one Robolectric JVM to check the worker flow end to end.
 * host creates a service, registers its binder for the app's bindService and marks its page
 * loaded; start calls the page bridge's StartWorker off the main thread while pumping the main
 * looper. Messages are checked through the last JavaScript each web view evaluated. The test
 * expects one worker per service, so a third start gives -1 until StopWorker frees a slot.
 */
package com.NorveRix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

/**
 * One JVM holds the app and its worker services here: Glb.theApp is set to the side whose code
 * runs next, and the test hands each service's binder to the app's bindService, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * Set at the start of the test; host and start read them.
     */
    private AppActivity app;
    private AndroidShell shell;

    private WorkerService host(Class<? extends WorkerService> c) {
        Intent intent = new Intent(app, c);
        // create runs the service's onCreate, which builds its own view controller and web view.
        WorkerService s = Robolectric.buildService(c, intent).create().get();
        // Any later bindService with an equal intent is connected to this service's binder.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.onBind(intent));
        IDWebView web = s.viewController.mainSvc.WebUI;
        // Robolectric's shadow web view loads nothing, so the page-finished callback is called by
        // hand with the URL it was given.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        return s;
    }

    /** StartWorker as the page calls it, on the bridge's thread, while the UI thread runs. */
    private int start(String url) throws Exception {
        // The test thread is the one that runs the main looper, so StartWorker runs on another
        // thread while this loop idles the looper every 5 ms to run whatever it posts there.
        FutureTask<Integer> f = new FutureTask<>(() -> shell.StartWorker(url));
        new Thread(f).start();
        while (!f.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs tasks posted just before the call returned.
        shadowOf(Looper.getMainLooper()).idle();
        return f.get();
    }

    @Test
    public void workersRunScriptsAndExchangeMessagesWithThePage() throws Exception {
        app = TestApp.launch();
        shell = (AndroidShell) shadowOf(app.viewController.mainSvc.WebUI).getJavascriptInterface("AndroidShell");
        WorkerService w0 = host(WorkerService.class);
        WorkerService w1 = host(WorkerService1.class);
        Glb.init(app);
        IDWebView page = app.viewController.mainSvc.WebUI, worker = w0.viewController.mainSvc.WebUI;

        int id = start("https://app.service.example/w.js");
        // A negative id means no worker was started.
        assertTrue(id >= 0);
        // A new worker loads its script through importScripts in the first service's web view.
        assertEquals("importScripts('https://app.service.example/w.js');", TestApp.lastJs(worker));
        shell.SendMessageToWorker(id, "{\"to\":\"worker\"}");
        // Page messages reach the worker as a notifyonmessage call with the JSON unchanged.
        assertEquals("notifyonmessage({\"to\":\"worker\"});", TestApp.lastJs(worker));

        AndroidShell workerShell = (AndroidShell) shadowOf(worker).getJavascriptInterface("AndroidShell");
        Glb.init(w0);
        // With the worker side current, its page URL is expected to be served the Worker.html
        // asset.
        assertEquals(WebClientTest.asset(app, "Worker.html"), WebClientTest.body(WebClientTest.ask(app, worker.getUrl())));
        workerShell.SendJSMessageToMain("{\"to\":\"page\"}");
        workerShell.SendShellMessageToMain("SVCCMD", "{\"CMD\":\"OAUTH\",\"URL\":\"https://login.example/a\",\"PARAMS\":\"x=1\"}");
        Glb.init(app);
        // Worker messages reach the page with the worker's id appended as a second argument, 0
        // giving "notifyonmessage({...}, 0)".
        assertEquals("notifyonmessage({\"to\":\"page\"}, " + id + ")", TestApp.lastJs(page));
        ViewGroup content = app.findViewById(android.R.id.content);
        // The worker's OAUTH command opens the overlay at URL and PARAMS joined by "?".
        assertEquals("https://login.example/a?x=1", shadowOf((MyWebView) content.getChildAt(1)).getLastLoadedUrl());

        int second = start("https://app.service.example/w2.js");
        assertEquals("importScripts('https://app.service.example/w2.js');", TestApp.lastJs(w1.viewController.mainSvc.WebUI));
        // Both services are busy, so a third worker is refused with -1.
        assertEquals(-1, start("https://app.service.example/w3.js"));
        assertTrue(shell.StopWorker(id));
        // A second stop of the same id finds nothing and gives false.
        assertFalse(shell.StopWorker(id));
        // The slot freed by StopWorker takes the new worker.
        assertTrue(start("https://app.service.example/w3.js") >= 0);
        assertNotEquals(id, second);
    }
}

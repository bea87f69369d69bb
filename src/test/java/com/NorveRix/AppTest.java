/*
 * Tests under Robolectric that launching AppActivity installs the main service: it saves an ID and
 * versionCode in preferences, creates the Data folder, cache.xml and info.xml, loads the service
 * URL into the web view and makes that view the first child of the content root. It then checks
 * that a second launch reads the saved URL, settings and GUID back from info.xml. Other tests
 * drive the activity lifecycle to check that the web view is paused and resumed, and that raw
 * audio bytes are played from a cache file that release deletes.
 */
package com.NorveRix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void firstStartInstallsTheServiceAndNextStartReadsItBack() throws Exception {
        AppActivity app = TestApp.launch();
        Service svc = app.viewController.mainSvc;
        SharedPreferences prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String id = prefs.getString("ID", null);
        assertNotNull(id);
        // After first start the stored versionCode must be 2; the default of 1 here would mean it
        // was never written.
        assertEquals(2, prefs.getInt("versionCode", 1));
        assertTrue(TestApp.dir("Data").isDirectory());
        assertTrue(TestApp.read(TestApp.dir("cache.xml")).contains("<Cache"));
        assertTrue(TestApp.read(TestApp.dir("info.xml")).contains("URL=\"https://app.service.example/\""));
        assertEquals("https://app.service.example/", shadowOf(svc.WebUI).getLastLoadedUrl());
        assertSame(svc.WebUI, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));

        // These changes reach the next launch only through writeToXml, since the second activity
        // builds its own service from info.xml.
        svc.URL = "https://other.example/app/";
        svc.Settings.put("UseSimulatedWorkers", "YES");
        assertTrue(svc.writeToXml());
        AppActivity next = TestApp.launch();
        assertEquals("https://other.example/app/", shadowOf(next.viewController.mainSvc.WebUI).getLastLoadedUrl());
        assertEquals("YES", next.viewController.mainSvc.Settings.get("UseSimulatedWorkers"));
        assertEquals(svc.GUID, next.viewController.mainSvc.GUID);
        // The ID preference keeps its first value, so the second start is not treated as a fresh
        // install.
        assertEquals(id, prefs.getString("ID", null));
    }

    @Test
    public void backgroundPausesTheWebViewAndForegroundResumesIt() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        IDWebView web = c.get().viewController.mainSvc.WebUI;
        // pause then stop sends the activity to the background, and restart brings it back to the
        // foreground.
        c.pause().stop();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        assertFalse(shadowOf(web).wasOnResumeCalled());
        c.restart();
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void rawAudioIsPlayedFromATemporaryFileThatReleaseRemoves() throws Exception {
        AppActivity app = TestApp.launch();
        // Gives every data source an empty media info so that the shadow player accepts
        // setDataSource.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        MyMediaPlayer player = new MyMediaPlayer();
        player.setDataSource(new byte[] { 1, 2, 3 });
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(player).getState());
        // The cache folder must hold exactly one file whose name starts with "audio", and it must
        // contain the three given bytes.
        File[] tmp = app.getCacheDir().listFiles((d, n) -> n.startsWith("audio"));
        assertEquals(1, tmp.length);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(tmp[0].toPath()));
        player.release();
        assertFalse(tmp[0].exists());
    }
}

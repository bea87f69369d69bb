/*
 * Tests GcmBroadcastReceiver. A message reaches the page as OnNotification only when its click
 * action is RECEAVE_NOTIFICATION and its guid matches the main service's GUID, with letter case
 * ignored. A new token is stored as hex and returned in the page's DEVICEID answer along with the
 * saved device ID.
 */
package com.NorveRix;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Builds a RemoteMessage from a bundle shaped as delivered: the gcm.n keys form the
     * notification part, and guid, title, message and payload form the data part.
     */
    static RemoteMessage message(String clickAction, String guid) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "New");
        b.putString("gcm.n.click_action", clickAction);
        b.putString("guid", guid);
        b.putString("title", "Hi");
        b.putString("message", "it's here");
        b.putString("payload", "{\"n\":1}");
        return new RemoteMessage(b);
    }

    @Test
    public void notificationForTheMainServiceReachesThePageAlone() {
        AppActivity app = TestApp.launch();
        IDWebView web = app.viewController.mainSvc.WebUI;
        GcmBroadcastReceiver receiver = Robolectric.buildService(GcmBroadcastReceiver.class).create().get();
        receiver.onMessageReceived(message("other.action", app.viewController.mainSvc.GUID));
        receiver.onMessageReceived(message(GcmBroadcastReceiver.RECEAVE_NOTIFICATION, "0000-OTHER"));
        // Neither the wrong click action nor the foreign guid may reach the page.
        assertNull(TestApp.lastJs(web));
        // A lower-case copy of the GUID still matches.
        receiver.onMessageReceived(message(GcmBroadcastReceiver.RECEAVE_NOTIFICATION, app.viewController.mainSvc.GUID.toLowerCase()));
        // The payload's inner quotes reach the script escaped, inside the double-quoted third
        // argument.
        assertEquals("OnNotification(\"Hi\", \"it's here\", \"{\\\"n\\\":1}\")", TestApp.lastJs(web));
    }

    @Test
    public void newTokenIsStoredAsHexAndAnsweredWithTheDeviceId() throws Exception {
        AppActivity app = TestApp.launch();
        Robolectric.buildService(GcmBroadcastReceiver.class).create().get().onNewToken("Ab");
        JSONObject o = new JSONObject(WebClientTest.body(WebClientTest.ask(app, "https://app.service.example/?_CMD=DEVICEID")));
        // Each character of "Ab" is stored as two hex digits, 'A' as 41 and 'b' as 62, which gives
        // "4162".
        assertEquals("4162", o.getString("DevNotifID"));
        assertEquals(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("ID", null), o.getString("ID"));
    }
}

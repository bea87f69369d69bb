/*
 * Forwards Firebase messages that carry a notification part with the matching click action to the
 * app activity on its UI thread. The guid, title, message and payload data fields go along with
 * it. A new token is stored through Glb as a hex string. Both the cast and the UI-thread hop
 * require Glb.theApp to be an AppActivity.
 */
package com.NorveRix;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmBroadcastReceiver extends FirebaseMessagingService
{

  public static final String RECEAVE_NOTIFICATION = "com.progamma.notification.RECEIVE";
  public static final String EXTRA_GUID = "guid";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_TEXT = "message";
  public static final String EXTRA_PAYLOAD = "payload";

  public GcmBroadcastReceiver()
  {
  }

  @Override
  public void onMessageReceived(RemoteMessage message)
  {

    RemoteMessage.Notification notify = message.getNotification();
    if (notify == null)
    {
      return;
    }
    if (RECEAVE_NOTIFICATION.equals(notify.getClickAction()))
    {
      Glb.DLog("[GcmBroadcastReceiver::onReceive] Received a remote notification");
      Map<String, String> param = message.getData();
      // A missing data key yields null, which is passed on unchanged.
      final String svcGUID = param.get(EXTRA_GUID);
      final String title = param.get(EXTRA_TITLE);
      final String text = param.get(EXTRA_TEXT);
      final String payload = param.get(EXTRA_PAYLOAD);
      ((AppActivity) Glb.theApp).runOnUiThread(new Runnable()
      {

        @Override
        public void run()
        {
          ((AppActivity) Glb.theApp).handleNotification(svcGUID, title, text, payload);
        }
      });

    }
  }

  @Override
public void onNewToken(String token) {
    // Store the token as a hex string of its characters
    char[] buff = token.toCharArray();
    StringBuffer hex = new StringBuffer();
    for (int i=0; i<buff.length ; i++) 
    {
      // Each character becomes its hex code with no padding. For example, "ab" gives "6162", but a
      // character below 0x10 gives only one digit.
      hex.append(Integer.toHexString(buff[i]));
    }
    Glb.storeDevNotifID(hex.toString());
  }
}

package com.NorveRix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;

/**
 * Generic background service used as Web Worker in javascript
 * This class contains the basic functions and control pipes with Main's app. WorkerService1 is derived from it.
 */
public class WorkerService extends android.app.Service {
    /**
     * Each worker process gets its own ViewController, and with it its own main Service and web UI
     * that run the script.
     */
    public ViewController viewController;
    static final int MSG_START = 1;         //Message arriving to start the service. Carries "scriptURL"
    static final int MSG_JS_MESSAGE = 2;    //Message going to the main app. Carries "js" and "notify"
    static final int MSG_SHELL_MESSAGE = 3; //Shell message. Sent with "cmd" and named values "k#"& "v#", received with "json"
    @Override
    public void onCreate() {
        super.onCreate();
        Glb.init(this);
        viewController = new ViewController();
    }

    /**
     * Binding returns the messenger used to receive messages from the main app
     * @param intent not used
     * @return IBinder of the messenger protocol
     */
    @Override
    public IBinder onBind(Intent intent) {
        return myMessenger.getBinder();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called. A later bind goes through onBind again.
        MainMessenger = null;
        return false;
    }

    @Override
    public void onDestroy() {
        viewController._ViewController();
        super.onDestroy();
        // ends the service's process
        int pid = android.os.Process.myPid();
        // The worker runs in its own process, which is ended outright after teardown.
        android.os.Process.killProcess(pid);
    }

    private Messenger MainMessenger;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:  // Message sent to service to start the code [scriptURL]
                    // replyTo becomes the channel for every later message back. Send* methods need
                    // it set, and they catch only RemoteException.
                    MainMessenger = msg.replyTo;
                    String scriptURL = msg.getData().getString("scriptURL");
                    // The URL is placed inside single quotes in the generated JS call, its own
                    // single quotes backslash-escaped.
                    viewController.mainSvc.WebUI.ExecuteJS("importScripts('" + scriptURL.replaceAll("'", "\\\\'") + "');");
                    break;
                case MSG_SHELL_MESSAGE: // Message sent from main application [json]
                    if (viewController.mainSvc == null) return;
                    String json = msg.getData().getString("json");
                    // Single quotes are backslash-escaped before the json is inserted into the
                    // generated JS call.
                    viewController.mainSvc.WebUI.ExecuteJS("notifyonmessage(" + json.replaceAll("'", "\\\\'") + ");");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Public messenger for using in onBind
     */
    private final Messenger myMessenger = new Messenger(new IncomingHandler());

    public boolean SendJSMessageToMain(String js) {
        return SendJSMessageToMain(js, true);
    }

    /**
     * Sends a js message with notify option to main
     * @param js the message to be sent
     * @param notify should the message also notify the recipient
     * @return the result of operation, true mean message is sent
     */
    public boolean SendJSMessageToMain(String js, boolean notify) {
        try {
            Bundle b = new Bundle();
            b.putString("js", js);
            b.putBoolean("notify", notify);
            Message msg = Message.obtain(null, MSG_JS_MESSAGE);
            msg.setData(b);
            MainMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendJSMessageToMain] " + e.getLocalizedMessage());
            return false;
        }
    }


    /**
     * Sends a command that should interact with the Main service
     * @param cmd command encoded as string
     * @param params list of strings as K/V parameters which are meaningfull for this cmd
     * @return true if message is sent, this does not mean the command IS executed
     */
    public boolean SendShellMessageToMain(String cmd, HashMap<String,String> params) {
        try {
            Bundle b = new Bundle();
            b.putString("cmd", cmd);
            int i = 1;
            // Pairs are numbered from 1 (k1/v1, k2/v2, …) in HashMap iteration order, not
            // insertion order.
            for(String key : params.keySet()){
                b.putString("k" + i, key);
                b.putString("v" + i, params.get(key));
                i++;
            }
            Message msg = Message.obtain(null, MSG_SHELL_MESSAGE);
            msg.setData(b);
            MainMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Glb.DLog("[WorkerService::SendShellMessageToMain] " + e.getLocalizedMessage());
            return false;
        }
    }

}

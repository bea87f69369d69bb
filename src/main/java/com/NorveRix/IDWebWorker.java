/*
 * Runs a script in a separate bound service and relays messages between it and the main web UI.
 * The constructor binds to the given service class with BIND_AUTO_CREATE. Once connected, it sends
 * MSG_START with the script URL and its own reply messenger, then flushes any queued messages.
 * JSON sent before the connection exists is queued in pendingMessages. Replies arrive on
 * IncomingHandler, which either runs JavaScript in the main web UI or calls a Service method by
 * name.
 */
package com.NorveRix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class IDWebWorker {
	int workerID;
	Messenger sMessenger;
	private String scriptURL = null;
	private AppActivity main = null;
	/**
	 * Holds messages built while sMessenger is still null; every access synchronizes on the list
	 * itself.
	 */
	private ArrayList<Message> pendingMessages = new ArrayList<>();
	private final Messenger myMessenger = new Messenger(new IncomingHandler());
	private Class ServiceClass;

	public IDWebWorker(AppActivity ctx, int id, Class c, String url) throws Exception {
		main = ctx;
		workerID = id;
		ServiceClass = c;
		scriptURL = url;
		StartService();
	}

	public void SendMessageToService(String json) {
		Bundle b = new Bundle();
		b.putString("json", json);
		Message msg = Message.obtain(null, WorkerService.MSG_SHELL_MESSAGE);
		msg.setData(b);

		synchronized (pendingMessages) {
			pendingMessages.add(msg);
			SendPendingMessageToService();
		}
	}
	
	public void SendPendingMessageToService() {
		// While unbound, messages stay queued; onServiceConnected calls this again after sending
		// MSG_START.
		if (sMessenger == null)
			return;
		try {
			synchronized (pendingMessages) {
				for (Message msg : pendingMessages) {
					sMessenger.send(msg);
				}
				pendingMessages.clear();
			}
		} catch (RemoteException e) {
			Glb.DLog("[IDWebWorker.SendPendingMessageToService] " + e.getLocalizedMessage());
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Returning here leaves sMessenger null, so queued messages stay queued and nothing is
			// started.
			if (Glb.getViewController().mainSvc == null) return;

			sMessenger = new Messenger(service);
			try {

				// create message: hand the worker its script URL and our reply messenger
				Message msg = Message.obtain(null, WorkerService.MSG_START);
				// Replies from the service come back through myMessenger and land in
				// IncomingHandler.
				msg.replyTo = myMessenger;
				Bundle b = new Bundle();
				b.putString("scriptURL", scriptURL);
				msg.setData(b);
				sMessenger.send(msg);
				SendPendingMessageToService();
			}
			catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	public boolean StartService() {
		return main.bindService(new Intent(main, ServiceClass), mConnection, Context.BIND_AUTO_CREATE);
	}

	public Class StopService(boolean kill) {
		main.unbindService(mConnection);
		return ServiceClass;
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Glb.getViewController().mainSvc == null) return;
			Bundle b = msg.getData();
			switch(msg.what) {
			case WorkerService.MSG_JS_MESSAGE: // run JS in the main UI
				String js = b.getString("js");
				// Each single quote becomes backslash-quote before wrapping; for example, 'hi'
				// from worker 3 becomes notifyonmessage(\'hi\', 3).
				if (b.getBoolean("notify"))
					js = "notifyonmessage(" + js.replaceAll("'", "\\\\'") + ", " + workerID + ")";
				Glb.getViewController().mainSvc.WebUI.ExecuteJS(js);
				break;
			case WorkerService.MSG_SHELL_MESSAGE: // call a Service method by name with the k/v pairs as parameters
				String cmd = b.getString("cmd");
				HashMap<String, String> p = new HashMap<String, String>();
				// Pairs are read as k1/v1, k2/v2 and so on up to the first missing key. If k3 is
				// absent, k4 is never read.
				for (int i=1;;i++) {
					String k = b.getString("k"+i);
					String v = b.getString("v"+i);
					if (k == null)
						break;
					p.put(k, v);
				}
				try {
					// cmd must name a public Service method with exactly one HashMap parameter.
					// Any lookup or invoke failure is only logged.
					Method m = Service.class.getMethod(cmd, HashMap.class);
					m.invoke(Glb.getViewController().mainSvc, p);
				}
				catch (Exception ex) { Glb.DLog("[IDWebWorker::handleMessage] " + cmd + ": " + ex); } // SecurityException, NoSuchMethodException, InvocationTargetException, IllegalAccessException
				break;
			default:
				super.handleMessage(msg);
			}

		}
	}
}

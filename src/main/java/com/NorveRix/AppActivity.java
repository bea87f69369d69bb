/*
 * Sets up the shared globals, the worker manager and the view controller, then relays stop,
 * restart, destroy, activity results and permission answers to them, so that scan and permission
 * outcomes reach the page as JavaScript calls.
 */
package com.NorveRix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The launcher activity: makes the globals, the worker manager and the ViewController that starts
 * the main service, and hands it lifecycle and result callbacks.
 */
public class AppActivity extends Activity {
    public WorkerManager wrkMan;
    public ViewController viewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glb.theApp must point at this activity first, because Glb's helpers and the AndroidShell
        // bridge reach wrkMan and viewController through it.
        Glb.init(this);
        wrkMan = new WorkerManager();
        viewController = new ViewController();
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewController.enterBackground();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        viewController.exitBackground();
    }

    @Override
    protected void onDestroy() {
        wrkMan.Terminate();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scanner's request is handled; a scan counts as read only with RESULT_OK and an
        // Intent, otherwise the page gets empty text and the error "Cancelled".
        if (requestCode != Service.REQUEST_SCANBARCODE) return;
        if (resultCode == RESULT_OK && data != null)
            viewController.OnBarcodeScanResult(data.getStringExtra("text"), "");
        else
            viewController.OnBarcodeScanResult("", "Cancelled");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays; each permission is reported on its own
        // as "granted" or "denied", and the request code is not checked.
        for (int i = 0; i < permissions.length; i++) {
            viewController.OnCheckPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        }
    }

    /** A push notification: shown to the page when it is for the main service. */
    public void handleNotification(String guid, String title, String text, String payload) {
        Service svc = viewController.mainSvc;
        // The GUID is compared without letter case; with no main service, or a null or different
        // GUID, the notification is only logged.
        if (svc == null || guid == null || !guid.equalsIgnoreCase(svc.GUID)) {
            Glb.DLog("[AppActivity::handleNotification] Notification for another service dropped: " + guid);
            return;
        }
        svc.ExecuteJS("OnNotification(" + Service.quote(title) + ", " + Service.quote(text) + ", " + Service.quote(payload) + ")");
    }
}

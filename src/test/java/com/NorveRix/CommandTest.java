/*
 * Tests the commands that the page sends as _CMD query URLs. One command starts a barcode scan as
 * an activity for result, and the test feeds its camera preview frames by hand. Another path is
 * the torch button in the scanner's overlay. Permission checks are answered either at once or
 * after the permission dialog. Results return to the page as calls to OnBarcodeScanResult or
 * OnCheckPermissionResult, read as the last script that the web view evaluated.
 */
package com.NorveRix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /** The scan that the page's request starts, its activity created from that request's intent. */
    private Intent request;

    /**
     * Sends the page's request through WebClientTest.ask, takes the intent started for result, and
     * builds the scanner from that intent so that its extras, such as Formats, reach the scanner.
     */
    private BarCodeScanner scan(AppActivity app, String formats) {
        WebClientTest.ask(app, "https://app.service.example/?_CMD=SCANBARCODE&FORMATS=" + formats + "&SHUTTER=NO");
        request = shadowOf(app).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BarCodeScanner.class, request).setup().get();
    }

    /**
     * Builds one preview frame sized as a luma plane of width times height plus half as many bytes
     * again; for a 640 by 480 preview that is 640*480*3/2 = 460800 bytes.
     */
    static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        // All bytes at 255 give a blank white image, so with no text the frame holds no code.
        Arrays.fill(yuv, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (m.get(x, y)) yuv[(y + 20) * size.width + x + 20] = 0;
        }
        return yuv;
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        AppActivity app = TestApp.launch();
        BarCodeScanner scanner = scan(app, "1");
        assertEquals(BarCodeScanner.class.getName(), request.getComponent().getClassName());
        assertEquals(1, request.getIntExtra("Formats", 0));
        Camera camera = scanner.CaptureDevice;
        // A blank frame must leave the scanner open, because only a decoded code ends the scan.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(scanner.isFinishing());
        // The text holds an apostrophe, a backslash and a newline; the expected script shows the
        // backslash doubled and the newline as \n, while the apostrophe stays as is inside the
        // double quotes.
        shadowOf(camera).invokePreviewCallback(frame(camera, "it's a\\code\nok"));
        assertTrue(scanner.isFinishing());
        shadowOf(app).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("OnBarcodeScanResult(\"it's a\\\\code\\nok\", \"\")", TestApp.lastJs(app.viewController.mainSvc.WebUI));

        // A cancelled result with no intent reaches the page as an empty code with the reason
        // "Cancelled".
        shadowOf(app).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("OnBarcodeScanResult(\"\", \"Cancelled\")", TestApp.lastJs(app.viewController.mainSvc.WebUI));
    }

    @Test
    public void torchButtonTogglesTheCameraTorch() throws Exception {
        AppActivity app = TestApp.launch();
        // Set before the scanner is built, because setup creates and starts the scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarCodeScanner scanner = scan(app, "128");
        Camera.Parameters p = scanner.CaptureDevice.getParameters();
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        scanner.CaptureDevice.setParameters(p);
        // The overlay is the second child of the content root's first child, and the torch is the
        // overlay's first child; a change to the scanner's layout breaks this path.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ImageView torch = (ImageView) overlay.getChildAt(0);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scanner.CaptureDevice.getParameters().getFlashMode());
        assertTrue(torch.isSelected());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scanner.CaptureDevice.getParameters().getFlashMode());
    }

    @Test
    public void permissionCheckAnswersGrantedAtOnceElseAsksTheUser() {
        AppActivity app = TestApp.launch();
        // With CAMERA already granted, the check must answer "granted" at once, without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WebClientTest.ask(app, "https://app.service.example/?_CMD=CHECKPERMISSION&PERMISSION=android.permission.CAMERA");
        assertEquals("OnCheckPermissionResult(\"android.permission.CAMERA\", \"granted\")", TestApp.lastJs(app.viewController.mainSvc.WebUI));

        WebClientTest.ask(app, "https://app.service.example/?_CMD=CHECKPERMISSION&PERMISSION=android.permission.RECORD_AUDIO");
        // RECORD_AUDIO is not granted, so the check asks the user; the answer comes back through
        // onRequestPermissionsResult with Service.REQUEST_PERMISSION as the request code.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        app.onRequestPermissionsResult(Service.REQUEST_PERMISSION, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("OnCheckPermissionResult(\"android.permission.RECORD_AUDIO\", \"denied\")", TestApp.lastJs(app.viewController.mainSvc.WebUI));
    }
}

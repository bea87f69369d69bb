/*
 * Camera activity that decodes barcodes from preview frames with ZXing and returns the first
 * decoded text as the "text" extra with RESULT_OK. onCreate turns the Formats bit mask into decode
 * hints and builds the preview surface; onStart opens the camera, attaches the surface and, unless
 * UseShutter is set, registers this activity for frames; onStop detaches and releases the camera.
 * The one reader is reset after every decode attempt.
 */
package com.NorveRix;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Scans a barcode from the camera's preview: every frame, or with the shutter the frame after it,
 * is decoded, and the first text found is the activity's result ("text").
 */
public class BarCodeScanner extends Activity implements Camera.ShutterCallback, Camera.PreviewCallback {
    // Formats bits, in the order 0x1, 0x2, 0x4, ...
    private static final BarcodeFormat[] FORMATS = { BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.ITF };

    SurfaceView PreviewLayer;
    Camera CaptureDevice;
    boolean UseShutter;
    int Formats;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UseShutter = getIntent().getBooleanExtra("UseShutter", false);
        Formats = getIntent().getIntExtra("Formats", 0);
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        // Bit i of Formats selects FORMATS[i]: Formats = 5 (0x1 | 0x4) gives QR_CODE and EAN_13.
        for (int i = 0; i < FORMATS.length; i++) {
            if ((Formats & (1 << i)) != 0) formats.add(FORMATS[i]);
        }
        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With a mask of 0 no POSSIBLE_FORMATS hint is set, so the reader is not narrowed to a
        // format list.
        if (!formats.isEmpty()) hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        PreviewLayer = new SurfaceView(this);
        PreviewLayer.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera may not be open yet when the surface is created; onStart attaches
                    // the holder as well, so either order gets the display set.
                    if (CaptureDevice != null) CaptureDevice.setPreviewDisplay(holder);
                } catch (Exception e) {
                    Glb.DLog("[BarCodeScanner::surfaceCreated] " + e.getLocalizedMessage());
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        setContentView(new BarCodeViewController(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        CaptureDevice = Camera.open();
        try {
            CaptureDevice.setPreviewDisplay(PreviewLayer.getHolder());
        } catch (Exception e) {
            Glb.DLog("[BarCodeScanner::onStart] " + e.getLocalizedMessage());
        }
        // With UseShutter the preview callback is not registered here, so onPreviewFrame is not
        // called for this camera.
        if (!UseShutter) CaptureDevice.setPreviewCallback(this);
        CaptureDevice.startPreview();
    }

    @Override
    protected void onStop() {
        if (CaptureDevice != null) {
            // The callback is cleared before the preview stops and the camera is released, and the
            // field is nulled so the next onStart opens a fresh camera.
            CaptureDevice.setPreviewCallback(null);
            CaptureDevice.stopPreview();
            CaptureDevice.release();
            CaptureDevice = null;
        }
        super.onStop();
    }

    public void onShutter() {
        Glb.DLog("[BarCodeScanner::onShutter] Decoding the next frame");
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The first width*height bytes of the buffer are read as luminance, the Y plane of the
            // camera's default NV21 preview format; when the frame holds no code, decodeWithState
            // throws and the activity keeps running.
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            setResult(RESULT_OK, new Intent().putExtra("text", r.getText()));
            finish();
        } catch (Exception e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}

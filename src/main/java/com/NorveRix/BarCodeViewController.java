/*
 * Builds the barcode-scanner screen by stacking the owner's camera preview under an overlay that
 * holds an optional shutter button, a torch toggle and a centred reticle. All state lives on the
 * BarCodeScanner owner: the constructor reads PreviewLayer, UseShutter and Formats, and the
 * buttons drive CaptureDevice. Those fields must therefore be set before construction. The overlay
 * is built once, so later changes to the owner's flags do not change what is shown.
 */
package com.NorveRix;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class BarCodeViewController extends RelativeLayout 
  {
  private BarCodeScanner Owner;
  private static final float RETICLE_SIZE = 500.0f;
  private static final float RETICLE_OFFSET = 60.0f;
  private static final float RETICLE_ALPHA = 0.4f;
  private static final float RETICLE_WIDTH = 10.0f;
  
  BarCodeViewController(BarCodeScanner owner)
    {
    super(Glb.theApp, null, 0);
    Owner = owner;
    // The whole view tree is built here in the constructor, so the owner must already have its
    // preview layer and options in place.
    loadView();
    }
  
  private void loadView() 
    {
    addView(Owner.PreviewLayer);
    // The overlay is added after the preview so it sits above it in drawing order and receives the
    // button touches.
    addView(buildOverlayView());
    }
  
  private void shutterButtonPressed()
    {
    // Owner is passed as the shutter callback and the raw and JPEG callbacks are null, so no
    // picture data comes back from takePicture. The one-shot preview callback on the next line
    // delivers a single preview frame to Owner instead.
    Owner.CaptureDevice.takePicture(Owner, null, null);
    Owner.CaptureDevice.setOneShotPreviewCallback(Owner);
    }

  private void flashButtonPressed() 
    {
    Camera.Parameters params = Owner.CaptureDevice.getParameters();
    if (!params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) return;
    // Only the torch mode switches to off. Any other current mode, such as auto or on, switches to
    // torch.
    if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    else
      params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    Owner.CaptureDevice.setParameters(params);
    }
  
  private RelativeLayout buildOverlayView()
    {
    ImageView reticleView;
    RelativeLayout overlayView = new RelativeLayout(Owner);
    RelativeLayout.LayoutParams params;
    overlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    float screenScale = Owner.getResources().getDisplayMetrics().density;
    int extraPadding = 10;
    // The icon size is scaled by density but the padding is not. For example, at density 2.0 this
    // gives 80 + 2 × 10 = 100 px square.
    int buttonDimension = (int) (40.0f * screenScale) + extraPadding * 2;
    
    if (Owner.UseShutter)
      {
      final ImageView shutterButton = new ImageView(Owner);
      shutterButton.setPadding(extraPadding, extraPadding, extraPadding, extraPadding);
      params = new RelativeLayout.LayoutParams(buttonDimension, buttonDimension);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      shutterButton.setLayoutParams(params);
      shutterButton.setImageResource(R.drawable.camera);
      shutterButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              shutterButtonPressed();
          }
      });
      overlayView.addView(shutterButton);
      }

    if (Owner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
      {
      final ImageView flashButton = new ImageView(Owner);
      flashButton.setImageResource(R.drawable.torch);
      flashButton.setPadding(extraPadding, extraPadding, extraPadding, extraPadding);
      params = new RelativeLayout.LayoutParams(buttonDimension, buttonDimension);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      flashButton.setLayoutParams(params);
      flashButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // The selected state is flipped before the camera call, so the icon changes on every
              // tap even when flashButtonPressed returns early.
              flashButton.setSelected(!flashButton.isSelected());
              flashButtonPressed();
          }
      });
      overlayView.addView(flashButton);
      }

    reticleView = buildReticleImage();
    params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    reticleView.setLayoutParams(params);
    overlayView.addView(reticleView);

    return overlayView;
    }
  
  private ImageView buildReticleImage()
    {
    ImageView result = new ImageView(Owner);
    // The bitmap is a fixed 500 × 500 px whatever the screen density. If no format bit matches
    // below, it stays fully transparent.
    Bitmap bitmap = Bitmap.createBitmap((int) RETICLE_SIZE, (int) RETICLE_SIZE, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint;
    boolean draw2dReticle = false;
    boolean draw1dReticle = false;

    result.setImageBitmap(bitmap);
    paint = new Paint();
    // Format bits 0x1-0x2 are 2D codes, 0x4-0x100 are 1D codes
    draw2dReticle = (((Owner.Formats & 0x1) > 0) || ((Owner.Formats & 0x2) > 0));
    // A single matching bit is enough. For example, Formats = 0x5 sets both flags, so both the
    // line and the square are drawn.
    draw1dReticle = (((Owner.Formats & 0x4) > 0) || ((Owner.Formats & 0x8) > 0) || ((Owner.Formats & 0x10) > 0) || ((Owner.Formats & 0x20) > 0) || ((Owner.Formats & 0x40) > 0) || ((Owner.Formats & 0x80) > 0) || ((Owner.Formats & 0x100) > 0));
    if (draw1dReticle) 
      {
      // The alpha works out to (int)(255 × 0.4) = 102.
      paint.setColor(Color.argb((int)(255*RETICLE_ALPHA),255,0,0));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(RETICLE_WIDTH);
      // The line runs from x = 65 to x = 435 at y = 250. Its ends sit on the inner edge of the
      // square's 10 px stroke, which spans 55–65 on each side.
      canvas.drawLine(RETICLE_OFFSET + RETICLE_WIDTH/2, RETICLE_SIZE/2, RETICLE_SIZE-(RETICLE_OFFSET + RETICLE_WIDTH/2), RETICLE_SIZE/2, paint);
      }
    if (draw2dReticle) 
      {
      paint.setColor(Color.argb((int)(255*RETICLE_ALPHA),0,255,0));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(RETICLE_WIDTH);
      canvas.drawRect(RETICLE_OFFSET, RETICLE_OFFSET, RETICLE_SIZE-RETICLE_OFFSET, RETICLE_SIZE-RETICLE_OFFSET, paint);
      }
    return result;
    }
  
  }

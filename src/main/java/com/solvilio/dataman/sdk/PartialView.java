/*
 * Embeds a barcode camera preview inside a caller-supplied ViewGroup and decodes its frames with
 * the BarcodeScanner library. The constructor configures the decoder. startPartialScanner builds
 * the view tree on the UI thread, and once the SurfaceView reports a surface, initCamera opens the
 * camera and creates a static Handler. That Handler feeds preview frames to decode, which spawns
 * worker threads and posts success back so handleDecode can build a JSON description, beep and
 * report to cameraConnector. The static state, handler and last-frame fields are shared between
 * the UI thread and those workers, while scanImage decodes a still image synchronously on the
 * caller's thread.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;
import com.manateeworks.MWParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the camera is opened from surfaceChanged, only after a
 * drawing surface exists.
 */
class PartialView implements SurfaceHolder.Callback
{
	/**
	 * These statics are overwritten by every constructor call, so the most recent PartialView's
	 * Activity and Context are the ones used everywhere, including the static decode method.
	 */
	static Activity sActivity;
	static Context sContext;
	static ViewGroup rlCameraContainer;
	public static Context sContextPublic;
	/**
	 * Set by initCamera to true only when the chosen camera's sensor orientation is 270; reset to
	 * false on every initCamera call.
	 */
	static Boolean cameraOrientation270 = false;
	/**
	 * Not assigned by the constructor; scanImage and handleDecode call foundBarcode on it, so it
	 * must be set before either runs.
	 */
	public CameraConnector cameraConnector;

	/**
	 * Gates the Log.d tracing at the top of most methods.
	 */
	boolean debugPrint=true;
	boolean printOutput=true;

	/**
	 * One byte per pixel, so pixels is always width*height long; this is the 8-bit grayscale
	 * layout handed to MWBscanGrayscaleImage.
	 */
	private class ImageInfo{
		int width;
		int height;
		byte[]pixels;
		ImageInfo(int w, int h){
			width=w;
			height=h;
			pixels=new byte[width*height];
		}
	}

	/*
	  PUBLIC SETTINGS
	 */

	//images larger than this size are downsampled before decoding
	private int MAX_IMAGE_SIZE = 1280;
	//setting this option to true, we activate automatically adjusting the scanning rectangle to the current surfaceview size (camera preview)

	private boolean USE_AUTO_RECT=true;
	/**
	 * xP and yP are read by onConfigurationChanged as percentages of the screen size for the
	 * scroll view margins. startPartialScanner treats xP=yP=0 with widthP=heightP=1 as a request
	 * to hide the preview; setAutoRect's locals of the same names shadow widthP and heightP.
	 */
	public double xP=0;
	public double yP=0;
	public double widthP=10;
	public double heightP=10;
	/**
	 * Set to true by the constructor; when false, startPartialScanner closes the scanner instead
	 * of showing it.
	 */
	private boolean scanInView=false;

	/*
	  END OF PUBLIC SETTINGS
	 */
	private static final int MSG_DECODE = 1;
	/**
	 * Message "what" codes shared by the CameraManager requests and the Handler built in
	 * initCamera; an MSG_DECODE message carries the frame in obj, with width and height in arg1
	 * and arg2.
	 */
	private static final int MSG_AUTOFOCUS = 2;
	private static final int MSG_DECODE_SUCCESS = 3;
	private static final int MSG_DECODE_FAILED = 4;

	/**
	 * setOverlayMode and refreshOverlay test these as bits, but the other methods compare with ==,
	 * so a combined value such as 3 passes the bit tests and fails every equality test.
	 */
	private static final int OM_NONE = 0;
	private static final int OM_MW = 1;
	private static final int OM_IMAGE = 2;

	private static final Rect RECT_LANDSCAPE_1D = new Rect(2, 20, 96, 60);
	private static final Rect RECT_LANDSCAPE_2D = new Rect(20, 2, 60, 96);
	private static final Rect RECT_PORTRAIT_1D = new Rect(20, 2, 60, 96);
	private static final Rect RECT_PORTRAIT_2D = new Rect(20, 2, 60, 96);

	/**
	 * Only the RECT_FULL_1D, RECT_FULL_2D and RECT_DOTCODE rectangles are applied, by initDecoder,
	 * one per barcode-type mask.
	 */
	private static final Rect RECT_FULL_1D = new Rect(2, 2, 96, 96);
	private static final Rect RECT_FULL_2D = new Rect(20, 2, 60, 96);
	private static final Rect RECT_DOTCODE = new Rect(30, 20, 40, 60);

	/**
	 * When true, the MWOverlay is only attached while state is not STOPPED and is removed when
	 * scanning is switched off.
	 */
	private static boolean showOverlayOnScanningOnly = true;
	/**
	 * These flags are read when the view is built and the camera opened; changing them later does
	 * not add or remove existing buttons. HiRes selects a desired preview size of 1280x720 instead
	 * of 800x480.
	 */
	public static boolean param_EnableHiRes = true;
	public static boolean param_EnableFlash = true;
	public static boolean param_EnableZoom = true;
	/**
	 * Defaults to OM_MW.
	 */
	private static int param_OverlayMode = 1;
	/**
	 * 0 disables MWParser in handleDecode; with 1 the parser runs only for GS1 results.
	 */
	private static  int  param_activeParser = 0;

	/*
	    zoomLevel 0 = 100%
	    zoomLevel 1 = X%
	    zoomLevel 2 = Y%
	    firstZoom = X%
	    secondZoom = Y%
	 */
	public static int param_ZoomLevel1 = 0;
	/**
	 * Zoom values are percentages, with 100 meaning no zoom. updateZoom overwrites firstZoom and
	 * secondZoom on every call, so assign param_ZoomLevel1 and param_ZoomLevel2 rather than these.
	 */
	public static int param_ZoomLevel2 = 0;
	public static int zoomLevel = 0;
	public static int firstZoom = 150;
	public static int secondZoom = 300;

	/**
	 * Capped to MAX_THREADS on every decode call, and the cap is stored back; on a 2-core device
	 * the default 4 becomes 2 for good.
	 */
	public static int param_maxThreads = 4;
	/**
	 * Mirrored to the torch by updateFlash; turnFlash_ON_OFF compares against it to decide whether
	 * to toggle.
	 */
	public static boolean flashOn = false;
	/**
	 * Number of decode worker threads in flight. It is incremented before a worker starts and
	 * decremented on each of the worker's exit paths, so it never drifts.
	 */
	private static final AtomicInteger activeThreads = new AtomicInteger();
	private static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
	/**
	 * Written by the UI thread and by decode workers and read by both. STOPPED stops decode from
	 * starting new workers and makes running workers drop their result.
	 */
	private static State state = State.STOPPED;
	/**
	 * Applied in initCamera after startPreview. The constructor resets it to STOPPED, so frames
	 * are not decoded until turnDecoder_ON_OFF(true) or resumeScanning sets PREVIEW.
	 */
	public static State startingState = State.STOPPED;

	/**
	 * The last frame is written by scanImage, decode and getFrame and read by getLastFrame. For
	 * camera frames the orientation is the display rotation (0 to 3); scanImage stores 1.
	 */
	private static byte[] theLastFrame = null;
	public static int theLastFrameOrientation = 0;
	private static int theLastFrameWidth = 0;
	private static int theLastFrameHeight = 0;
	/**
	 * Supplied through setSoftTrigger and moved into rlSurfaceContainer when startScannerView
	 * builds the view.
	 */
	RelativeLayout softButton;

	/**
	 * Makes surfaceChanged open the camera once per surface lifetime; surfaceDestroyed clears it
	 * so a new surface opens the camera again.
	 */
	private boolean hasSurface;
	private SurfaceView surfaceView;
	private RelativeLayout rlFullScreen;
	private ScrollView scrollView;
	private RelativeLayout rlSurfaceContainer;
	private ProgressBar pBar;
	private ImageButton flashButton;
	private ImageButton zoomButton;
	/**
	 * Static so the static decode method can post to it. initCamera creates it on the UI thread
	 * and stopScanner sets it to null, which makes the next initCamera create a new one.
	 */
	private static Handler handler;

	/**
	 * Must be non-null at construction, because the constructor calls initDecoder, which calls
	 * resetSDK on it.
	 */
	public CommandBridge commandBridge;

	/**
	 * In the code here, DECODING is only tested by the autofocus branch of the handler; the other
	 * paths switch between STOPPED and PREVIEW.
	 */
	public enum State
	{
		STOPPED, PREVIEW, DECODING
	}

	/**
	 * ctx must be an Activity, or the cast throws ClassCastException. commandBridge is assigned
	 * before initDecoder because initDecoder uses it.
	 */
	public PartialView(Context ctx, ViewGroup partialViewLayout, CommandBridge cb){
		// Do a forced cast of the Context to an Activity to do actions
		sActivity=(Activity) ctx;
		sContext = ctx;
		rlCameraContainer=partialViewLayout;
		sContextPublic=ctx;
		commandBridge=cb;

		scanInView=true;
		initDecoder();

		startingState = State.STOPPED;
	}


	/**
	 * The first call builds the view. runOnUiThread runs the build at once only when this is
	 * already the UI thread, so the visibility block below sees a non-null rlFullScreen on the
	 * first call only in that case. Later calls just recompute the scanning rectangle.
	 */
	public void startPartialScanner(){
		if(scanInView) {
			if(rlFullScreen==null) {
				startScannerView();
			}else{
				setAutoRect();
			}

			if (rlFullScreen != null) {
				// Camera modes 1 and 2 hide the preview unless showPreviewAlways is set.
				// INVISIBLE, unlike GONE, keeps the preview's layout space.
				if ((CameraConnector.param_cameraMode == 1 || CameraConnector.param_cameraMode == 2) && !CameraConnector.param_showPreviewAlways) {

					rlFullScreen.setVisibility(View.INVISIBLE);

				} else if (xP == 0 && yP == 0 && widthP == 1 && heightP == 1) {

					rlFullScreen.setVisibility(View.INVISIBLE);

				} else {

					rlFullScreen.setVisibility(View.VISIBLE);

				}
			}
		} else {
			closeScanner();
			MWOverlay.setPaused(sActivity,false);
		}
	}

	/**
	 * Gives every barcode-type mask a full-frame scanning rectangle, then calls resetSDK, sets a
	 * decoder parameter and sets result type 2.
	 */
	public void initDecoder()
	{
		if(debugPrint) Log.d(getClass().getSimpleName(),"initDecoder()");
		BarcodeScanner.MWBsetDirection(3);

		// Scanning rectangles per barcode type mask
		BarcodeScanner.MWBsetScanningRect(256,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(8,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(512,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(32,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(128,RECT_FULL_2D);
		BarcodeScanner.MWBsetScanningRect(2,RECT_FULL_2D);
		BarcodeScanner.MWBsetScanningRect(16,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(64,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(1,RECT_FULL_2D);
		BarcodeScanner.MWBsetScanningRect(4,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(1024,RECT_FULL_1D);
		// Mask 2048 is the only mask given RECT_DOTCODE.
		BarcodeScanner.MWBsetScanningRect(2048,RECT_DOTCODE);
		BarcodeScanner.MWBsetScanningRect(4096,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(8192,RECT_FULL_1D);
		BarcodeScanner.MWBsetScanningRect(16384,RECT_FULL_2D);
		BarcodeScanner.MWBsetScanningRect(32768,RECT_FULL_1D);

		commandBridge.resetSDK(false);

		BarcodeScanner.MWBsetParam(4, 16, 0);

		// decode and handleDecode branch on MWBgetResultType() == 2. Under this type decode
		// unpacks MWResults and handleDecode may run MWParser, so any other type changes both
		// paths.
		BarcodeScanner.MWBsetResultType(2);
	}
	/**
	 * Does nothing until the view exists. Switching off pauses the MW overlay and, with
	 * showOverlayOnScanningOnly, detaches it; switching on resumes it and attaches it to
	 * surfaceView.
	 */
	public void turnDecoder_ON_OFF(boolean scanning){
		if(debugPrint) Log.d(getClass().getSimpleName(),"turnDecoder_ON_OFF(" + scanning +")");
		if(rlFullScreen!=null) {
			if (!scanning) {
				state = State.STOPPED;
				if(param_OverlayMode==OM_MW)MWOverlay.setPaused(sActivity, true);
				// state was set to STOPPED just above, so removal depends only on whether the
				// overlay is attached and on showOverlayOnScanningOnly.
				if(MWOverlay.isAttached) if (state == State.STOPPED && showOverlayOnScanningOnly) MWOverlay.removeOverlay();

			} else {
				state = State.PREVIEW;
				if(param_OverlayMode==OM_MW)MWOverlay.setPaused(sActivity, false);
				if(!MWOverlay.isAttached) if (!(state == State.STOPPED && showOverlayOnScanningOnly)) MWOverlay.addOverlay(sContext, surfaceView);

			}
		}
	}

	/**
	 * Flips between STOPPED and PREVIEW. Unlike turnDecoder_ON_OFF, it only pauses or resumes the
	 * MW overlay and leaves it attached.
	 */
	private void togglePauseResume(){
		if(debugPrint) Log.d(getClass().getSimpleName(),"togglePauseResume()");
		if(rlFullScreen!=null) {
			if (state != State.STOPPED) {
				state = State.STOPPED;
				if (param_OverlayMode == OM_MW) MWOverlay.setPaused(sActivity, true);
			} else {
				state = State.PREVIEW;
				if (param_OverlayMode == OM_MW) MWOverlay.setPaused(sActivity, false);
			}
		}
	}

	/**
	 * A key longer than five characters is used as given. Otherwise, including a null key, the
	 * MW_LICENSE_KEY manifest meta-data entry is read. The registration result is only logged, not
	 * returned.
	 */
	public void registerSDK( String SDKlicense_KEY) {
		// register barcode SDK to be able to scan barcodes
		if(debugPrint) Log.d(getClass().getSimpleName(),"registerSDK()");
		String key = "";
		if (SDKlicense_KEY != null && SDKlicense_KEY.length() > 5) {
			// First, use the key the user passed in
			key = SDKlicense_KEY;
		} else {
			try {
				// Otherwise, try to read the key via the AndroidManifest.xml metadata
				ApplicationInfo app = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(),
						PackageManager.GET_META_DATA);

				if (app.metaData != null && app.metaData.containsKey("MW_LICENSE_KEY")) {
					key = app.metaData.getString("MW_LICENSE_KEY");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		Log.i("Registration result: ", String.valueOf(BarcodeScanner.MWBregisterSDK(key, sActivity)));
	}

	/**
	 * Does nothing when the mode is unchanged. With a live view it rebuilds the overlays on the UI
	 * thread, and the TimerTask there serves only as a Runnable; without a view, refreshOverlay
	 * does nothing useful because surfaceView is null.
	 */
	private void setOverlayMode(final int overlayMode){
		if(debugPrint) Log.d(getClass().getSimpleName(),"setOverlayMode(" + overlayMode +")");
		if(param_OverlayMode != overlayMode){
			param_OverlayMode = overlayMode;
			if(rlFullScreen!=null) {
				sActivity.runOnUiThread(new TimerTask() {
					@Override
					public void run() {

						if(MWOverlay.isAttached) MWOverlay.removeOverlay();
						if((param_OverlayMode & OM_MW) >0){
							if(!(state == State.STOPPED && showOverlayOnScanningOnly)) MWOverlay.addOverlay(sActivity, surfaceView);
						}

						if((param_OverlayMode & OM_IMAGE) >0) {
							if(overlayImage!=null) overlayImage.setVisibility(View.VISIBLE);
						}else {
							if(overlayImage!=null) overlayImage.setVisibility(View.GONE);
						}
					}
				});
			}else {
				refreshOverlay();
			}
		}
	}

	/**
	 * Values other than 0, 1 and 2 leave MWOverlay.pauseMode unchanged.
	 */
	private void setPauseMode(final int pauseMode){
		if(debugPrint) Log.d(getClass().getSimpleName(),"setPauseMode(" + pauseMode +")");

		switch (pauseMode) {
			case 0:
				MWOverlay.pauseMode = MWOverlay.PauseMode.PM_NONE;
				break;
			case 1:
				MWOverlay.pauseMode = MWOverlay.PauseMode.PM_PAUSE;
				break;
			case 2:
				MWOverlay.pauseMode = MWOverlay.PauseMode.PM_STOP_BLINKING;
				break;
		}
	}

	/**
	 * Toggles only when the requested state differs, so repeated calls are idempotent. Before the
	 * view exists flashButton is null, so updateFlash only records flashOn and does not set the
	 * torch.
	 */
	public void turnFlash_ON_OFF(boolean TurnFlashON){
		if(debugPrint) Log.d(getClass().getSimpleName(),"turnFlash_ON_OFF(" + TurnFlashON +")");
		if(flashOn != TurnFlashON) toggleFlash();
	}

	/**
	 * A successful decode leaves state STOPPED; setting PREVIEW lets decode start workers for new
	 * frames again.
	 */
	public void resumeScanning(){
		if(debugPrint) Log.d(getClass().getSimpleName(),"resumeScanning()");
		state = State.PREVIEW;
		if(param_OverlayMode == OM_MW) MWOverlay.setPaused(sActivity, false);
	}

	/**
	 * stopScanner does its work later on the UI thread, so the scanner may still be running when
	 * this returns.
	 */
	public void closeScanner(){
		if(debugPrint) Log.d(getClass().getSimpleName(),"closeScanner()");

		stopScanner();
	}
	/**
	 * Runs on the caller's thread. Decoder levels 1 to 5 are tried in order until one returns
	 * data, and that level, or 5 if none succeeds, stays set afterwards. Each failure, including a
	 * length that does not match data.length or an undecodable image, is reported as
	 * foundBarcode(null).
	 */
	public void scanImage(byte[] data, int length){
		if(debugPrint) Log.d(getClass().getSimpleName(),"scanImage(BINARY_DATA,"+length+")");

		ImageInfo image=byteArrayToGrayscale(data,length);
		if(image!=null) {
			int frameWidth = image.width;
			int frameHeight = image.height;
			// byteArrayToGrayscale always allocates pixels, so this check passes whenever an image
			// is returned.
			if(image.pixels!=null) {
				theLastFrame=image.pixels;
				theLastFrameWidth=frameWidth;
				theLastFrameHeight=frameHeight;
				theLastFrameOrientation=1;
			}
			byte []	codeResults=null;
			for(int x=1;x<=5;x++){
				BarcodeScanner.MWBsetLevel(x);
				codeResults = BarcodeScanner.MWBscanGrayscaleImage(image.pixels, frameWidth, frameHeight);
				if(codeResults!=null) break;
			}
			if(codeResults!=null) {
				// The reply is parsed as an MWResults list whatever the decoder's result type;
				// only the first entry is reported.
				BarcodeScanner.MWResults res = new BarcodeScanner.MWResults(codeResults);
				if (res.count > 0) {
					cameraConnector.foundBarcode(res.getResult(0));
				}else {
					cameraConnector.foundBarcode(null);
				}
			}else{
				cameraConnector.foundBarcode(null);
			}
		}else{
			cameraConnector.foundBarcode(null);
		}

	}

	/**
	 * Builds a fixed 750x520 image and steps through the source three bytes at a time, weighting
	 * them 0.299, 0.587 and 0.114 as signed values clamped to the signed byte range.
	 */
	private ImageInfo _rawPixelsToGrayscale(byte[] src, int length)
	{
		int frameWidth=750;
		int frameHeight=520;
		ImageInfo image=new ImageInfo(frameWidth,frameHeight);

		int b;
		for (int i=0; i<length; i+=3) {
			// Calculate a luminance-weighted grey
			b = (int)(src[i]*0.299 + src[i+1]*0.587 + src[i+2]*0.114);
			// Make sure we are not out of our value range
			if (b < -128){
				b = -128;
			} else if (b > 127) {
				b = 127;
			}
			image.pixels[i] = (byte)b;
		}
		return image;
	}

	/**
	 * Decodes in two passes. The first reads only the bounds; the image is then halved until both
	 * sides are at most MAX_IMAGE_SIZE, and that power of two becomes inSampleSize. For example,
	 * 4000x3000 halves twice to 1000x750, giving ratio 4.
	 */
	private ImageInfo byteArrayToGrayscale(byte[] bytes, int length) {

		// The method only proceeds when length equals data.length, otherwise null is returned and
		// scanImage reports no barcode.
		if (bytes.length != length) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(bytes, 0, length, options);
		if (options.outHeight <= 0 || options.outWidth <= 0) {
			// error parsing image (possibly corrupted image in array)
			return null;
		}
		int w = options.outWidth;
		int h = options.outHeight;
		int ratio = 1;
		// Both sides are halved together, so the aspect ratio is kept and the loop ends once the
		// larger side fits.
		while (h > MAX_IMAGE_SIZE || w > MAX_IMAGE_SIZE) {
			w /= 2;
			h /= 2;
			ratio *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = ratio;

		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, length, options);
		if (bmp == null) {
			// error parsing image (possibly corrupted image in array)
			return null;
		}

		// Drawing onto a fresh w by h ARGB_8888 bitmap fixes the buffer to the computed size
		// whatever size the sampled decode returned, and gives packed ARGB ints for getPixels.
		Bitmap grayBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(grayBmp);
		c.drawBitmap(bmp, 0.0f, 0.0f, new Paint());

		int bWidth = grayBmp.getWidth();
		int bHeight = grayBmp.getHeight();

		int[] argb = new int[bWidth * bHeight];
		grayBmp.getPixels(argb, 0, bWidth, 0, 0, bWidth, bHeight);
		grayBmp.recycle();
		ImageInfo image=new ImageInfo(bWidth,bHeight);
		int r, g, b;
		int gray;
		for (int i = 0; i < argb.length; i++) {
			r = 0xFF & (argb[i] >> 16);
			g = 0xFF & (argb[i] >> 8);
			b = 0xFF & (argb[i]);
			// Each pixel becomes a luminance value from 0 to 255; for example r=200, g=100, b=50
			// gives 59.8+58.7+5.7 = 124. Values above 127 become negative Java bytes, but the
			// unsigned bit pattern is kept.
			gray = (int) (r * 0.299 + g * 0.587 + b * 0.114);
			if(gray < 0) gray = 0;
			if(gray > 255) gray = 255;
			image.pixels[i]=(byte) gray;
		}
		bmp.recycle();

		return image;
	}

	/**
	 * Expresses the visible scroll window as fractions of the full preview surface. For example, a
	 * 1080x1920 surface behind a 1080x600 window gives left 0, top (1920-600)/2/1920 = 0.34375,
	 * width 1 and height 0.3125. The portrait swap turns this into left 0.34375, top 0, width
	 * 0.3125 and height 1.
	 */
	private void setAutoRect(){
		if(rlFullScreen!=null) {
			float left = (((float) (surfaceView.getWidth()) - (float) (scrollView.getWidth())) / 2.0f / (float) surfaceView.getWidth());
			float top = (((float) (surfaceView.getHeight()) - (float) (scrollView.getHeight())) / 2.0f / (float) surfaceView.getHeight());
			float widthP = ((float) scrollView.getWidth() / (float) surfaceView.getWidth());
			float heightP = ((float) scrollView.getHeight() / (float) surfaceView.getHeight());

			if (surfaceView.getWidth() < surfaceView.getHeight()) { // possible to swap values
				float tmp = top;
				top = left;
				left = tmp;

				tmp = heightP;
				heightP = widthP;
				widthP = tmp;
			}

			// The same sixteen masks that initDecoder configures, in a different order.
			int[] masks = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768};
			// Insets the window by 2% on each side and sends percentages. The example above
			// becomes 36.375, 2, 27.25 and 96.
			if (USE_AUTO_RECT) {
				left += 0.02f;
				top += 0.02f;
				widthP -= 0.04f;
				heightP -= 0.04f;

				for (int i = 0; i < masks.length; i++) {
					BarcodeScanner.MWBsetScanningRect(masks[i], left * 100, top * 100, widthP * 100, heightP * 100);
				}
			} else {
				// The first pass records the library's current rectangles, and later passes
				// restore them before rescaling, so repeated calls scale from the same base
				// instead of compounding. startScannerView clears rects for each new view.
				if (rects == null) {
					rects = new ArrayList<>();
					for (int i = 0; i < masks.length; i++) {
						rects.add(i, BarcodeScanner.MWBgetScanningRect(masks[i]));
					}

				} else {
					for (int i = 0; i < masks.length; i++) {
						BarcodeScanner.MWBsetScanningRect(masks[i], rects.get(i).left, rects.get(i).top, rects.get(i).right, rects.get(i).bottom);
					}
				}
				// apply autorect
				for (int i = 0; i < masks.length; i++) {
					BarcodeScanner.MWBsetScanningRect(masks[i], (BarcodeScanner.MWBgetScanningRectArray(masks[i])[0] / 100 * (surfaceView.getWidth() * widthP) / surfaceView.getWidth() + left) * 100,
							(BarcodeScanner.MWBgetScanningRectArray(masks[i])[1] / 100 * (surfaceView.getHeight() * heightP) / surfaceView.getHeight() + top) * 100,
							(BarcodeScanner.MWBgetScanningRectArray(masks[i])[2] / 100 * (surfaceView.getWidth() * widthP) / surfaceView.getWidth()) * 100,
							(BarcodeScanner.MWBgetScanningRectArray(masks[i])[3] / 100 * (surfaceView.getWidth() * heightP) / surfaceView.getWidth()) * 100);
				}
			}
		}

	}

	/**
	 * Custom levels are used only when both are non-zero, and each is capped at the camera's
	 * maximum. For example, 200 and 400 with a maximum of 300 give 200 and 300; otherwise 150 and
	 * 300 are used.
	 */
	private void updateZoom(){

		if(param_ZoomLevel1 != 0 && param_ZoomLevel2 != 0){
			firstZoom = param_ZoomLevel1;
			secondZoom = param_ZoomLevel2;

			int maxZoom = CameraManager.get().getMaxZoom();
			if(maxZoom < secondZoom) secondZoom = maxZoom;
			if(maxZoom < firstZoom) firstZoom = maxZoom;
		}else{
			firstZoom = 150; //1.5x
			secondZoom = 300;// 3x
		}

		switch (zoomLevel) {
			case 0:
				CameraManager.get().setZoom(100);
				break;
			case 1:
				CameraManager.get().setZoom(firstZoom);
				break;
			case 2:
				CameraManager.get().setZoom(secondZoom);
				break;
		}
	}

	/**
	 * Cycles zoomLevel through 0, 1, 2 and back to 0.
	 */
	private void toggleZoom(){
		zoomLevel +=1;
		if(zoomLevel>2) zoomLevel=0;
		updateZoom();

	}

	/**
	 * Without a torch the button is hidden and the method returns before setTorch, so flashOn can
	 * differ from the hardware. The drawables are looked up by name at run time.
	 */
	private void updateFlash(){
		if(flashButton!=null) {
			if (!CameraManager.get().isTorchAvailable()) {
				flashButton.setVisibility(View.GONE);
				return;
			} else if (flashOn) {

				flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonon", "drawable", sActivity.getApplication().getPackageName()));
			} else {

				flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getApplication().getPackageName()));
			}
			CameraManager.get().setTorch(flashOn);
			flashButton.postInvalidate();

		}
	}

	private void toggleFlash(){
		flashOn = !flashOn ;
		updateFlash();
	}
	/**
	 * The scanning rectangles captured on setAutoRect's first pass when USE_AUTO_RECT is false.
	 */
	private ArrayList<RectF> rects;
	private ImageView overlayImage;

	/**
	 * Returns without doing anything, and without asking, if CAMERA permission is missing. The
	 * build runs on the UI thread: rlCameraContainer holds rlFullScreen, which holds the spinner
	 * and a scroll view; the scroll view holds rlSurfaceContainer with the SurfaceView and any
	 * buttons.
	 */
	@SuppressLint("NewApi")
	private void startScannerView(){

		if (ContextCompat.checkSelfPermission(sContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		else if (rlFullScreen == null) {
			MWOverlay.setPaused(sContext,false);
			rects = null;
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CameraManager.init(sContext);
					rlFullScreen = new RelativeLayout(sContext);
					rlSurfaceContainer = new RelativeLayout(sContext);

					scrollView = new ScrollView(sContext);
					scrollView.setFillViewport(true);
					scrollView.setVerticalScrollBarEnabled(false);
					// Consuming every touch stops the user from scrolling; the window position is
					// set only in code, by scrollTo in refreshScannerViewUI.
					scrollView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					// Stays hidden behind the spinner until initCamera has started the preview.
					scrollView.setVisibility(View.INVISIBLE);

					surfaceView = new SurfaceView(sContext);

					// Set the spinner as the only active and visible widget
					pBar = new ProgressBar(sContext);
					RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					pBar.setLayoutParams(spinnerParams);
					pBar.setVisibility(View.VISIBLE);

					// Uses the container's current size, which is 0 by 0 if the container has not
					// been laid out yet.
					rlFullScreen.setLayoutParams(new RelativeLayout.LayoutParams(rlCameraContainer.getWidth(), rlCameraContainer.getHeight()));

					rlSurfaceContainer.addView(surfaceView);

					if (param_EnableFlash) {
						int sizeInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, sContext.getResources().getDisplayMetrics());
						// The negative padding lets the icon spread past the 48dp button's bounds.
						int paddingInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, sContext.getResources().getDisplayMetrics());
						flashButton = new ImageButton(sContext);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeInDp, sizeInDp);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						flashButton.setImageResource(sContext.getResources().getIdentifier("flashbuttonoff", "drawable", sContext.getPackageName()));
						flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
						flashButton.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
						flashButton.setBackgroundColor(Color.TRANSPARENT);
						if (flashButton != null) {
							flashButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									toggleFlash();
								}
							});
						}
						rlSurfaceContainer.addView(flashButton, layoutParams);
						rlSurfaceContainer.bringChildToFront(flashButton);
					}

					if (param_EnableZoom) {
						int sizeInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, sContext.getResources().getDisplayMetrics());
						int paddingInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8, sContext.getResources().getDisplayMetrics());
						zoomButton = new ImageButton(sContext);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeInDp, sizeInDp);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						zoomButton.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
						zoomButton.setImageResource(sContext.getResources().getIdentifier("zoom", "drawable", sContext.getPackageName()));
						zoomButton.setScaleType(ImageView.ScaleType.FIT_XY);
						zoomButton.setBackgroundColor(Color.TRANSPARENT);
						if (zoomButton != null) {
							zoomButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									toggleZoom();
								}
							});
						}
						rlSurfaceContainer.addView(zoomButton, layoutParams);
						rlSurfaceContainer.bringChildToFront(zoomButton);
					}

					// A soft trigger that already has a parent is detached first, since a view can
					// have only one parent; the parent is cast to RelativeLayout.
					if(softButton!=null) {
						if(softButton.getParent()!=null)
							((RelativeLayout)softButton.getParent()).removeView(softButton);

						int sizeInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, sContext.getResources().getDisplayMetrics());

						RelativeLayout.LayoutParams softButtonParams = new RelativeLayout.LayoutParams(sizeInDp, sizeInDp);
						softButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						softButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						rlSurfaceContainer.addView(softButton, softButtonParams);
						rlSurfaceContainer.bringChildToFront(softButton);
					}

					// Called from the UI thread here, so runOnUiThread runs the sizing
					// immediately, before the scroll view is attached.
					refreshScannerViewUI();

					scrollView.addView(rlSurfaceContainer);
					scrollView.setClipToPadding(true);

					rlFullScreen.addView(scrollView);
					rlCameraContainer.addView(rlFullScreen);
					rlFullScreen.addView(pBar);

					SurfaceHolder surfaceHolder = surfaceView.getHolder();
					// Registering last means surfaceChanged, and so initCamera, can only follow a
					// complete view tree.
					surfaceHolder.addCallback(PartialView.this);
					surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
			});
		}
	}



	/**
	 * Rebuilds the overlays on the UI thread from param_OverlayMode; it does nothing while
	 * surfaceView is null.
	 */
	private void refreshOverlay(){
		if(sActivity!=null) {
			sActivity.runOnUiThread(new TimerTask() {
				@Override
				public void run() {
					if (surfaceView != null) {
						if (MWOverlay.isAttached) MWOverlay.removeOverlay();
						if ((param_OverlayMode & OM_MW) > 0) if (!(state == State.STOPPED && showOverlayOnScanningOnly)) MWOverlay.addOverlay(sContext, surfaceView);

						if ((param_OverlayMode & OM_IMAGE) > 0) {
							if (overlayImage != null) overlayImage.setVisibility(View.VISIBLE);
						} else {
							if (overlayImage != null) overlayImage.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}



	/**
	 * Sizes the preview to cover the container with the display's aspect ratio, overflowing in one
	 * direction. A 1080x1920 display gives aspY of about 1.778; a 1080x600 container gets a
	 * 1080x1920 preview scrolled down (960-300) = 660 px, and a 400x900 container gets a 506x900
	 * preview scrolled across 53 px.
	 */
	private void refreshScannerViewUI(){

		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(rlFullScreen!=null) {

					int contentWidth = sActivity.findViewById(android.R.id.content).getWidth();
					int contentHeight = sActivity.findViewById(android.R.id.content).getHeight();

					WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					// These overwrite the content-view sizes read just above, so only the display
					// size sets the aspect ratio.
					contentWidth = size.x;
					contentHeight = size.y;

					int screenWidth = contentWidth;
					int screenHeight = contentHeight;

					double partialViewWidth = rlCameraContainer.getMeasuredWidth();  // Screen space to hold preview
					double partialViewHeight = rlCameraContainer.getMeasuredHeight();

					float aspY = ((float) screenHeight) / ((float) screenWidth);

					double fullWidthPreviewHeight = partialViewWidth * aspY;  // Height the preview needs at the full view width

					// Figure out the preview dimensions. It includes any overflow scroll region
					int cameraPreviewWidth, cameraPreviewHeight;
					if (fullWidthPreviewHeight < partialViewHeight) {
						cameraPreviewHeight = (int) Math.round(partialViewHeight);
						cameraPreviewWidth = (int) Math.round(partialViewHeight / aspY);
					} else {
						cameraPreviewWidth = (int) Math.round(partialViewWidth);
						cameraPreviewHeight = (int) Math.round(partialViewWidth * aspY);
					}

					RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams((int) Math.round(partialViewWidth), (int) Math.round(partialViewHeight));
					scrollView.setLayoutParams(scrollParams);

					FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(cameraPreviewWidth, cameraPreviewHeight);

					rlSurfaceContainer.setLayoutParams(containerParams);

					RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(cameraPreviewWidth, cameraPreviewHeight);
					surfaceView.setLayoutParams(surfaceParams);

					if (param_EnableFlash) {
						int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
						// Adds half the overflow so the flash button sits 6dp inside the top-right
						// corner of the visible window rather than the whole preview.
						layoutParams.topMargin = (int) ((cameraPreviewHeight / 2.0f) - (partialViewHeight / 2.0)) + padding;
						layoutParams.rightMargin = (int) ((cameraPreviewWidth - partialViewWidth) / 2.0) + padding;
						flashButton.setLayoutParams(layoutParams);
					}

					if (param_EnableZoom) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
						int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
						layoutParams.topMargin = (int) ((cameraPreviewHeight - partialViewHeight) / 2.0) + padding;
						layoutParams.leftMargin = (int) ((cameraPreviewWidth - partialViewWidth) / 2.0) + padding;
						zoomButton.setLayoutParams(layoutParams);
					}

					if(softButton!=null){
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) softButton.getLayoutParams();
						int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
						// Places the soft trigger 80dp above the visible window's bottom, plus the
						// same overflow offset and 6dp padding.
						layoutParams.topMargin = (int)((cameraPreviewHeight - partialViewHeight) / 2.0 + padding + partialViewHeight - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, sContext.getResources().getDisplayMetrics())));
						softButton.setLayoutParams(layoutParams);
					}

					final int finalCameraPreviewWidth = cameraPreviewWidth;
					final int finalCameraPreviewHeight = cameraPreviewHeight;

					// Kept hidden during the 300 ms delay and shown again at the end of the
					// delayed block, after the scroll offset and scanning rectangles are applied.
					// The Timer fires on its own thread, hence the runOnUiThread.
					rlSurfaceContainer.setVisibility(View.INVISIBLE);

					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							sActivity.runOnUiThread(new Runnable(){
								public void run(){

									if(rlFullScreen!= null) {
										setAutoRect();
										scrollView.scrollTo((int) (finalCameraPreviewWidth / 2.0f - partialViewWidth / 2.0), (int) (finalCameraPreviewHeight / 2.0f - partialViewHeight / 2.0));

										if (param_OverlayMode == OM_IMAGE) {
											if (overlayImage == null) {
												overlayImage = new ImageView(sActivity);
												overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
												overlayImage.setImageResource(sActivity.getResources().getIdentifier("overlay_mw", "drawable", sActivity.getPackageName()));
												rlSurfaceContainer.addView(overlayImage);
											}

											RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(finalCameraPreviewWidth, finalCameraPreviewHeight);
											overlayParams.width = finalCameraPreviewWidth;
											overlayParams.height = finalCameraPreviewHeight;
											// Is 0 for an even height and rounds to 1 for an odd
											// one; for example, 1921 gives 960.5 - 960.
											overlayParams.topMargin = Math.round(((float) finalCameraPreviewHeight / 2.0f) - finalCameraPreviewHeight / 2);

											overlayImage.setLayoutParams(overlayParams);
											overlayImage.setVisibility(View.VISIBLE);
										} else if (overlayImage != null) {
											overlayImage.setVisibility(View.GONE);
										}
										if (param_OverlayMode == OM_MW) {
											MWOverlay.removeOverlay();
											if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
												MWOverlay.addOverlay(sActivity, surfaceView);
												MWOverlay.setPaused(sActivity, false);
											}
										}

										rlFullScreen.requestLayout();
										rlSurfaceContainer.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}, 300);

				}
			}
		});
	}

	/**
	 * Does nothing until the view exists and the camera is open, and the host must forward
	 * configuration changes to it. It repeats the cover sizing with the container's current width
	 * and height, and also offsets the window by xP and yP; for example, xP=10 on a 1080-wide
	 * screen gives a 108 px left margin.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		if (rlFullScreen != null && CameraManager.get().camera!=null) {
			WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenWidth = size.x;
			int screenHeight = size.y;

			float aspY = ((float) screenHeight)/((float) screenWidth);

			double leftPosP = xP / 100.0;
			double topPosP = yP / 100.0;

			double relLeft = (leftPosP) * screenWidth;
			double relTop = (topPosP) * screenHeight;

			double partialViewWidth = rlCameraContainer.getWidth();
			double partialViewHeight = rlCameraContainer.getHeight();

			double fullWidthPreviewHeight = partialViewWidth * aspY;

			int cameraPreviewWidth, cameraPreviewHeight;
			if(fullWidthPreviewHeight < partialViewHeight){
				cameraPreviewHeight = (int) Math.round(partialViewHeight);
				cameraPreviewWidth = (int) Math.round(partialViewHeight / aspY);
			} else {
				cameraPreviewWidth = (int) Math.round(partialViewWidth);
				cameraPreviewHeight = (int) Math.round(fullWidthPreviewHeight);
			}

			RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
			scrollParams.width = (int) Math.round(partialViewWidth);
			scrollParams.height = (int) Math.round(partialViewHeight);
			scrollParams.leftMargin= (int) Math.round(relLeft);
			scrollParams.topMargin= (int) Math.round(relTop);
			scrollView.setLayoutParams(scrollParams);

			ViewGroup.LayoutParams containerParams = rlSurfaceContainer.getLayoutParams();
			containerParams.width = cameraPreviewWidth;
			containerParams.height= cameraPreviewHeight;
			rlSurfaceContainer.setLayoutParams(containerParams);

			ViewGroup.LayoutParams surfaceParams = surfaceView.getLayoutParams();
			surfaceParams.width = cameraPreviewWidth;
			surfaceParams.height = cameraPreviewHeight;
			surfaceView.setLayoutParams(surfaceParams);

			if(flashButton!=null){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
				layoutParams.topMargin = (int) ((cameraPreviewHeight - partialViewHeight) / 2.0) + padding;
				layoutParams.rightMargin = (int) ( (cameraPreviewWidth - partialViewWidth) / 2.0) + padding;
				flashButton.setLayoutParams(layoutParams);
			}

			if(zoomButton!=null){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
				layoutParams.topMargin = (int) ((cameraPreviewHeight - partialViewHeight) / 2.0) + padding;
				layoutParams.leftMargin = (int)((cameraPreviewWidth - partialViewWidth ) / 2.0)+ padding;
				zoomButton.setLayoutParams(layoutParams);
			}
			// The MW overlay is detached now and re-attached after the delayed setAutoRect below,
			// once the new layout has taken effect.
			if(param_OverlayMode == OM_MW){
				MWOverlay.removeOverlay();
			}else if(param_OverlayMode == OM_IMAGE){
				// In OM_IMAGE mode this uses overlayImage, which refreshScannerViewUI creates.
				RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayImage.getLayoutParams();
				overlayParams.width=(int) Math.round(partialViewWidth);
				overlayParams.height=(int) Math.round(partialViewHeight);
				overlayParams.topMargin = (int) Math.round( (cameraPreviewHeight / 2.0f) - (partialViewHeight / 2.0));
				overlayImage.setLayoutParams(overlayParams);
			}

			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					sActivity.runOnUiThread(new Runnable(){
						public void run(){
							setAutoRect();
							if(param_OverlayMode == OM_MW) {
								if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
									MWOverlay.addOverlay(sActivity, surfaceView);
								}
							}
						}
					});
				}
			}, 300);

			// Re-applies the preview orientation for the current camera, because portrait and
			// landscape differ.
			CameraManager.get().setCameraDisplayOrientation(CameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, CameraManager.get().camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		}
	}

	/**
	 * Surface changes may arrive more than once, but hasSurface lets only the first open the
	 * camera; the 1 ms Timer moves the open onto a later UI-thread turn.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
	                           int height)
	{
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				sActivity.runOnUiThread(new Runnable(){
					public void run() {
						if (!hasSurface) {
							hasSurface = true;
							initCamera(holder);
						}
					}
				});
			}
		}, 1);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{

	}

	/**
	 * Only clears the flag; the camera is closed by stopScanner.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}

	/**
	 * Runs on the UI thread through the Handler. The MW overlay is given the location points only
	 * when they exist, a camera resolution is known and the mode is OM_MW.
	 */
	private void handleDecode(BarcodeScanner.MWResult res)
	{
		if(res.locationPoints != null && CameraManager.get().getCurrentResolution() != null && param_OverlayMode == OM_MW)
		{
			MWOverlay.showLocation(res.locationPoints.points, res.imageWidth, res.imageHeight);
		}

		byte[] bytes = null;
		if (res != null && res.bytes != null)
		{
			bytes = res.bytes;
		}

		String s = null;
		// The parser runs only when one is active, the result type is 2, and either the parser is
		// not 1 or the result is GS1. A null parser reply falls through to decoding the raw bytes.
		if (param_activeParser != 0 && BarcodeScanner.MWBgetResultType() == 2 && (param_activeParser != 1 || res.isGS1))
		{
			s = MWParser.MWPgetJSON(param_activeParser, res.encryptedResult.getBytes());
		}
		if (s == null)
		{
			try
			{
				// UTF-8 is always supported in Java, so the byte-per-char fallback below is not
				// reached in practice.
				s = new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				s = "";
				for (byte b : bytes)
				{
					s += (char) b;
				}
				e.printStackTrace();
			}
		}

		// The JSON holds code, type, isGS1, image size, location (four points, or false) and bytes
		// as unsigned ints; a byte of -1 is stored as 255.
		JSONObject j = new JSONObject();
		try
		{
			j.put("code", s);
			// Get the type-name (human-readable) of the code we found
			j.put("type", res.typeName);
			j.put("isGS1", res.isGS1);
			j.put("imageWidth", res.imageWidth);
			j.put("imageHeight", res.imageHeight);

			if(res.locationPoints != null){
				JSONObject jloc = new JSONObject().put("p1", new JSONObject().put("x", res.locationPoints.p1.x).put("y", res.locationPoints.p1.y)).put("p2", new JSONObject().put("x", res.locationPoints.p2.x).put("y", res.locationPoints.p2.y)).put("p3", new JSONObject().put("x", res.locationPoints.p3.x).put("y", res.locationPoints.p3.y)).put("p4", new JSONObject().put("x", res.locationPoints.p4.x).put("y", res.locationPoints.p4.y));
				j.put("location", jloc);
			}else{
				j.put("location", false);
			}

			// Now we will attach the bytes of the code we found. We will convert them to Unsigned, 
			// and place them in an array, and attach that array to the object.
			JSONArray ba = new JSONArray();
			if(bytes!=null)
			{
				for (byte b : bytes)
				{
					ba.put(b & 0xFF);
				}
			}
			j.put("bytes", ba);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// The ToneGenerator is created lazily and kept in a CameraConnector static. A
			// beepPitch outside 0 to 2 plays nothing, and any audio exception is swallowed so the
			// result is still reported.
			if(CameraConnector.toneGenerator == null) CameraConnector.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);
			for (int i = 0;i<CameraConnector.numberOfBeeps;i++) {
				switch (CameraConnector.beepPitch) {
					case 0:
						CameraConnector.toneGenerator.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
						break;
					case 1:
						CameraConnector.toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 90);
						break;
					case 2:
						CameraConnector.toneGenerator.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
						break;

				}
			}
		}catch (Exception e){}


		cameraConnector.foundBarcode(res);
		// Trigger type 5 keeps the scanner open and returns to PREVIEW for the next code; any
		// other type closes it.
		if(CameraConnector.param_triggerType!=5)
			closeScanner();
		else
			state = State.PREVIEW;
	}

	/**
	 * Renders the frame stored by decode, getFrame or scanImage; any rendering exception yields
	 * null.
	 */
	public Bitmap getLastFrame(){
		if(theLastFrame!=null) {
			try {
				return CameraManager.get().renderCroppedGreyscaleBitmap(theLastFrame,theLastFrameWidth,theLastFrameHeight);
			}catch (Exception e){
				return null;
			}
		}
		return  null;
	}

	/**
	 * Called on the Handler's thread for each MSG_DECODE frame. The frame is always stored as the
	 * last frame, but a worker starts only below the thread cap and while not STOPPED. With a cap
	 * of 4 and four workers busy, a fifth frame is stored but not decoded.
	 */
	private static void decode(final byte[] data, final int width, final int height)
	{
		if (param_maxThreads > MAX_THREADS)
		{
			param_maxThreads = MAX_THREADS;
		}

		if(data!=null) {
			theLastFrame = data;
			theLastFrameWidth = width;
			theLastFrameHeight = height;
			theLastFrameOrientation= ((WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		}
		if (activeThreads.get() < param_maxThreads && state != State.STOPPED)
		{
			// Counted here, on the one thread that checks the limit, before the thread starts.
			activeThreads.incrementAndGet();
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					byte[] result = BarcodeScanner.MWBscanGrayscaleImage(data, width, height);

					// A stop during the native scan discards the result, so a closed scanner never
					// reports.
					if(state == State.STOPPED){
						activeThreads.decrementAndGet();
						return;
					}
					BarcodeScanner.MWResult res = null;
					if (result != null)
					{
						if (BarcodeScanner.MWBgetResultType() == 2)
						{
							BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(result);
							if (results.count > 0)
							{
								res = results.getResult(0);
								// With result type 2 the reply is a result list, and only the
								// first entry's bytes are kept; an empty list leaves no result.
								result = res.bytes;
							}
						}
					}
					// res is set only under result type 2 with a non-empty list, so any other
					// result type always posts MSG_DECODE_FAILED.
					if (result != null && res != null)
					{
						// Setting STOPPED here keeps other workers from posting a second success.
						// MWBsetDuplicate registers the decoded bytes with the scanner.
						state = State.STOPPED;
						BarcodeScanner.MWBsetDuplicate(res.bytes, res.bytesLength);
						Message message = Message.obtain(handler, PartialView.MSG_DECODE_SUCCESS, res);
						message.arg1 = res.type;
						message.sendToTarget();

					}
					else
					{
						if (handler != null)
						{
						Message message = Message.obtain(handler, PartialView.MSG_DECODE_FAILED);
						message.sendToTarget();
						}
					}
					activeThreads.decrementAndGet();
				}
			}).start();
		}
	}

	private boolean frameRefObtained=false;
	private int frameCount=0;
	/**
	 * Runs for every Handler message but acts only once per instance, since frameRefObtained is
	 * set and never cleared here. That message's obj is stored as a frame, with arg1 and arg2 as
	 * its size.
	 */
	private void getFrame(Message message, int callBackMode) {
		if(frameRefObtained)return;
		else frameRefObtained=true;
		if (message.obj != null) {
			theLastFrame = (byte[])message.obj;
			theLastFrameWidth= message.arg1;
			theLastFrameHeight=message.arg2;
			theLastFrameOrientation = ((WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		}
	}

	/**
	 * Sets the desired preview size before openDriver. If opening fails it returns silently,
	 * leaving the spinner shown and the scroll view hidden.
	 */
	private void initCamera(SurfaceHolder surfaceHolder)
	{
		try
		{
			if (param_EnableHiRes)
			{
				CameraManager.setDesiredPreviewSize(1280, 720);
			}
			else
			{
				CameraManager.setDesiredPreviewSize(800, 480);
			}

			CameraManager.get().openDriver(surfaceHolder, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			// A maximum zoom of 100% or less means no zoom, so the zoom button is hidden.
			if(CameraManager.get().getMaxZoom()<=100){
				if(zoomButton!=null) zoomButton.setVisibility(View.GONE);
			}else {
				if (param_EnableZoom) if (zoomButton != null) zoomButton.setVisibility(View.VISIBLE);
				updateZoom();
			}
		}
		catch (IOException e)
		{
			return;
		}
		catch (RuntimeException e)
		{
			return;
		}

		// Created only when absent. stopScanner clears it, so each new camera session gets a
		// Handler bound to the current instance's callbacks.
		if (handler == null)
		{
			handler = new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					getFrame(msg, 1);
					switch (msg.what)
					{

						case MSG_DECODE_SUCCESS:
							state = State.STOPPED;
							handleDecode((BarcodeScanner.MWResult) msg.obj);
							break;

						case MSG_DECODE_FAILED:
							break;

						case MSG_DECODE:
							decode((byte[]) msg.obj, msg.arg1, msg.arg2);
							break;

						// Each autofocus completion asks for another one while scanning, making a
						// loop that stops once state is STOPPED.
						case MSG_AUTOFOCUS:
							if (state == State.PREVIEW || state == State.DECODING)
							{
								CameraManager.get().requestAutoFocus(handler, MSG_AUTOFOCUS);
							}
							break;
					}
					return false;
				}
			});
		}

		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		cameraOrientation270 = false;

		Camera.getCameraInfo(CameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, camInfo);
		// The decoder flags differ for a 270-degree sensor.
		if (camInfo.orientation == 270)
		{
			BarcodeScanner.MWBsetFlags(0, 24);

			cameraOrientation270=true;
		}
		else
		{
			BarcodeScanner.MWBsetFlags(0, 16);
		}
		CameraManager.get().startPreview();
		// The state is applied before the first frame and autofocus requests, so a STOPPED start
		// delivers frames that decode ignores.
		state = startingState;

		CameraManager.get().requestPreviewFrame(handler, MSG_DECODE);
		CameraManager.get().requestAutoFocus(handler, MSG_AUTOFOCUS);

		if(scrollView!=null) scrollView.setVisibility(View.VISIBLE);
		pBar.setVisibility(View.GONE);

	}

	/**
	 * Runs on the UI thread. STOPPED is set first so running workers discard their results, and
	 * the pending frame request is sent to a fresh Handler with no callback, so it goes nowhere.
	 * The views are then torn down and nulled, so the next startPartialScanner rebuilds
	 * everything.
	 */
	private void stopScanner()
	{
		sActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				state = State.STOPPED;

				CameraManager.get().requestPreviewFrame(new Handler(), MSG_DECODE);
				if (rlFullScreen != null)
				{
					if (param_OverlayMode == OM_MW) MWOverlay.removeOverlay();
					else if(rlSurfaceContainer!=null) {
						if (param_OverlayMode == OM_IMAGE)
							rlSurfaceContainer.removeView(overlayImage);
					}
					CameraManager.get().stopPreview();
					CameraManager.get().closeDriver();

					if(rlFullScreen.getParent()!=null){
						((ViewGroup)(rlFullScreen.getParent())).removeView(rlFullScreen);
					}

					rlFullScreen = null;
					rlSurfaceContainer = null;
					surfaceView = null;
					scrollView = null;
					overlayImage = null;
					flashButton = null;
					handler = null;
				}
			}
		});
	}

	/**
	 * Only stores the view; it is placed the next time startScannerView builds the scanner, and an
	 * existing view is not changed.
	 */
	public void setSoftTrigger(final RelativeLayout softTrigger){
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				softButton = softTrigger;
			}
		});
	}

}

/*
 * Runs the front-camera mirror screen and owns the camera. onCreate builds the window and wires
 * the buttons, seek bar and preview area to the listener classes, which read and change this
 * activity's package-private fields and its static exposure fields. Each onStart checks the camera
 * permission; once it is granted, startCamera builds a new CameraPreview, loads saved settings,
 * opens the front camera and sets orientation and exposure. onStop detaches and releases the
 * camera and saves the settings. Back may resume a frozen preview or offer a rating dialog before
 * the screen closes.
 */
package co.as.mirror.instalandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
	FrameLayout previewContainer;
	boolean fadeActive;
	ImageButton freezeButton;
	ImageButton lightButton;
	/**
	 * Display rotation in degrees; 720 marks that none is saved yet, and updateDisplayOrientation
	 * then replaces it with a computed value.
	 */
	private int degrees;
	private int exposure;
	private int previewSizeIndex;
	private int zoom;
	int screenWidth;
	int screenHeight;
	/**
	 * Static, so the listeners reach the exposure controls and range through the class.
	 */
	public static TextView exposureNotSupportedText;
	public static SeekBar exposureBar;
	int displayRotation;
	DisplayMetrics displayMetrics;
	protected boolean buttonsDimmed;
	public static int minExposure;
	public static int maxExposure;
	int lastOrientation;
	protected boolean fullscreen;
	Camera camera;
	private int cameraId;
	CameraPreview preview;
	private SharedPreferences.Editor prefsEditor;
	private int lastVersionUsed;
	String storeName = "google";
	String fivestarAnswer = "N";
	AlertDialog.Builder rateDialog=null;
	private boolean cameraFailed=false;
	/**
	 * False while the preview is frozen; both Back and the freeze button read it.
	 */
	boolean previewRunning=false;
	private AdView adView;
	private String adProvider = "";
	final int sdkVersion = Build.VERSION.SDK_INT;
	final String manufacturer = Build.MANUFACTURER; 
	private PermissionDialog permissionDialog = null;
	/**
	 * Set by startCamera; onStop releases the camera and saves settings only when it is true.
	 */
	boolean cameraStarted = false;

	
    /**
     * Needs an open camera. The container is pinned to its current pixel size and the camera gets
     * the new size. layoutDirty plus forceLayout then make CameraPreview place its surface again
     * even though its bounds stay the same.
     */
    final void applyPreviewSize(Camera.Size size) {
        FrameLayout container = findViewById(R.id.preview);
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(size.width, size.height);
        container.setLayoutParams(new FrameLayout.LayoutParams(container.getWidth(), container.getHeight()));
        camera.setParameters(params);
        preview.layoutDirty = true;
        preview.previewSize = size;
        preview.forceLayout();
    }
    
	// Returns the id of the last front-facing camera, or -1 if there is none.
	private int findFrontCamera() {
		int cameraId = -1;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    int numberOfCameras = Camera.getNumberOfCameras();
	    // Counts i down from the camera count to 1 and reads index i-1; with no cameras the loop
	    // does not run.
	    for (int i = numberOfCameras; i > 0; i--) {
	         Camera.getCameraInfo(i-1, cameraInfo);
	         if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        	 cameraId=i-1;
	             break;
	         }
	     }
	    return cameraId;
	}
	
	private void loadPreferences() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		degrees = pref.getInt("grados", 720);
		exposure = pref.getInt("exposure", Integer.MAX_VALUE);
		zoom = pref.getInt("zoom", 0);
		lastVersionUsed = pref.getInt("lastVersionUsed",
				0);
		previewSizeIndex =  pref.getInt("indexPreviewSize", -1);
		fivestarAnswer = pref.getString("fivestar_yn","N");
        // startCamera creates the preview before calling this, so the saved fillScreen value
        // reaches it.
        if (preview!=null) {
    		preview.fillScreen = pref.getBoolean("fillScreen", true);
        }
	}

	/**
	 * Clears fadeActive, so later taps and Back take their normal paths.
	 */
	final void startFadeAnimation() {
		final int fadeDelay = 800;
		final int fadeStartOffset = 100;
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(fadeDelay);
		fadeOutAnimation.setStartOffset(fadeStartOffset);
		fadeOutAnimation.setFillAfter(true);
		fadeActive = false;}

	private void updateDisplayOrientation() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int displayOrientationDegrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			displayOrientationDegrees = 90;
			break;
		case Surface.ROTATION_180:
			displayOrientationDegrees = 180;
			break;
		case Surface.ROTATION_270:
			displayOrientationDegrees = 270;
			break;
		case Surface.ROTATION_0:
		default:
			displayOrientationDegrees = 0;
			break;
		}
		int deviceOrientationDegrees = 0;
		// Front example: sensor 270 at rotation 0 gives (270+0)%360 = 270, then (360-270)%360 =
		// 90; the front image is mirrored, so it is counted the other way. Back example: sensor 90
		// at rotation 90 gives (90-90+360)%360 = 0.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			deviceOrientationDegrees = (cameraInfo.orientation + displayOrientationDegrees) % 360;
			deviceOrientationDegrees = (360 - deviceOrientationDegrees) % 360;
		} else {
			deviceOrientationDegrees = (cameraInfo.orientation - displayOrientationDegrees + 360) % 360;
		}

		// 720 means no orientation has been saved yet
		if (degrees == 720) {
			camera.setDisplayOrientation(deviceOrientationDegrees);
			// Storing the computed value lets savePreferences keep it, so a saved value takes
			// priority over the current rotation on later starts.
			degrees = deviceOrientationDegrees;
		} else
			camera.setDisplayOrientation(degrees);

		preview.displayOrientation = degrees;
	}

	private void savePreferences() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefsEditor = pref.edit();
		prefsEditor.putInt("grados", degrees);
		prefsEditor.putInt("exposure", exposure);
		prefsEditor.putInt("zoom", zoom);
		prefsEditor.putInt("indexPreviewSize", previewSizeIndex);
		prefsEditor.putInt("lastVersionUsed", 5);
        if (preview!=null) {
    		prefsEditor.putBoolean("fillScreen", preview.fillScreen);
        }
		prefsEditor.commit();
	}

	private void setupExposure() {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			maxExposure = parameters.getMaxExposureCompensation();
			minExposure = parameters.getMinExposureCompensation();
			// diff is the width of the range. With min -12 and max 12 it is 24: the bar spans 0 to
			// 24, and progress 12 (|min|) gives compensation 0, which matches
			// ExposureSeekListener's mapping.
			int diff = maxExposure + Math.abs(minExposure);
			// A range of zero hides the bar and shows the not-supported text; FadeToggleListener
			// then fades the text instead.
			if (diff == 0) {
				exposureBar.setVisibility(View.GONE);
				exposureNotSupportedText.setVisibility(View.VISIBLE);
			} else {
				exposure = Math.abs(minExposure);
				exposureBar.setMax(diff);
				exposureBar.setProgress(exposure);
				parameters.setExposureCompensation(exposure + minExposure);
			}
			parameters.setZoom(zoom);
		}
	}



	public void startCamera() {
		cameraStarted=true;
		preview = new CameraPreview(this);
		preview.setKeepScreenOn(true);
		preview.sizeLabel = findViewById(R.id.size_label);
		previewContainer = findViewById(R.id.preview);
		previewContainer.removeAllViews();
		previewContainer.addView(preview);
		loadPreferences();
		try {
			// -1 when there is no front camera, and then none is opened. Any exception from open
			// sets cameraFailed. In both cases camera stays null.
			cameraId = findFrontCamera();
			if (cameraId != -1) camera  = Camera.open(cameraId);
		} catch (Exception e) {
			cameraFailed=true;
		}
		lastOrientation = displayRotation;
		// Without an open camera the preview gets no sizes, so no size is chosen and the surface
		// callbacks start nothing.
		if (camera != null) updateDisplayOrientation();
		preview.setCamera(camera);
		// Assigned after setCamera: requestLayout only schedules a pass, so onMeasure still reads
		// this index.
		preview.preferredSizeIndex = previewSizeIndex;
		setupExposure();
		previewRunning=true;
	}
	
	public void showRateDialog() {
		// The builder is created in onCreate; each of its two buttons ends by finishing the
		// activity.
		rateDialog.setTitle("Rate");
		rateDialog.setMessage(R.string.rate);
		rateDialog.setIcon(R.drawable.notice);
		rateDialog.setPositiveButton(R.string.yes,new RateYesListener(this));
		rateDialog.setNegativeButton(R.string.later,new RateLaterListener(this));
		rateDialog.show();
	}


	public void rateApp() {
		// Saving "Y" stops Back from offering the dialog again; the activity finishes whether or
		// not a store page opens.
		prefsEditor.putString("fivestar_yn", "Y");
		prefsEditor.commit();
		if (storeName.equals("google")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=co.as.mirror.instalandroid"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} 
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL; 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setAttributes(lp);
		setContentView(R.layout.activity_main);
		freezeButton = findViewById(R.id.froze_button);
		lightButton = findViewById(R.id.light_button);
		exposureNotSupportedText = findViewById(R.id.exposure_not_supported);
		displayMetrics = this.getResources().getDisplayMetrics();
	    screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
	    rateDialog = new AlertDialog.Builder(this);
	    prefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
    	adProvider = "admob";
    	adView = this.findViewById(R.id.ADMobAD);
    	AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);
		freezeButton.setOnClickListener(new PreviewToggleListener(this));
		exposureBar = findViewById(R.id.exposure_bar);
		// The range stays 0 until setupExposure reads the camera's limits.
		exposureBar.setMax(0);
		exposureBar.setProgress(exposure);
		exposureBar.setOnSeekBarChangeListener(new ExposureSeekListener(this));
		findViewById(R.id.fill_button).setOnClickListener(new FillScreenToggleListener(this));
		lightButton.setOnClickListener(new PreviewLayoutToggleListener(this));
		findViewById(R.id.preview).setOnClickListener(new FadeToggleListener(this));
	}

	@Override
	protected void onDestroy() {   	 
		Log.i("mirror","onDestroy");
    	if (adView!=null) adView.destroy();		
    	super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean res = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled in order: offer the dialog when no answer is recorded, consume the
			// key while fadeActive, resume a frozen preview, then consume while the dialog is
			// offered. Only after all of these does the default Back run. A frozen preview with no
			// rating yet both shows the dialog and resumes.
			boolean rateOffered = fivestarAnswer.equals("N") && storeName.equals("google");
			if (rateOffered) {  
				showRateDialog();
		    }
			if (fadeActive) {
				startFadeAnimation();
				return res;
			}
			if (cameraStarted && !cameraFailed && !previewRunning) {
				camera.startPreview();
				freezeButton.setImageResource(R.drawable.freeze);
	        	previewRunning=true;
			    return res;
			}
			// The rate dialog's answers close the app, so Back waits for one.
			if (rateOffered) return res;
		}
		res = super.onKeyDown(keyCode, event);
        return res;
    }
    
	@Override
	protected void onPause() {   	 
		Log.i("mirror","onPause");
    	if (adView!=null) adView.pause();		
    	super.onPause();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)		
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the request made in checkCameraPermission.
			case 1: {
				for (int i = 0, len = permissions.length; i < len; i++) {
					String permission = permissions[i];
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
						if ( Manifest.permission.CAMERA.equals(permission) ) {
							startCamera();
						}
					}
					else if (grantResults[i] == PackageManager.PERMISSION_DENIED){
						// The rationale flag is false after the user chose not to be asked again,
						// and the dialog then points to settings; otherwise a short notice shows
						// and the activity closes.
						boolean showRationale = shouldShowRequestPermissionRationale( permission );
	                    if (!showRationale) {
	                    	showPermissionDialog();
	                    } else {
							Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
							MainActivity.this.finish();
	                    }
	                }
				} break;	
			}
		default:
			break;
		}
	}
	    
	@Override
	protected void onResume() {  
		Log.i("mirror","onResume");
    	if (adView!=null) adView.resume();
		super.onResume();
	}

	@Override
	protected void onStart() {
		Log.i("mirror","onStart");
		// Runs on every start. Each grant therefore creates a new preview in place of the last one
		// and opens the camera again.
		checkCameraPermission();
		super.onStart();
	}

	@TargetApi(Build.VERSION_CODES.M)		
	private void checkCameraPermission() {
		// Below API level M the permission is granted at install, so the camera starts directly.
		if (sdkVersion >= Build.VERSION_CODES.M) {
	        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	            requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
	        } else startCamera();
		} else {
			startCamera();
		}
	}

	@Override
	protected void onStop() {
		Log.i("mirror","onStop");
		// The camera is detached from the preview before release, so its surface callbacks no
		// longer touch it; it is nulled so that the listeners using it skip it.
		if (cameraStarted) {
			preview.setCamera(null);
			if (camera != null) camera.release();
			camera = null;
			savePreferences();
		}
		super.onStop();
	}
	
	private void showPermissionDialog() {
		permissionDialog = new PermissionDialog(this, screenWidth, screenHeight);
		permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		permissionDialog.setCanceledOnTouchOutside(true);
		permissionDialog.show();
	}
	
}

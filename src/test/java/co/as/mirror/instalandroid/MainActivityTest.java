/*
 * Drives MainActivity under Robolectric against shadow cameras and checks camera choice,
 * permission handling, the on-screen controls, the rating prompt on back and the settings saved
 * between runs. The @Before method registers two cameras for every test, and start builds the
 * activity, optionally granting the camera permission first, and keeps the controller so a test
 * can later pause, stop or restart the same activity. Clicks and back presses idle the main looper
 * afterwards, so dialogs and other posted work are in place before the assertions run. Saved state
 * is read from the default SharedPreferences under keys such as fivestar_yn, grados, fillScreen,
 * indexPreviewSize, exposure and zoom.
 */
package co.as.mirror.instalandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by start and by the banner test, so later lifecycle steps act on the same activity; a
	 * second start call replaces it with the newest activity.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Runs before each test, so every test sees both cameras unless it clears them itself, as the
	 * no-front-camera test does.
	 */
	@Before
	public void cameras() {
		// A back camera at id 0 and the front one at id 1: findFrontCamera must pick id 1.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Both cameras report a sensor orientation of 270; the stop test depends on this when it
		// expects a saved rotation of 90.
		info.orientation = 270;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * setup() carries the activity through create, start and resume and makes it visible, so
	 * layout has run by the time a test reads sizes; with granted false the activity starts
	 * without camera access and asks for it.
	 */
	private MainActivity start(boolean granted) {
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idling after the click runs whatever the click posted, so relayouts, dialogs and started
	 * animations are visible to the next assertion.
	 */
	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends both halves of a press, down then up, as a real key would, then idles so a dialog or
	 * finish has taken effect.
	 */
	private static void pressBack(MainActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls the callback directly with request code 1, the code the activity was seen to request
	 * with; the single result lines up with the single permission.
	 */
	private static void answerCameraRequest(MainActivity activity, int result) {
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { result });
	}

	/**
	 * Gives the position inside the parent, which is what the fill and fit layout assertions
	 * compare.
	 */
	private static Rect bounds(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	@Test
	public void startOpensTheFrontCameraIntoAPreview() {
		MainActivity activity = start(true);

		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		FrameLayout container = activity.findViewById(R.id.preview);
		assertSame(activity.preview, container.getChildAt(0));
		// The camera offers 320x240 and 640x480; turned, the first fits the 320-wide view.
		assertEquals(320, activity.preview.previewSize.width);
		assertEquals(240, activity.preview.previewSize.height);
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, window.screenBrightness, 0f);
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// The device's surface comes up: the camera draws into it at the chosen size.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.preview.surfaceView).getFakeSurfaceHolder();
		// The surface callbacks are invoked in the order a device would use: created, then
		// changed, then destroyed.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Format 0 and a 240-wide, 320-high surface, which is the chosen 320x240 size turned
		// upright.
		holder.emitSurfaceChanged(0, 240, 320);
		ShadowCamera camera = shadowOf(activity.camera);
		assertSame(holder, camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());
		assertEquals(320, activity.camera.getParameters().getPreviewSize().width);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Destroying the surface must stop the preview, so the camera does not keep drawing into a
		// surface that is gone.
		assertFalse(camera.isPreviewing());
	}

	@Test
	public void withoutAFrontCameraTheAppStartsAndStopsWithNoCamera() {
		// Clearing drops both cameras from the @Before method and leaves only a back camera, so
		// the activity finds no front camera and keeps camera null.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		MainActivity activity = start(true);
		assertNull(activity.camera);
		// The fill toggle and a pause then stop must still run with no camera; the test passes as
		// long as none of them throws.
		click(activity, R.id.fill_button);
		controller.pause().stop();
	}

	@Test
	public void cameraPermissionIsRequestedAndAGrantStartsTheCamera() {
		MainActivity activity = start(false);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertFalse(activity.cameraStarted);

		// Granting before answering keeps the permission check and the result array in agreement.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		answerCameraRequest(activity, PackageManager.PERMISSION_GRANTED);
		assertTrue(activity.cameraStarted);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void aDenialThatMayBeExplainedToastsAndFinishes() {
		MainActivity activity = start(false);
		// With a rationale allowed, the denial is one the user could still be asked about again,
		// so the activity only toasts and finishes and shows no settings dialog.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		answerCameraRequest(activity, PackageManager.PERMISSION_DENIED);
		assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * With no rationale set, the denial is treated as permanent and answered with a
	 * PermissionDialog; the cast fails if the latest dialog is of another kind.
	 */
	private PermissionDialog denyForGood(MainActivity activity) {
		answerCameraRequest(activity, PackageManager.PERMISSION_DENIED);
		PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void permissionDialogOpensThisAppsSettings() {
		MainActivity activity = start(false);
		PermissionDialog dialog = denyForGood(activity);
		dialog.findViewById(R.id.txt_permission_yes).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is opened for this package through its package: URI, and the dialog
		// closes while the activity stays open.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals("package:co.as.mirror.instalandroid", intent.getData().toString());
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void permissionDialogDenyClosesTheApp() {
		MainActivity activity = start(false);
		PermissionDialog dialog = denyForGood(activity);
		dialog.findViewById(R.id.txt_permission_deny).performClick();

		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutTheGrantTheControlsAndTheRatingStillAnswer() {
		MainActivity activity = start(false);
		// Cancelling the dialog leaves the activity with no camera; the clicks and the back press
		// then check that the light, fill and rating paths still run.
		denyForGood(activity).cancel();
		click(activity, R.id.light_button);
		click(activity, R.id.fill_button);
		pressBack(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the positive rating button stores Y; N is the default, read as not yet rated.
		assertEquals("Y", prefs().getString("fivestar_yn", "N"));
	}

	@Test
	public void freezeButtonAndBackToggleThePreview() {
		MainActivity activity = start(true);
		ImageButton freeze = activity.findViewById(R.id.froze_button);

		// Each click flips previewRunning and switches the button image between freeze_act while
		// frozen and freeze while live.
		click(activity, R.id.froze_button);
		assertFalse(activity.previewRunning);
		assertFalse(shadowOf(activity.camera).isPreviewing());
		assertEquals(R.drawable.freeze_act, shadowOf(freeze.getDrawable()).getCreatedFromResId());

		click(activity, R.id.froze_button);
		assertTrue(activity.previewRunning);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(R.drawable.freeze, shadowOf(freeze.getDrawable()).getCreatedFromResId());

		// The third click leaves the preview frozen, so the back press after it is expected to
		// unfreeze rather than show the rating prompt or finish.
		click(activity, R.id.froze_button);
		pressBack(activity);
		assertTrue(activity.previewRunning);
		assertTrue(shadowOf(activity.camera).isPreviewing());
		assertEquals(R.drawable.freeze, shadowOf(freeze.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exposureBarSpansTheCameraRangeAndSetsTheCompensation() {
		MainActivity activity = start(true);
		SeekBar bar = activity.findViewById(R.id.exposure_bar);
		// Robolectric's camera offers -6..6.
		assertEquals(12, bar.getMax());
		// Progress is offset by the minimum, compensation = progress - 6 here, so progress 6 gives
		// 0 and progress 9 gives 3.
		assertEquals(6, bar.getProgress());
		assertEquals(0, activity.camera.getParameters().getExposureCompensation());

		bar.setProgress(9);
		assertEquals(3, activity.camera.getParameters().getExposureCompensation());

		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Out-of-range progress sent straight to the listener is clamped to the camera's limits:
		// 20 - 6 = 14 becomes 6, and -3 - 6 = -9 becomes -6.
		listener.onProgressChanged(bar, 20, true);
		assertEquals(6, activity.camera.getParameters().getExposureCompensation());
		listener.onProgressChanged(bar, -3, true);
		assertEquals(-6, activity.camera.getParameters().getExposureCompensation());
	}

	@Test
	public void aCameraWithoutExposureRangeHidesTheBar() {
		// Edits camera 1 before the activity opens it; the test relies on the shadow keeping these
		// values for the next open of the same id, and releasing lets the activity open it again.
		Camera camera = Camera.open(1);
		camera.getParameters().set("min-exposure-compensation", 0);
		camera.getParameters().set("max-exposure-compensation", 0);
		camera.release();

		MainActivity activity = start(true);
		assertEquals(View.GONE, activity.findViewById(R.id.exposure_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.exposure_not_supported).getVisibility());
	}

	@Test
	public void lightButtonShrinksThePreviewOnWhiteAndRestoresIt() {
		MainActivity activity = start(true);
		int width = activity.preview.getWidth();
		int height = activity.preview.getHeight();

		click(activity, R.id.light_button);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.preview.getLayoutParams();
		// Light mode shrinks the preview to three quarters each way, truncated to int, so a
		// 320-wide preview becomes 240.
		assertEquals((int) (width * .75), activity.preview.getWidth());
		assertEquals((int) (height * .75), activity.preview.getHeight());
		assertEquals(params.leftMargin, params.rightMargin);
		assertEquals(params.topMargin, params.bottomMargin);
		// Equal margins on both sides plus the width add back to the full width within one pixel,
		// since halving the leftover space can lose a pixel to rounding.
		assertEquals(width, params.leftMargin * 2 + params.width, 1);
		assertEquals(Color.WHITE, ((ColorDrawable) activity.previewContainer.getBackground()).getColor());

		click(activity, R.id.light_button);
		assertEquals(width, activity.preview.getWidth());
		assertEquals(height, activity.preview.getHeight());
		assertEquals(Color.BLACK, ((ColorDrawable) activity.previewContainer.getBackground()).getColor());
	}

	@Test
	public void fillButtonSwitchesBetweenFitAndFill() {
		MainActivity activity = start(true);
		View surface = activity.preview.surfaceView;
		// The 320x470 container fills with the 240x320 surface scaled to 352x470.
		assertTrue(activity.preview.fillScreen);
		// Filling scales 240x320 by 470 / 320 to about 352x470, and the excess 352 - 320 = 32 is
		// split as 16 past each side.
		assertEquals(new Rect(-16, 0, 336, 470), bounds(surface));

		click(activity, R.id.fill_button);
		assertFalse(activity.preview.fillScreen);
		// Fit keeps 240x320 and centres it.
		assertEquals(new Rect(40, 75, 280, 395), bounds(surface));

		click(activity, R.id.fill_button);
		assertTrue(activity.preview.fillScreen);
		assertEquals(new Rect(-16, 0, 336, 470), bounds(surface));
	}

	/**
	 * Evaluates the view's animation at 10 seconds from a start of 0, assumed past its end; an
	 * animation's alpha applies through its transformation, not through the view's getAlpha, so
	 * the transformation is read instead.
	 */
	private static float alphaAtEnd(View view) {
		Animation animation = view.getAnimation();
		Transformation transformation = new Transformation();
		animation.setStartTime(0);
		animation.getTransformation(10_000, transformation);
		return transformation.getAlpha();
	}

	@Test
	public void tapOnTheMirrorDimsTheControlsAndASecondRestoresThem() {
		MainActivity activity = start(true);
		View[] controls = { activity.freezeButton, activity.lightButton, activity.findViewById(R.id.exposure_bar) };

		// R.id.preview is the container, so the tap lands on it rather than on the preview child;
		// the first tap animates the controls down to an alpha of 0.15.
		click(activity, R.id.preview);
		assertTrue(activity.buttonsDimmed);
		for (View control : controls) {
			assertEquals(0.15f, alphaAtEnd(control), 0.001f);
		}

		click(activity, R.id.preview);
		assertFalse(activity.buttonsDimmed);
		for (View control : controls) {
			assertEquals(1f, alphaAtEnd(control), 0.001f);
		}
	}

	@Test
	public void sizeLabelShowsThePreviewSize() {
		MainActivity activity = start(true);
		TextView label = activity.findViewById(R.id.size_label);
		// The label shows width x height of the chosen preview size.
		assertEquals("320x240", label.getText().toString());
		// Laid out with room for the text, not at the width of an empty label.
		assertTrue(label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight()
				>= label.getPaint().measureText("320x240"));
	}

	@Test
	public void backOffersTheRatingAndYesOpensTheStore() {
		MainActivity activity = start(true);
		pressBack(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate", shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.rate), shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Y", prefs().getString("fivestar_yn", "N"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store opens through a market: URI carrying this package as its id, and the activity
		// then finishes.
		assertEquals("market://details?id=co.as.mirror.instalandroid", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateLaterFinishesAndARatedAppIsNotAskedAgain() {
		MainActivity activity = start(true);
		pressBack(activity);
		// The negative button finishes without opening anything and leaves fivestar_yn at its
		// default.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("N", prefs().getString("fivestar_yn", "N"));

		// Resetting clears the latest dialog, so the null check below can only pass if the rated
		// app skips the prompt.
		ShadowAlertDialog.reset();
		prefs().edit().putString("fivestar_yn", "Y").commit();
		MainActivity rated = start(true);
		pressBack(rated);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void stopReleasesTheCameraAndSavesTheSettingsForTheNextStart() {
		MainActivity activity = start(true);
		Camera camera = activity.camera;
		// Pausing then stopping releases the camera, clears the activity's reference to it and
		// writes the current settings to preferences.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.camera);
		// First run: the front camera at 270 on an upright display gives (360 - 270) % 360 = 90.
		assertEquals(90, prefs().getInt("grados", 720));
		assertTrue(prefs().getBoolean("fillScreen", false));
		// The size index stays -1, the value under which the size is picked by measuring; exposure
		// progress 6 is compensation 0.
		assertEquals(-1, prefs().getInt("indexPreviewSize", 0));
		assertEquals(6, prefs().getInt("exposure", 0));
		assertEquals(0, prefs().getInt("zoom", -1));

		// The next start reads what is saved; a size index picks from the camera's list (320x240,
		// 640x480).
		prefs().edit().putInt("grados", 180).putBoolean("fillScreen", false).putInt("indexPreviewSize", 1).commit();
		// Restarting the same activity must reuse its one preview view, leaving exactly one child
		// in the container, and apply the saved rotation to both the camera and the preview.
		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.preview, activity.previewContainer.getChildAt(0));
		assertEquals(1, activity.previewContainer.getChildCount());
		assertFalse(activity.preview.fillScreen);
		// Index 1 picks 640x480 from the list, overriding the 320x240 that measuring chose on the
		// first start.
		assertEquals(640, activity.preview.previewSize.width);
		assertEquals(180, shadowOf(activity.camera).getDisplayOrientation());
		assertEquals(180, activity.preview.displayOrientation);
	}

	@Test
	public void adBannerLoadsAndFollowsTheLifecycle() {
		// Only create is run here, so the first check sees the text left by loadAd before any
		// resume; each later lifecycle step is then checked against the banner's latest call.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		AdView banner = controller.get().findViewById(R.id.ADMobAD);
		assertEquals("Ad banner (stand-in): loaded", banner.getText());
		controller.start().resume();
		assertEquals("Ad banner (stand-in): resumed", banner.getText());
		controller.pause();
		assertEquals("Ad banner (stand-in): paused", banner.getText());
		controller.stop().destroy();
		assertEquals("Ad banner (stand-in): destroyed", banner.getText());
	}
}

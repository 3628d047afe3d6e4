package co.as.mirror.instalandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the mirror in its host, Robolectric, with one front camera from Robolectric's camera
 * shadow, draws the window into target/mirror.png and prints its path and the preview size.
 * Run with: mvn -B test -Dtest=StartMirror
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMirror {

	/**
	 * The only camera is id 0 and faces front, so it is the one opened.
	 */
	@Test
	public void start() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		View window = activity.getWindow().getDecorView();
		// The size comes from setup's layout; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the native graphics mode set on the class gives real pixels here.
		window.draw(new Canvas(bitmap));
		File png = new File("target/mirror.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window drawn to " + png);
		System.out.println("Preview size " + activity.preview.previewSize.width + "x"
				+ activity.preview.previewSize.height);
	}
}

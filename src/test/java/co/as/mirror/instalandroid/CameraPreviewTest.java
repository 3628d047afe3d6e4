package co.as.mirror.instalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.hardware.Camera;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	private final Camera camera = Camera.open(0);
	private final CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication());

	private Camera.Size measureWith(Camera.Size... sizes) {
		preview.supportedSizes = sizes.length == 0 ? null : Arrays.asList((Object[]) sizes);
		preview.preferredSizeIndex = -1;
		preview.previewSize = null;
		preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		return preview.previewSize;
	}

	@Test
	public void sizeChoicePrefersTheAspectRatioThenTheClosestHeight() {
		Camera.Size landscape = camera.new Size(640, 480);
		Camera.Size bigPortrait = camera.new Size(720, 960);
		Camera.Size smallPortrait = camera.new Size(300, 400);
		// 480x640 asks for 0.75: of the two sizes within tolerance, the height nearer 640 wins,
		// though the landscape one is nearer still.
		assertSame(smallPortrait, measureWith(landscape, bigPortrait, smallPortrait));
		// None within tolerance: the height nearest 640.
		Camera.Size small = camera.new Size(320, 240);
		assertSame(landscape, measureWith(small, landscape));
		assertNull(measureWith());
	}

	@Test
	public void fillOnAWideContainerScalesTheSurfaceToItsWidth() {
		preview.previewSize = camera.new Size(640, 480);
		preview.fillScreen = true;
		// The 480x640 surface on a 600x400 container: full width, 800 high, centred.
		preview.layout(0, 0, 600, 400);
		View surface = preview.surfaceView;
		assertEquals(0, surface.getLeft());
		assertEquals(-200, surface.getTop());
		assertEquals(600, surface.getRight());
		assertEquals(600, surface.getBottom());

		// Without a preview size the surface takes the container.
		preview.previewSize = null;
		preview.layout(0, 0, 300, 200);
		assertEquals(300, surface.getWidth());
		assertEquals(200, surface.getHeight());
	}
}

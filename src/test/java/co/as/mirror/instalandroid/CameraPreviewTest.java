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
	/**
	 * Only serves to build Camera.Size values, since Size is an inner class and needs a Camera.
	 */
	private final Camera camera = Camera.open(0);
	private final CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication());

	/**
	 * Clears the saved size and index so each measure picks again; no arguments gives a null list,
	 * not an empty one.
	 */
	private Camera.Size measureWith(Camera.Size... sizes) {
		preview.supportedSizes = sizes.length == 0 ? null : Arrays.asList(sizes);
		preview.preferredSizeIndex = -1;
		preview.previewSize = null;
		// The view is 480 wide and 640 high, both exact, so its portrait shape sets the wanted
		// ratio.
		preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		return preview.previewSize;
	}

	@Test
	public void sizeChoicePrefersTheAspectRatioThenTheClosestHeight() {
		Camera.Size wide = camera.new Size(1280, 720);
		Camera.Size large = camera.new Size(800, 600);
		Camera.Size fit = camera.new Size(640, 480);
		// The 480x640 view shows the sizes turned, so 4:3 ones match: of those, the one whose
		// short side is nearer 480 wins, though the wide one's is nearer 640.
		assertSame(fit, measureWith(wide, large, fit));
		// None within tolerance: the short side nearest 480.
		Camera.Size wideSmall = camera.new Size(854, 480);
		assertSame(wideSmall, measureWith(wide, wideSmall));
		// A null list leaves no size chosen.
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
		// (400 - 800) / 2 = -200: the surface overflows the container equally above and below.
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

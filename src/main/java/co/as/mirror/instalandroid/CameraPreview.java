/*
 * Hosts one SurfaceView that shows the camera preview, and sizes and places it inside this view
 * group. setCamera stores the camera and its supported preview sizes and asks for a layout pass.
 * onMeasure then picks a preview size once, either from a stored index or by closest match.
 * onLayout positions the surface from that size, either centred at its own size or scaled to fill.
 * The surface callbacks attach the camera to the holder, apply the chosen size and start or stop
 * the preview, so a size must be chosen before the surface changes.
 */
package co.as.mirror.instalandroid;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	List<Camera.Size> supportedSizes;
	Camera camera;
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;
	private final String logTag = "Preview";
	/**
	 * -1 asks onMeasure to pick a size itself; any other value indexes supportedSizes directly.
	 */
	int preferredSizeIndex;
	Camera.Size previewSize;
	public TextView sizeLabel;
	/**
	 * Set by applyPreviewSize so onLayout places the surface again even when its own bounds have
	 * not changed; cleared after each such layout.
	 */
	boolean layoutDirty;
	boolean fillScreen = false;
	public int displayOrientation = 90;

	CameraPreview(Context context) {
		super(context);
		surfaceView = new SurfaceView(context);
		addView(surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * First looks only at sizes whose ratio is within 0.1 of w/h and keeps the one whose height is
	 * closest to h; if none fits, it takes the closest height at any ratio. Ties keep the earlier
	 * size because the comparison is strict. Example with w=1920 and h=1080: 1280x720 is off by
	 * 360 and loses to 1920x1080, which is off by 0. An empty list also returns null, since
	 * neither loop runs.
	 */
	private Camera.Size chooseOptimalSize(final List<Camera.Size> sizes, final int w, final int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE
					&& Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * A null camera is only stored, and the old sizes stay. requestLayout only schedules a pass,
	 * so onMeasure sees values that are set right after this call.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (this.camera != null) {
			Camera.Parameters parameters = this.camera.getParameters();
			supportedSizes = parameters.getSupportedPreviewSizes();
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if ((changed || layoutDirty) && (getChildCount() > 0)) {
			final View view = getChildAt(0);
			final int width = right - left;
			final int height = bottom - top;
			int previewSurfaceWidth;
			int previewSurfaceHeight;

			if (previewSize != null) {
				previewSurfaceWidth = previewSize.height;
				previewSurfaceHeight = previewSize.width;
                if (sizeLabel!=null) sizeLabel.setText(previewSize.width + "x" + previewSize.height);
			} else {
				previewSurfaceWidth = width;
				previewSurfaceHeight = height;
			}

			// Without fill, the surface keeps the preview size and is centred; the spare space can
			// be negative, and the surface then reaches equally past both edges. With fill, it is
			// scaled to cover the view by matching either its height or its width.
			if (fillScreen == false) {
				int spareWidth = width - previewSurfaceWidth;
				int spareHeight = height - previewSurfaceHeight;
				view.layout(spareWidth / 2, spareHeight / 2,
						spareWidth / 2 + previewSurfaceWidth,
						spareHeight / 2 + previewSurfaceHeight);
			}
			// Center the child SurfaceView within the parent.
			else if (width * previewSurfaceHeight < height * previewSurfaceWidth) {
				// Example: view 1080x1920, surface 480x640; 1080*640 < 1920*480, so the width
				// becomes 480*1920/640 = 1440 and the surface spans -180 to 1260.
				int scaledChildWidth = previewSurfaceWidth * height
						/ previewSurfaceHeight;
				view.layout((width - scaledChildWidth) / 2, 0,
						(width + scaledChildWidth) / 2, height);
			} else {
				int scaledChildHeight = previewSurfaceHeight * width
						/ previewSurfaceWidth;
				view.layout(0,
						(height - scaledChildHeight) / 2,
						width,
						(height + scaledChildHeight) / 2);
			}
			layoutDirty = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Runs only while previewSize is unset, so later measure passes keep the first choice.
		if (supportedSizes != null && previewSize == null) {
			if (preferredSizeIndex != -1) {
				previewSize = supportedSizes
						.get(preferredSizeIndex);
			} else
				// Camera sizes are landscape and the surface is laid out turned, so the sides swap.
				previewSize = chooseOptimalSize(supportedSizes, height, width);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			requestLayout();
			parameters
					.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
			camera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				// An IOException is only logged, and the preview then has no surface to draw on.
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException exception) {
			Log.e(logTag, "IOException caused by setPreviewDisplay()",
					exception);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
		}
	}
}

/*
 * Toggles the preview between the full display size on a black background and a copy shrunk to 75%
 * and centred on a white background.
 */
package co.as.mirror.instalandroid;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

class PreviewLayoutToggleListener implements View.OnClickListener {
			final MainActivity activity;

			PreviewLayoutToggleListener(MainActivity act) {
				this.activity = act;
			}

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// There is no preview until the camera permission is granted.
				if (activity.preview == null) return;
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int h = dm.heightPixels;
				int w = dm.widthPixels;
				FrameLayout.LayoutParams params;
				// fullscreen is true while the preview is shrunk, so this click restores the full
				// display size; it starts false, so the first click shrinks.
				if (activity.fullscreen) {
					params = new FrameLayout.LayoutParams(w, h);
					params.setMargins(0, 0, 0, 0);
					activity.previewContainer.setBackgroundColor(Color.BLACK);
				} else {
					activity.previewContainer.setBackgroundColor(Color.WHITE);
					// Scales from the preview's current size: with a 1080x1920 display and preview
					// the result is 810x1440, with margins of 135 at the sides and 240 at top and
					// bottom.
					int left = (int) ((w - (activity.preview.getWidth() * .75)) / 2);
					int top = (int) ((h - (activity.preview.getHeight() * .75)) / 2);
					params = new FrameLayout.LayoutParams(
							(int) (activity.preview.getWidth() * .75),
							(int) (activity.preview.getHeight() * .75));
					params.setMargins(left, top, left, top);
				}
				activity.preview.setLayoutParams(params);
				activity.fullscreen = !activity.fullscreen;
			}
		}

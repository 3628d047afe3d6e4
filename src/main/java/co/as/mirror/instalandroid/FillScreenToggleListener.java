package co.as.mirror.instalandroid;

import android.view.View;

class FillScreenToggleListener implements View.OnClickListener {
			final MainActivity activity;
			FillScreenToggleListener(MainActivity act) {
				this.activity = act;
			}

			@Override
			public void onClick(View v) {
                // Flips between fitting and filling the screen, then reapplies the current size to
                // force a new layout. Does nothing while no camera is open.
                if (activity.camera == null) return;
                activity.preview.fillScreen = !activity.preview.fillScreen;
				activity.applyPreviewSize(activity.preview.previewSize);
			}
		}

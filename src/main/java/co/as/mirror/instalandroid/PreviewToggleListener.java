/*
 * Freezes or resumes the mirror by stopping or starting the camera preview. It swaps the button
 * icon and keeps previewRunning in step, which Back also reads.
 */
package co.as.mirror.instalandroid;

import android.view.View;

class PreviewToggleListener implements View.OnClickListener {
	final MainActivity activity;

	PreviewToggleListener(MainActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(View v) {
		if (activity.camera != null) {
			if (!activity.previewRunning) {
				activity.camera.startPreview();
				activity.freezeButton.setImageResource(R.drawable.freeze);
	        	activity.previewRunning=true;
			} else {
				activity.camera.stopPreview();
				activity.freezeButton.setImageResource(R.drawable.freeze_act);
	        	activity.previewRunning=false;
			}
		}
	}
}

/*
 * Turns exposure seek bar moves into camera exposure compensation. It offsets the progress by
 * MainActivity's static minimum and clamps the result to the static range.
 */
package co.as.mirror.instalandroid;

import android.hardware.Camera;
import android.widget.SeekBar;

class ExposureSeekListener implements SeekBar.OnSeekBarChangeListener{
	final MainActivity activity;

	ExposureSeekListener(MainActivity act) {
		this.activity = act;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (activity.camera != null) {
			// A range of zero means compensation is unsupported, so nothing is set.
			if (Math.abs(MainActivity.minExposure)+MainActivity.maxExposure!=0) {
				Camera.Parameters parameters = activity.camera.getParameters();
				// Progress 0 maps to the minimum: with min -12 and max 12, progress 12 gives 0 and
				// progress 24 gives 12.
				int compensation = MainActivity.minExposure + progress;
				if (compensation > MainActivity.maxExposure)
					parameters.setExposureCompensation(MainActivity.maxExposure);
				else if (compensation < MainActivity.minExposure)
					parameters.setExposureCompensation(MainActivity.minExposure);
				else parameters.setExposureCompensation(compensation);
				activity.camera.setParameters(parameters);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Handles taps on the preview area by dimming the on-screen controls or bringing them back, or
 * hands off to MainActivity while fadeActive is set.
 */
package co.as.mirror.instalandroid;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeToggleListener implements View.OnClickListener {
			final MainActivity activity;

			FadeToggleListener(MainActivity act) {
				this.activity = act;
			}

			@Override
			public void onClick(View v) {
				final int fadeDelay = 800;
				final int fadeStartOffset = 100;
				Animation fadeAnimation;
				if (activity.fadeActive) {
					activity.startFadeAnimation();
				} else {

					// buttonsDimmed records which way the last fade went, so each tap flips
					// between full opacity and 15%. One animation is shared by every faded view:
					// 800 ms long after a 100 ms delay, with fillAfter keeping the end alpha.
					if (activity.buttonsDimmed) {
						fadeAnimation = new AlphaAnimation(.15f, 1.0f);
						activity.buttonsDimmed = false;
					} else {
						fadeAnimation = new AlphaAnimation(1.0f, 0.15f);
						activity.buttonsDimmed = true;
					}
					fadeAnimation.setDuration(fadeDelay);
					fadeAnimation.setStartOffset(fadeStartOffset);
					fadeAnimation.setFillAfter(true);
					
					activity.freezeButton.startAnimation(fadeAnimation);
					activity.lightButton.startAnimation(fadeAnimation);
                    // Only the visible exposure control is faded: the bar, or the text shown when
                    // exposure is unsupported.
                    if (MainActivity.exposureBar.getVisibility()==View.VISIBLE) {
                    	MainActivity.exposureBar.startAnimation(fadeAnimation);
                    } else MainActivity.exposureNotSupportedText.startAnimation(fadeAnimation);
				}
			}
		}

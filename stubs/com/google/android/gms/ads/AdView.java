// Stand-in for the ad service's banner, which no reachable registry serves: it loads no ad and
// shows a plain banner whose text tells what the activity last asked of it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad banner (stand-in)");
	}

	/**
	 * Fetches no ad, unlike the real banner; only sets text.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad banner (stand-in): loaded");
	}

	public void pause() {
		setText("Ad banner (stand-in): paused");
	}

	public void resume() {
		setText("Ad banner (stand-in): resumed");
	}

	public void destroy() {
		setText("Ad banner (stand-in): destroyed");
	}
}

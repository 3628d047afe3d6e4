/*
 * Answers "yes" in the rate dialog through rateApp, which records the answer, may open the store,
 * and finishes.
 */
package co.as.mirror.instalandroid;

import android.content.DialogInterface;

class RateYesListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	RateYesListener(MainActivity act) {
		this.activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	   	 activity.rateApp();
	   	 dialog.dismiss();
	}
}

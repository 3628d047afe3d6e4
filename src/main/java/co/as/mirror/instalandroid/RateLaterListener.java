/*
 * Answers "later" in the rate dialog by closing the dialog and finishing the activity, with no
 * answer recorded.
 */
package co.as.mirror.instalandroid;

import android.content.DialogInterface;

class RateLaterListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	RateLaterListener(MainActivity act) {
		this.activity = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	   	 dialog.dismiss();
   	     activity.finish();
	}
}

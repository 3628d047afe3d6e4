/*
 * Shows a translucent dialog once the camera permission has been refused with no rationale to
 * show. Its yes button opens this app's system settings page so the permission can be granted. Its
 * deny button closes the dialog and finishes the activity, so the context must be a MainActivity.
 */
package co.as.mirror.instalandroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class PermissionDialog extends Dialog implements View.OnClickListener {
	Context context;
	int screenWidth;
	int screenHeight;
	TextView yesButton;
	TextView denyButton;

	public PermissionDialog(Context context, int screenWidth, int screenHeight) {
		super(context,android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_permission_deny:
					dismiss();
					((MainActivity) context).finish();
			break;
		case R.id.txt_permission_yes:
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", context.getPackageName(), null);
					intent.setData(uri);
					// Settings opens on top of the activity; when the user returns, onStart checks
					// the permission again.
					context.startActivity(intent);
					dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params=new WindowManager.LayoutParams();
		// Width is 85% of the screen width passed in, so 1080 px gives 918; the window behind is
		// dimmed to 30%.
		params.width=(int)(screenWidth*0.85);
		params.flags=WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount=0.30f;
		getWindow().setAttributes(params);
		setContentView(R.layout.permission_dlg);
		yesButton = findViewById(R.id.txt_permission_yes);
		denyButton = findViewById(R.id.txt_permission_deny);
		yesButton.setOnClickListener(this);
		denyButton.setOnClickListener(this);
	}
}

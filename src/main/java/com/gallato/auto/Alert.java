/*
 * Shows a non-cancelable warning dialog whose text comes from the MESSAGE extra of the starting
 * intent. On OK it closes itself and launches the package named by AutoCheckService.PACKAGE_NAME.
 * The text is also kept in the static alertMessage for the life of the process.
 */
package com.gallato.auto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

public class Alert extends Activity {

	public static final String MESSAGE = "MESSAGE";
	public static String alertMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity closes at once and alertMessage
		// keeps its previous value.
		if (extras == null) {
			finish();
		} else {
			String message = extras.getString(MESSAGE);
			alertMessage = message;
			showAlert(message);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_alert, menu);
		return true;
	}

	public void showAlert(final String content) {
		AlertDialog alertDialog = new AlertDialog.Builder(Alert.this).create();
		alertDialog.setMessage(content);
		// With both flags set, neither the back key nor a touch outside dismisses the dialog; only
		// the OK button ends it.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(getString(R.string.dialog_msg_title));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Finishing first takes this activity off the back stack, so the empty alert
				// screen is not under the launched app.
				finish();
				startAfaria();
			}

		});

		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Toast.makeText(Alert.this, content, Toast.LENGTH_LONG).show();
				}
				// Returning false leaves the key unhandled; because the dialog cannot be
				// cancelled, back only repeats the message as a toast.
				return false;
			}

		});
		alertDialog.setIcon(R.drawable.img_icon_warning);
		alertDialog.show();
	}

	private void startAfaria() {
		// Any failure while looking up or starting the launch intent is shown as a toast instead
		// of ending the activity with an exception.
		try {
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(AutoCheckService.PACKAGE_NAME);
			startActivity(LaunchIntent);
		} catch (Exception e) {
			Toast.makeText(this, "Error Start Afaria:" + e, Toast.LENGTH_LONG).show();
		}
	}
}

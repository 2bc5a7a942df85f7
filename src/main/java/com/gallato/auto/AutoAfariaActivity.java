/*
 * Entry activity with no lasting screen: each creation starts the update-check and location
 * services, then finishes at once.
 */
package com.gallato.auto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

public class AutoAfariaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_afaria);
		startService(new Intent(this, AutoCheckService.class));
		startService(new Intent(this, LocationUpdate.class));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}

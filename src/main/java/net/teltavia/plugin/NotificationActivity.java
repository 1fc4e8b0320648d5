/*
 * Activity that finishes during its own creation, so it shows nothing and closes immediately.
 */
package net.teltavia.plugin;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTaskRoot();
		finish();
	}	
}

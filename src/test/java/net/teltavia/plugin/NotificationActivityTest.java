/*
 * Checks under Robolectric that the manifest declares NotificationActivity and that the activity
 * is already finishing once it is built and set up.
 */
package net.teltavia.plugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest declares the activity that a notification opens, and it closes at once
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	@Test
	public void declaredActivityFinishesOnCreate() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class);
		// resolveActivity returns null when no manifest entry matches the explicit intent, so a
		// missing declaration fails here before the activity is built.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));

		Activity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
	}
}

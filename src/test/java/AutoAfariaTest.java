import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.gallato.auto.Alert;
import com.gallato.auto.AutoAfariaActivity;
import com.gallato.auto.AutoCheckService;
import com.gallato.auto.LocationUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoAfariaTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherClosesAndStartsBothServices() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AutoAfariaActivity.class.getName(), launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AutoAfariaActivity.class, launcher).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(AutoCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LocationUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alertShowsTheMessageUnderTheResourceTitle() {
		Intent intent = new Intent(app, Alert.class).putExtra(Alert.MESSAGE, "Please install a.apk");
		Robolectric.buildActivity(Alert.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Applications to install", shadowOf(dialog).getTitle());
		assertEquals("Please install a.apk", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.gallato.auto.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoAfariaTest {

	@Test
	public void alertShowsTheMessageUnderTheResourceTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Alert.class).putExtra(Alert.MESSAGE, "Please install a.apk");
		Robolectric.buildActivity(Alert.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Applications to install", shadowOf(dialog).getTitle());
		assertEquals("Please install a.apk", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}

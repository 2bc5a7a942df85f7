/*
 * Robolectric tests that run the app's launcher activity, its services and its Alert activity on a
 * phone prepared by Device.setUp, then check the toasts, started intents and SD-card files that
 * result. Each test first sets the network, the installed packages and the folder served over
 * HTTPS through phone(). It then starts AutoCheckService, or calls the code under test directly.
 * The check runs on the service's own thread, so startAutoCheck waits on that thread's looper
 * before any assertion. clearSdCard runs around every test, because the SD-card files are real
 * host files that would otherwise carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.gallato.auto.Alert;
import com.gallato.auto.AutoAfariaActivity;
import com.gallato.auto.AutoCheckService;
import com.gallato.auto.Downloader;
import com.gallato.auto.LocationUpdate;
import com.gallato.auto.MessagePopupInstallUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoAfariaTest {

	/**
	 * Device.setUp makes the parent of Device.SD_CARD the public storage directory, so these are
	 * the Download files the app reads and writes, kept on the host's disk between tests.
	 */
	private static final File SEED = new File(Device.SD_CARD, "AfariaSeed.xml");
	private static final File PROVISIONED = new File(Device.SD_CARD, "provisioned.txt");
	private static final File MAN_LIST = new File(Device.SD_CARD, "ManList.txt");
	private static final File APK = new File(Device.SD_CARD, "MoEAfaria.apk");
	private static final File LATITUDE = new File(Device.SD_CARD, "latitude.txt");
	private static final File LONGITUDE = new File(Device.SD_CARD, "longitude.txt");

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	@After
	public void clearSdCard() {
		for (File file : new File[] { SEED, PROVISIONED, MAN_LIST, APK, LATITUDE, LONGITUDE }) {
			file.delete();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Stops the earlier server first, so a test that calls phone() twice leaves only one running;
	 * the proxy always tunnels to the one started last.
	 */
	private void phone(String network, String installed, File mdm) throws Exception {
		if (server != null) {
			server.stop(0);
		}
		server = Device.setUp(network, installed, mdm);
	}

	private void startAutoCheck() {
		// create() hands the check to the service's thread; awaitCheck idles that thread's looper
		// so the whole check has run before the caller asserts.
		Device.awaitCheck(Robolectric.buildService(AutoCheckService.class).create().get());
	}

	private void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
	}

	private void assertStartedActivity(String packageName, Intent intent) {
		assertEquals(packageName, intent.getComponent().getPackageName());
	}

	/**
	 * An install prompt is a VIEW of the APK's file path with the package-archive MIME type.
	 */
	private void assertInstallIntent(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(APK.getPath(), intent.getData().getPath());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void launcherClosesAndStartsBothServices() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AutoAfariaActivity.class.getName(), launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AutoAfariaActivity.class, launcher).setup().get();
		// The activity finishes in its own setup, having started AutoCheckService and then
		// LocationUpdate; getNextStartedService returns them in that start order.
		assertTrue(activity.isFinishing());
		assertEquals(AutoCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LocationUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void provisioningReplacesTheSeedWithTheServedOneLaunchesAfariaAndSavesIt() throws Exception {
		phone("WIFI", "com.Android.Afaria:1", new File("stubs/mdm"));
		// A different earlier seed shows that the served file overwrites an existing one rather
		// than being skipped.
		write(SEED, "an earlier seed");
		startAutoCheck();
		assertTrue(ShadowToast.showedToast("1:Start....Otpc"));
		// The SEED file must equal, byte for byte, the AfariaSeed.xml that the server hands out
		// from stubs/mdm.
		assertEquals(new String(Files.readAllBytes(new File("stubs/mdm/AfariaSeed.xml").toPath())), new String(Files.readAllBytes(SEED.toPath())));
		assertStartedActivity("com.Android.Afaria", shadowOf(app).getNextStartedActivity());
		assertTrue(Downloader.isProvisioned(app));
	}

	@Test
	public void provisioningDownloadsNothingWithoutNetworkOrOnceProvisioned() throws Exception {
		// With neither WIFI nor MOBILE connected, the check downloads no seed and launches
		// nothing.
		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		startAutoCheck();
		assertFalse(SEED.exists());
		assertNull(shadowOf(app).getNextStartedActivity());

		phone("MOBILE", "com.Android.Afaria:1", new File("stubs/mdm"));
		// Both the app's saved provision and an empty provisioned.txt are set, so no seed may be
		// fetched even on a MOBILE connection.
		Downloader.saveProvision(app);
		write(PROVISIONED, "");
		startAutoCheck();
		assertFalse(SEED.exists());
	}

	@Test
	public void provisioningFailsWhenTheServerHasNoSeed() throws Exception {
		// The server answers 404 for the seed path, which must end in the Network Fail toast, and
		// nothing may be recorded as provisioned.
		phone("MOBILE", "com.Android.Afaria:1", new File("target")); // holds no AfariaSeed.xml
		startAutoCheck();
		assertTrue(ShadowToast.showedToast("Network Fail"));
		assertFalse(Downloader.isProvisioned(app));
	}

	@Test
	public void waitingForStorageTimesOutOrGoesOnOnceMountedWithoutBlockingTheStart() throws Exception {
		// Runs before phone() has mounted any storage, so the wait must end in the Timeout toast.
		Downloader.waitingUntilMounted(app, 1, 3);
		assertEquals("Timeout", ShadowToast.getTextOfLatestToast());

		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AutoCheckService service = Robolectric.buildService(AutoCheckService.class).create().get();
		// With storage unmounted, create() returns while the check is still waiting on its own
		// thread, so the start toast has not appeared yet.
		assertFalse(ShadowToast.showedToast("1:Start....Otpc")); // the check still waits, off the main thread
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Device.awaitCheck(service);
		assertTrue(ShadowToast.showedToast("1:Start....Otpc"));
	}

	@Test
	public void afariaUpdateInstallsOnlyANewerApk() throws Exception {
		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		// Version 1 is installed, so this APK must be taken as newer; after version 2 is installed
		// it must not be. Both hold only if the APK's versionCode is 2.
		Files.copy(new File("target/MoEAfaria.apk").toPath(), APK.toPath(), StandardCopyOption.REPLACE_EXISTING);
		startAutoCheck();
		assertInstallIntent(shadowOf(app).getNextStartedActivity());

		Device.install("com.Android.Afaria", 2);
		startAutoCheck();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void installPromptListsTheMissingApps() throws Exception {
		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		// Traced: the com.Android.Afaria line is skipped as installed, the blank line and the line
		// with no comma give nothing, and the mail and vpn paths are joined as "/sd/Mail.apk
		// ,/sd/Vpn.apk".
		write(MAN_LIST, "com.Android.Afaria,/sd/Afaria.apk\n\ncom.example.lone\ncom.example.mail,/sd/Mail.apk\ncom.example.vpn,/sd/Vpn.apk\n");
		startAutoCheck();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
		assertEquals("Please install /sd/Mail.apk ,/sd/Vpn.apk via Afaria.", alert.getStringExtra(Alert.MESSAGE));
	}

	@Test
	public void installPromptToastsWhenAllAreInstalledOrThereIsNoList() throws Exception {
		// ManList.txt was deleted by clearSdCard, so this call finds no list.
		MessagePopupInstallUtil.doAlertForInstall(app);
		assertEquals("UpdateFile does not exist", ShadowToast.getTextOfLatestToast());

		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		// The only listed package is installed, so the user gets a toast and no Alert is started.
		write(MAN_LIST, "com.Android.Afaria,/sd/Afaria.apk\n");
		MessagePopupInstallUtil.doAlertForInstall(app);
		assertEquals("All applications are installed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alertShowsTheMessageAndOkClosesItAndLaunchesAfaria() {
		// Installed so that the OK button has a launch intent for com.Android.Afaria to start.
		Device.install("com.Android.Afaria", 1);
		Intent intent = new Intent(app, Alert.class).putExtra(Alert.MESSAGE, "Please install a.apk");
		Activity activity = Robolectric.buildActivity(Alert.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Applications to install", shadowOf(dialog).getTitle());
		assertEquals("Please install a.apk", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper before the test checks that the
		// activity finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertStartedActivity("com.Android.Afaria", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alertBackToastsTheMessageAndWithoutExtrasCloses() {
		Robolectric.buildActivity(Alert.class, new Intent(app, Alert.class).putExtra(Alert.MESSAGE, "Please install a.apk")).setup();
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Please install a.apk", ShadowToast.getTextOfLatestToast());

		// Started with no extras, the Alert activity finishes without needing any input.
		assertTrue(Robolectric.buildActivity(Alert.class).setup().get().isFinishing());
	}

	@Test
	public void locationUpdateWritesEachFixAndListensOnceUntilStopped() throws Exception {
		// An empty installed list installs nothing, because setUp skips the empty pair.
		phone("none", "", new File("stubs/mdm"));
		ServiceController<LocationUpdate> service = Robolectric.buildService(LocationUpdate.class).create().startCommand(0, 1);
		assertEquals("Location Update service has been started", ShadowToast.getTextOfLatestToast());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// 13.75 and 100.5 print back through Double.toString unchanged, so the files can be
		// compared as exact strings.
		fix.setLatitude(13.75);
		fix.setLongitude(100.5);
		ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
		locations.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// LONGITUDE was deleted, so its lastModified is 0 until the service's thread writes it;
		// awaitWrite waits for a new, non-empty file.
		Device.awaitWrite(LONGITUDE, 0);
		assertEquals("13.75", new String(Files.readAllBytes(LATITUDE.toPath())));
		assertEquals("100.5", new String(Files.readAllBytes(LONGITUDE.toPath())));

		service.startCommand(0, 2);
		// After a second start command the manager holds two update listeners, and destroy must
		// remove every one.
		assertEquals(2, locations.getLocationUpdateListeners().size());
		service.destroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void batchUpdateInstallsNewerApksOfInstalledPackagesOnly() throws Exception {
		phone("none", "com.Android.Afaria:1", new File("stubs/mdm"));
		Files.copy(new File("target/MoEAfaria.apk").toPath(), APK.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Both lines name the same APK, but only com.Android.Afaria is installed, so exactly one
		// install intent is expected and then none.
		write(MAN_LIST, "com.example.absent," + APK + "\ncom.Android.Afaria," + APK + "\n");
		new MessagePopupInstallUtil().doAllUpdate(app);
		assertInstallIntent(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}

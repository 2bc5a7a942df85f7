/*
 * The start, and the stand-in for the phone, which is not rebuilt here: a Robolectric run that does the
 * host's part only. It mounts the SD card (/mnt/sdcard/Download), connects the network, installs the
 * packages, grants the location permissions and serves stubs/mdm through MdmServer, then taps the app's
 * launcher icon and, as Android would, starts each service and opens each activity of the app's that it
 * asks for, and feeds LocationUpdate one fix. It prints what the phone shows and does.
 *
 *   mvn -q test -Dtest=Device [-Dnetwork=WIFI|MOBILE|none] [-Dinstalled=package:versionCode,...] [-Dgps=lat,lon]
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.gallato.auto.AutoCheckService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Device {

	public static final File SD_CARD = new File("/mnt/sdcard/Download");
	private static final String[] OUTPUTS = { "AfariaSeed.xml", "latitude.txt", "longitude.txt" };

	private final Application app = RuntimeEnvironment.getApplication();
	private int toastsShown;
	private AlertDialog dialogShown;

	/**
	 * Mounts the SD card, connects the network (WIFI, MOBILE or none), installs the packages
	 * (package:versionCode pairs), grants the location permissions and serves mdm at the proxy.
	 */
	public static HttpServer setUp(String network, String installed, File mdm) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SD_CARD.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(SD_CARD.getParentFile().toPath());
		connect(ConnectivityManager.TYPE_WIFI, "WIFI", network);
		connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", network);
		for (String pair : installed.split(",")) {
			if (!pair.isEmpty()) {
				install(pair.split(":")[0], Integer.parseInt(pair.split(":")[1]));
			}
		}
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		HttpServer server = MdmServer.start(mdm);
		// A real phone would reach the server directly; here these JVM-wide properties send every
		// HTTPS connection in the run through the local proxy.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(MdmServer.proxyPort()));
		return server;
	}

	private static void connect(int type, String typeName, String network) {
		boolean connected = typeName.equalsIgnoreCase(network);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
	}

	/** Installs a package with a launcher activity. */
	public static void install(String packageName, int versionCode) {
		// Unlike a real install, the package has only a name and a versionCode, with no APK,
		// signatures or permissions behind it.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(info);
		// Real apps declare their own launcher activity; here every package gets one named package
		// plus .Main so that getLaunchIntentForPackage finds it, which Android's PackageManager
		// would otherwise answer with null.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(main, launcher);
	}

	/** Waits for LocationUpdate's own thread to write a file last modified at lastModified (0: none) anew. */
	public static void awaitWrite(File file, long lastModified) throws InterruptedException {
		for (int wait = 0; wait < 50 && (file.lastModified() == lastModified || file.length() == 0); wait++) {
			Thread.sleep(100);
		}
	}

	/** Waits for AutoCheckService's own thread to finish the check that its start handed it. */
	public static void awaitCheck(Service service) {
		shadowOf(ReflectionHelpers.<HandlerThread>getField(service, "checkThread").getLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		long[] modified = new long[OUTPUTS.length];
		for (int i = 0; i < OUTPUTS.length; i++) {
			modified[i] = new File(SD_CARD, OUTPUTS[i]).lastModified();
		}
		HttpServer server = setUp(System.getProperty("network", "WIFI"), System.getProperty("installed", "com.Android.Afaria:1"), new File("stubs/mdm"));
		try {
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("Tap the launcher icon: " + launcher);
			app.startActivity(launcher);
			follow();
			String[] gps = System.getProperty("gps", "13.7563,100.5018").split(",");
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(gps[0]));
			fix.setLongitude(Double.parseDouble(gps[1]));
			fix.setTime(System.currentTimeMillis());
			System.out.println("GPS fix: " + gps[0] + "," + gps[1]);
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			awaitWrite(new File(SD_CARD, "longitude.txt"), modified[2]);
			for (int i = 0; i < OUTPUTS.length; i++) {
				File file = new File(SD_CARD, OUTPUTS[i]);
				if (file.lastModified() != modified[i]) {
					System.out.println("File written: " + file + "\n" + new String(Files.readAllBytes(file.toPath())));
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/** As Android would: opens each activity of the app's that it asks for, shows each intent for another app, starts each service. */
	private void follow() throws Exception {
		for (;;) {
			report();
			List<Intent> activities = new ArrayList<>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				activities.add(0, next);
			}
			for (Intent next : activities) {
				ComponentName component = next.getComponent();
				if (component != null && component.getPackageName().equals(app.getPackageName())) {
					Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup();
					report();
				} else {
					System.out.println("Intent for another app: " + next + (next.getData() == null ? "" : " " + next.getData()));
				}
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				System.out.println("Start service: " + service.getComponent().getShortClassName());
				Service started = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1).get();
				if (started instanceof AutoCheckService) {
					awaitCheck(started);
				}
			} else if (activities.isEmpty()) {
				return;
			}
		}
	}

	private void report() {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != dialogShown) {
			dialogShown = dialog;
			System.out.println("Alert: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
	}
}

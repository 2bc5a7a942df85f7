/*
 * Background service that runs its checks once per creation. It waits for external storage, then
 * downloads a provisioning seed file if the device is not yet marked provisioned and a network is
 * up. Next it opens the installer for the managed APK in the Download folder when that file is
 * newer than the installed package. Finally it hands over to MessagePopupInstallUtil to alert
 * about listed apps. All of this runs on checkThread, and the other classes read PACKAGE_NAME and
 * UPDATELIST_FILE.
 */
package com.gallato.auto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class AutoCheckService extends Service {

	private String AFARIA_FILE_PATH = "/mnt/sdcard/Download/MoEAfaria.apk";
	public static String PACKAGE_NAME = "com.Android.Afaria";
	public static String UPDATELIST_FILE = "/mnt/sdcard/Download/ManList.txt";
	private String URL_PROVISION = "https://mdm.example/AfariaSeed.xml";
	private String SEED_FILE = "/mnt/sdcard/Download/AfariaSeed.xml";
	private String PROVISIONED_FILE = "/mnt/sdcard/Download/provisioned.txt";
	/**
	 * Started in onCreate and quit in onDestroy; the storage, network and package work is posted
	 * here to keep it off the main thread.
	 */
	private HandlerThread checkThread = new HandlerThread("AutoCheck");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		checkThread.start();
		// The check is posted only from onCreate, and onStart adds nothing, so further
		// startService calls to a running instance do not repeat it.
		new Handler(checkThread.getLooper()).post(new Runnable() {
			public void run() {
				doAutoCheck();
				MessagePopupInstallUtil.doAlertForInstall(AutoCheckService.this);
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		checkThread.quit();
		Log.d(this.getClass().getSimpleName(), "onDestroy()");
	}

	private void doAutoCheck() {
		Downloader.waitingUntilMounted(this, 1000, 60);
		Toast.makeText(this, "1:Start....Otpc", Toast.LENGTH_LONG).show();
		// The && short-circuits, so connectivity is only examined when provisioning is still
		// needed.
		if (isHaveToProvision() && haveNetworkConnection()) {
			if (provision()) {
				startAfaria();
				// The flag is saved only after a successful download, so a failed download is
				// tried again on the next run.
				Downloader.saveProvision(this);
			}
		}
		// Runs whether or not provisioning happened in this pass.
		if (hasToUpdateAfaria()) {
			installAfaria();
		}
	}

	private void installAfaria() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(AFARIA_FILE_PATH)), "application/vnd.android.package-archive");
			// NEW_TASK is needed because a Service context has no task for the installer activity
			// to join.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "Can not install Afaria : " + e, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasToUpdateAfaria() {

		boolean hasFile = false;
		boolean isHaveToUpdate = false;
		File file = new File(AFARIA_FILE_PATH);
		if (file != null && file.exists()) {
			hasFile = true;
		}
		checkVersionApplication();
		// Example: installed versionCode 5 and APK versionCode 6 give true. Equal codes, an absent
		// file or an uninstalled package give false, because the match check returns false when
		// either lookup throws.
		if (hasFile && isApkAndApplicationMatch()) {
			int appVersion = checkVersionApplication();
			int apkVersion = checkVersionApk();
			if (apkVersion > appVersion) {
				isHaveToUpdate = true;
			}
		}
		return isHaveToUpdate;
	}

	private boolean provision() {
		Toast.makeText(this, "Start Provision : Downloading...", Toast.LENGTH_LONG).show();
		boolean isDownload = Downloader.downloadProvision(this, URL_PROVISION, SEED_FILE);
		Toast.makeText(this, "Seed File Downloaded", Toast.LENGTH_LONG).show();
		return isDownload;
	}

	private void startAfaria() {
		try {
			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
			startActivity(LaunchIntent);
		} catch (Exception e) {
			Toast.makeText(this, "Error Start Afaria:" + e, Toast.LENGTH_LONG).show();
		}
	}

	public boolean isApkAndApplicationMatch() {
		try {
			PackageInfo appInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			PackageInfo apkInfo = getPackageManager().getPackageArchiveInfo(AFARIA_FILE_PATH, 0);
			return apkInfo.packageName.equals(appInfo.packageName);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check version of application in android
	 * 
	 * @return version code of application get from
	 *         PackageInfo.versionCode
	 */
	public int checkVersionApplication() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Check version of apk
	 * 
	 * @return Version code
	 */
	public int checkVersionApk() {
		try {
			PackageInfo pi = getPackageManager().getPackageArchiveInfo(AFARIA_FILE_PATH, 0);
			return pi.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private boolean isHaveToProvision() {
		boolean isFileExsit = false;
		boolean isProvision = Downloader.isProvisioned(this);
		File file = new File(PROVISIONED_FILE);
		if (file != null && file.exists()) {
			isFileExsit = true;
		}
		// True unless both the marker file exists and the preference flag is set, so if either one
		// is missing, provisioning runs again.
		return !(isFileExsit && isProvision);
	}

	private boolean haveNetworkConnection() {
		boolean wifiConnected = false;
		boolean mobileConnected = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
		// Type names are compared ignoring case; one connected Wi-Fi or mobile entry is enough,
		// and an empty array gives false.
		for (NetworkInfo info : networkInfo) {
			if (info.getTypeName().equalsIgnoreCase("WIFI"))
				if (info.isConnected())
					wifiConnected = true;
			if (info.getTypeName().equalsIgnoreCase("MOBILE"))
				if (info.isConnected())
					mobileConnected = true;
		}
		return wifiConnected || mobileConnected;
	}
}

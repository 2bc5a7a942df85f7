/*
 * Reads the comma-separated list at AutoCheckService.UPDATELIST_FILE, where each line pairs a
 * package name with an APK path, and uses it in two ways. doAlertForInstall collects the APK paths
 * of packages that are not installed and shows them through the Alert activity. doAllUpdate opens
 * the installer for each listed APK that matches an installed package and has a higher version
 * code. The package helpers wrap PackageManager and turn failures into false or 0.
 */
package com.gallato.auto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Vector;

public class MessagePopupInstallUtil {
	/**
	 * Returns null on any error, including a missing file, and an empty Vector for a file of blank
	 * lines. Each non-blank line is trimmed and split on commas: "a.b, /x.apk" gives ["a.b", "
	 * /x.apk"], and "a.b," gives ["a.b"] because split drops trailing empty fields.
	 */
	static public Vector<String[]> getStringFromFile(String filePath) {

		Vector<String[]> vResults = null;
		try {
			FileReader fReader = new FileReader(filePath);
			LineNumberReader reader = new LineNumberReader(fReader);

			vResults = new Vector<String[]>();
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (!line.trim().equals("")) {
					String[] stemp = line.trim().split(",");
					vResults.addElement(stemp);
				}
			}
			reader.close();
		} catch (Exception e) {
			System.out.println("" + e);
			return null;
		}
		return vResults;
	}

	/**
	 * Check if an apk and an installed matches
	 * 
	 * @return A boolean indicating whether it matches or not
	 */
	public static boolean isApkAndApplicationMatch(Context c, String packName, String apkPath) {
		try {
			PackageInfo appInfo = c.getPackageManager().getPackageInfo(packName, 0);
			PackageInfo apkInfo = c.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			// Throws into the catch, and so returns false, when the package is not installed or
			// the archive cannot be parsed.
			return apkInfo.packageName.equals(appInfo.packageName);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check version of application in android
	 * 
	 * @param packName
	 *            Package name of application
	 * @return version code of application get from
	 *         PackageInfo.versionCode return 0 if the package name is
	 *         not found on the device
	 */
	public static int checkVersionApplication(Context c, String packName) {
		try {
			PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packName, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean hasApplication(Context c, String packName) {
		try {
			PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packName, 0);
			if (packageInfo != null) {
				return true;
			}
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Check version of apk
	 * 
	 * @param apkPath
	 *            Path of apk
	 * @return Version code return 0 if fail
	 */
	public static int checkVersionApk(Context c, String apkPath) {
		try {
			PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			return pi.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isFileExist(Context c, String filePath) {
		File file = new File(filePath);
		if (file != null && file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Install an application if its apk exists, matches the installed
	 * package and has a newer version code
	 */
	public void installEachApp(Context c, String packName, String apkPath) {
		if (isFileExist(c, apkPath)) {
			if (isApkAndApplicationMatch(c, packName, apkPath)) {
				int iAppVersion = checkVersionApplication(c, packName);
				int iApkVersion = checkVersionApk(c, apkPath);
				if (iApkVersion > iAppVersion) {
					installApplication(c, apkPath);
				}
			}
		}
	}

	/**
	 * Install application via path of apk file
	 */
	private static void installApplication(Context c, String apkPath) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// NEW_TASK lets a non-activity context, such as the service, start the installer.
			c.startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(c, "error = " + e, Toast.LENGTH_LONG).show();
		}
	}

	public void doAllUpdate(Context c) {
		Vector<String[]> vList;
		String fileList = AutoCheckService.UPDATELIST_FILE;
		vList = getStringFromFile(fileList);
		if (vList != null) {
			// Do Install
			for (int i = 0; i < vList.size(); i++) {
				// Lines with fewer than two fields are skipped; fields after the second are
				// ignored.
				if (vList.elementAt(i).length < 2) {
					continue;
				}
				String packName = vList.elementAt(i)[0];
				String apkPath = vList.elementAt(i)[1];
				if (packName != null && apkPath != null) {// Avoid null
					if (!packName.trim().equals("") && !apkPath.trim().equals("")) {
						installEachApp(c, packName, apkPath);
					}
				}
			}
		} else {
			return;
		}
	}

	public static void doAlertForInstall(Context c) {
		if (!isFileExist(c, AutoCheckService.UPDATELIST_FILE)) {
			Toast.makeText(c, "UpdateFile does not exist", Toast.LENGTH_LONG).show();
			return;
		}
		// apps is null when the list cannot be read, so that case takes the toast branch below.
		String apps = getStringMessage(c);
		String appendedMessage = c.getString(R.string.dialog_msg_install) + apps + c.getString(R.string.dialog_msg_via_afaria);
		if (apps != null && apps.length() > 0) {
			popupMessage(c, appendedMessage);
		} else {
			Toast.makeText(c, c.getString(R.string.popup_do_not_need_to_install) + apps, Toast.LENGTH_LONG).show();
		}
	}

	public static String getStringMessage(Context c) {
		Vector<String[]> vList;
		String fileList = AutoCheckService.UPDATELIST_FILE;
		String stringMessage = "";
		vList = getStringFromFile(fileList);
		if (vList != null) {
			// Do read Manlist
			for (int i = 0; i < vList.size(); i++) {
				if (vList.elementAt(i).length >= 2) {
					String packName = vList.elementAt(i)[0];
					String apkPath = vList.elementAt(i)[1];
					if (packName != null && apkPath != null) {// Avoid null
						if (!packName.trim().equals("") && !apkPath.trim().equals("")) {
							// Only packages not found on the device are listed, and the message
							// shows their APK paths rather than their package names.
							if (!hasApplication(c, packName)) {
								stringMessage = stringMessage + apkPath + " ,";
							}
						}
					}
				}
			}
			if (stringMessage.length() > 0) {
				// Removes only the final comma: if /x.apk and /y.apk are both missing, the result
				// is "/x.apk ,/y.apk " with a trailing space.
				stringMessage = stringMessage.substring(0, stringMessage.length() - 1);
			}
		} else {
			Toast.makeText(c, "Cannot access ManList.txt UpdateFile", Toast.LENGTH_LONG).show();
			return null;
		}
		// An empty string means every listed package is installed or no line was usable.
		return stringMessage;
	}

	/**
	 * @param message
	 *            : message shown in the alert
	 */
	public static void popupMessage(Context c, String message) {
		try {
			Intent intent = new Intent(c, Alert.class);
			intent.putExtra(Alert.MESSAGE, message);
			// The caller is normally the service, whose context has no task, so starting Alert
			// needs this flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_RUN);
			intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
			c.startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(c, "" + e, Toast.LENGTH_LONG).show();
			System.out.println("" + e);
		}
	}
}

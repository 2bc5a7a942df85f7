/*
 * Static helpers shared by the services: a provisioned flag kept in the default shared
 * preferences, a URL-to-file copy that reports success, and a bounded wait for external storage to
 * be mounted.
 */
package com.gallato.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {

	public static final String IS_PROVISION = "IS_PROVISION";

	public static void saveProvision(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(IS_PROVISION, true);
		// commit writes synchronously, so the flag is stored before the caller goes on.
		edit.commit();
	}

	public static boolean isProvisioned(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to false, so a fresh install counts as not provisioned.
		return sp.getBoolean(IS_PROVISION, false);
	}

	public static boolean downloadProvision(Context context, String urlPath, String file) {
		File output = new File(file);
		InputStream is = null;
		FileOutputStream fos = null;
		boolean isDownloadSuccess = false;
		try {
			URL url = new URL(urlPath);
			URLConnection con = url.openConnection();
			is = con.getInputStream();

			// Has no effect if the file already exists; the stream opened next then truncates it.
			output.createNewFile();
			fos = new FileOutputStream(output);

			for (;;) {
				int what = is.read();
				if (what == -1) {
					break;
				}
				fos.write(what);
			}
			fos.flush();
			// Reached only after the whole stream has been copied and flushed. Any exception,
			// network or file, leaves false and can leave a partly written file behind.
			isDownloadSuccess = true;

		} catch (Exception e) {
			Toast.makeText(context, "Network Fail", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isDownloadSuccess;
	}

	/**
	 * @param waitTime
	 *            Wait time between retry check (Milli Second)
	 * @param retry
	 *            Number of attempts
	 */
	public static void waitingUntilMounted(Context context, long waitTime, int retry) {
		String state = Environment.getExternalStorageState();
		int retryCount = retry;
		while (!state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
				// An interrupt breaks out early with retryCount still above 0, so no Timeout toast
				// follows.
				break;
			}
			state = Environment.getExternalStorageState();
			retryCount--;
			// With waitTime 1000 and retry 60, the state is checked again up to 60 times, about
			// one minute, before retryCount reaches 0 and the loop stops.
			if (retryCount <= 0) {
				break;
			}
		}
		if (retryCount == 0) {
			Toast.makeText(context, "Timeout", Toast.LENGTH_LONG).show();
		}
	}
}

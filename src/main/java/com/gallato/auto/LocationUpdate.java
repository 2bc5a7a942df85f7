/*
 * Listens to both the GPS and the network location providers. On each fix it overwrites
 * latitude.txt and longitude.txt in the public Downloads directory with the latest coordinates.
 * Listeners are registered in onStartCommand and removed in onDestroy, and every fix starts a
 * short-lived thread for the file writes.
 */
package com.gallato.auto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationUpdate extends Service {
    private String TAG = "LocationUpdate";
    private LocationManager locationManager;
    /**
     * Each provider has its own listener object, so each one can be unregistered. Both write the
     * same files, so the provider that reports last wins.
     */
    private LocationListener gpsListener = new CustomLocationListener();
    private LocationListener networkListener = new CustomLocationListener();

    public IBinder onBind(Intent arg0) {

        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(this, "Location Update service has been started",
                Toast.LENGTH_SHORT).show();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Updates arrive at most once an hour (60 * 60 * 1000 ms) and only after a move of at
        // least 100 metres. Looper.myLooper() is the main looper here, so callbacks run on the
        // main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 60 * 1000L,
                100.0f, gpsListener, Looper.myLooper());

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                60 * 60 * 1000L, 100.0f, networkListener,
                Looper.myLooper());

        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and this method never reads it.
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    private void writeLocationData(Location location) {
        // The coordinates are copied into final locals because the anonymous thread can only
        // capture final variables.
        final double latitude = location.getLatitude();
        final double lon = location.getLongitude();

        Thread t = new Thread() {
            public void run() {
                try {
                    // Each FileOutputStream truncates its file, so each file holds just one
                    // number. If the latitude write throws, longitude is not written.
                    FileOutputStream fos = new FileOutputStream(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/latitude.txt");
                    fos.write(String.valueOf(latitude).getBytes());
                    fos.close();
                    fos = new FileOutputStream(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/longitude.txt");
                    fos.write(String.valueOf(lon).getBytes());
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    private class CustomLocationListener implements LocationListener {
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v(TAG, "status changed:: " + status);
        }

        public void onProviderEnabled(String provider) {
            Log.v(TAG, "enabled:: " + provider);
        }

        public void onProviderDisabled(String provider) {
            Log.v(TAG, "diabled:: " + provider);
        }

        /**
         * This runs on the main looper, and writeLocationData moves the file I/O onto a new
         * thread.
         */
        public void onLocationChanged(Location location) {
            Log.v(TAG,
                    "location:: " + location.getLatitude() + " : "
                            + location.getLongitude());
            LocationUpdate.this.writeLocationData(location);
        }
    }
}

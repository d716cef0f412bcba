/*
 * Keeps the latest GPS fix from LocationManager and asks a RemoteClient callback to post it. The
 * constructor registers for GPS updates at most every 10 minutes or 200 metres, but only when GPS
 * is enabled and fine-location permission is granted. It then seeds the fix from the last known
 * location and posts once if one exists. onLocationChanged stores each non-null fix, but posts
 * only when more than ten minutes have passed since its previous post. setUpdateFrequency can
 * re-register later with other limits.
 */
package app.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

@SuppressLint("Registered")
public class GpsTracker extends Service implements LocationListener {
    /**
     * Time in ms of the last post made by onLocationChanged. It is static, so it is shared by all
     * instances, and it starts at zero.
     */
    static long lastUpdateTime;
    private final Context context;
    public volatile Location location = null;
    private LocationManager locationManager;
    private final RemoteClient callback;

    public GpsTracker(Context context, RemoteClient callback) {
        this.context = context;
        this.callback = callback;
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Returning here registers no listener. If locationManager is non-null,
            // setUpdateFrequency can still register one later.
            if(locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d("GPSTracker", "GPS disabled." );
                return;
            }

            // location is always null at this point in construction, so only the permission check
            // decides.
            if (location == null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // 10 * 60 * 1000 = 600000 ms, with a minimum distance of 200 metres.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10 * 60 * 1000L , 200, this);//minTime in ms, minDistance in mts
                Log.d("GPSTracker", "GPS enabled." );
                if (locationManager != null) {
                    Log.d("GPSTracker", "Getting mLocation ...");
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        Log.d("GPSTracker", "Constructor() Lat: "+location.getLatitude() + " Lon: "+ location.getLongitude()
                                + " Bearing: "+ location.getBearing() + " Accuracy: " + location.getAccuracy() + " Speed: " + location.getSpeed() + " Altitude: " + location.getAltitude());
                        // This post does not set lastUpdateTime, so the next location change can
                        // post again at once.
                        callback.postLocation();
                    }else
                        Log.d("GPSTracker", "Last known mLocation is null.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setUpdateFrequency(long minTime, float minDistance) {
        if(locationManager == null)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Registering the same listener again replaces its earlier time and distance limits.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
        Log.d("GPSTracker", "setUpdateFrequency minTime=" +minTime + "ms minDistance=" +minDistance + "m" );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("GPSTracker", "onLocationChanged event called ..." );
        if(location == null) {
            return;
        }
        // The fix is stored even when the post below is skipped, so getLocation stays current.
        this.location = location;
        Log.d("GPSTracker", "onLocationChanged() Lat: "+this.location.getLatitude() + " Lon: "+ this.location.getLongitude()
                +" Bearing: "+ this.location.getBearing() + " Accuracy: " + this.location.getAccuracy() + " Speed: " + this.location.getSpeed() + " Altitude: " + this.location.getAltitude());
        //if server post location is called less than 10 minutes back, do not post now
        if(System.currentTimeMillis() - lastUpdateTime > 10 * 60 * 1000) {
            // With lastUpdateTime at 0, the first change always posts. If the last post was at
            // time t, a fix at t plus 5 minutes is stored but not posted.
            callback.postLocation();
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("GPSTracker", "onProviderDisabled" );
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GPSTracker", "onProviderEnabled" );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("GPSTracker", "onStatusChanged status = " + status);
    }
}

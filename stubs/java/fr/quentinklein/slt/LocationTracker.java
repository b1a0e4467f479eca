// Stand-in for fr.quentinklein.slt.LocationTracker (the location-tracker library is not served by
// Maven Central): only the members the app calls, written from its callers. It listens through
// LocationManager on each provider the settings enable, on the calling thread's looper, and calls
// onTimeout when no fix has come within the settings' timeout.
package fr.quentinklein.slt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class LocationTracker implements LocationListener {

    private final LocationManager mLocationManager;
    private final TrackerSettings mSettings;
    private final Handler mHandler;
    private boolean mListening;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stopListening();
            onTimeout();
        }
    };

    public LocationTracker(Context context, TrackerSettings settings) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettings = settings;
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    // The caller holds a location permission.
    @SuppressWarnings("MissingPermission")
    public final void startListening() {
        if (mListening) {
            return;
        }
        mListening = true;
        listen(LocationManager.GPS_PROVIDER, mSettings.useGPS);
        listen(LocationManager.NETWORK_PROVIDER, mSettings.useNetwork);
        listen(LocationManager.PASSIVE_PROVIDER, mSettings.usePassive);
        mHandler.postDelayed(mTimeout, mSettings.timeout);
    }

    @SuppressWarnings("MissingPermission")
    private void listen(String provider, boolean enabled) {
        if (enabled && mLocationManager.getAllProviders().contains(provider)) {
            mLocationManager.requestLocationUpdates(provider, mSettings.timeBetweenUpdates,
                    mSettings.metersBetweenUpdates, this, mHandler.getLooper());
        }
    }

    public final void stopListening() {
        mListening = false;
        mHandler.removeCallbacks(mTimeout);
        mLocationManager.removeUpdates(this);
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    @Override
    public void onLocationChanged(Location location) {
        mHandler.removeCallbacks(mTimeout);
        onLocationFound(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

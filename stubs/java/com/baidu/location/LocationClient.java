/*
 * Stand-in for Baidu's location SDK (not served here): locates through Android's GPS provider and
 * hands each fix to its listeners as a BDLocation (speed in km/h). There is no address lookup.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.scanSpan < 1000) {
                stop();
            }
            BDLocation bdLocation = new BDLocation();
            bdLocation.setLatitude(location.getLatitude());
            bdLocation.setLongitude(location.getLongitude());
            bdLocation.setSpeed(location.getSpeed() * 3.6f);
            bdLocation.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .format(new Date(location.getTime())));
            // Every fix here is type 61, and a failed GPS attempt never calls back, so no failure
            // type ever reaches listeners; Baidu's client also hands failed attempts to
            // onReceiveLocation, each with its failure type.
            bdLocation.setLocType(BDLocation.TypeGpsLocation);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(bdLocation);
            }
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
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Math.max(option.scanSpan, 1000), 0, gpsListener, Looper.getMainLooper());
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(gpsListener);
    }

    public void restart() {
        stop();
        start();
    }
}

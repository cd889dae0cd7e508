/*
 * Stand-in for Google Play services location (a device host service that can't be had here):
 * the location settings are always satisfied, and the last location is Android's LocationManager
 * last known location (the newest of its providers), or null.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public final class LocationServices {

    private LocationServices() {}

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static final class LocationSettingsRequest {
        public static final class Builder {
            public LocationSettingsRequest build() {
                return new LocationSettingsRequest();
            }
        }
    }

    public static final class LocationSettingsResponse {
    }

    public static final class SettingsClient {
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return new Task<>(new LocationSettingsResponse());
        }
    }

    public static final class FusedLocationProviderClient {
        private final Context context;

        FusedLocationProviderClient(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Needs a location permission, as the real client does (SecurityException otherwise). */
        public Task<Location> getLastLocation() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return new Task<>(newest);
        }
    }
}

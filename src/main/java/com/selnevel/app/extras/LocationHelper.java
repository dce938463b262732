/*
 * Looks up the device's last known location through the fused location client and turns it into a
 * short place name. The location answer arrives on the main thread. Geocoding then runs on a new
 * thread, stores the result in address and posts the coordinates and name back to the callback on
 * the main thread. The caller must hold location permission before calling fetchLocation.
 */
package com.selnevel.app.extras;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {
    private FusedLocationProviderClient fusedLocationClient;
    private Context context;
    private LocationCallback callback;
    /**
     * Written by the geocoding thread and null until the first fetch finishes; getAddress reads
     * it.
     */
    private String address;

    public LocationHelper(Context context, LocationCallback callback) {
        this.context = context;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.callback = callback;
    }

    public void fetchLocation() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // The last location can be null, e.g. when no fix has been recorded. In that
                    // case only an error is logged and the callback is never called.
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();

                        // Geocoding blocks on the network, so it runs off the main thread; the
                        // callback comes back on the main thread.
                        new Thread(() -> {
                            // Get address from coordinates
                            address = getAddressFromCoordinates(latitude, longitude);

                            // Log the values
                            Log.d("@@@", "Location Saved: Latitude: " + latitude + ", Longitude: " + longitude);
                            Log.d("@@@", "Address: " + address);

                            // Callback with extracted values
                            if (callback != null) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onLocationFetched(latitude, longitude, address));
                            }
                        }).start();
                    } else {
                        Log.e("@@@", "Location is null");
                    }
                });
    }

    /**
     * Returns the place name from the latest finished fetch, or null before any has finished; the
     * callback is the way to know when it is ready.
     */
    public String getAddress() {
        return address;
    }

    private String getAddressFromCoordinates(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Asks for at most one result for the coordinates.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                // Construct a descriptive address string
                String city = address.getLocality(); // City name
                String district = address.getSubAdminArea(); // District/County
                String state = address.getAdminArea(); // State/Province
                String country = address.getCountryName(); // Country

                // Use district as fallback if city is unavailable
                if (city == null) {
                    city = district;
                }
                // Example: with no locality but district D, state S and country C this gives "D,
                // S, C"; with neither locality nor district it gives "S, C".
                return (city != null ? city + ", " : "") + state + ", " + country;
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("@@@", "Geocoder failed: " + e.getMessage());
        }
        // Also returned when the geocoder finds nothing or throws, so the callback always receives
        // a string.
        return "Location not found";
    }

    public interface LocationCallback {
        void onLocationFetched(double latitude, double longitude, String address);
    }
}

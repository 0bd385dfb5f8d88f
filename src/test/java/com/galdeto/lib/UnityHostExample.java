/*
 * Runs the plugin once as Unity would and prints each answer rather than asserting it. It reuses
 * LocationManagerXTest's device setup, sets the network operator from the "operator" property and
 * turns GPS on. It then asks SMSCode for the current country and feeds that zone into the
 * verification request. Finally it runs the location cycle and prints the status after each step.
 */
package com.galdeto.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: the host that calls the plugin's public static methods, as the game's
 * scripts do, on Robolectric's device. Input comes from system properties: operator (MCC+MNC),
 * phone, lat and lon (a GPS fix). Not run by a plain "mvn test"; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Builds a callback that prints "label: answer".
     */
    private static ISMSCodeCallback print(final String label) {
        return new ISMSCodeCallback() {
            @Override
            public void onResult(String string) {
                System.out.println(label + ": " + string);
            }
        };
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = LocationManagerXTest.startUnityActivity();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperator(System.getProperty("operator", "46000"));
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        SMSCode.init("appkey", "appsecret");
        // A one-element array lets the anonymous callback hand the zone back, since it can only
        // capture final locals.
        final String[] zone = new String[1];
        SMSCode.getCurrentCountry(new ISMSCodeCallback() {
            @Override
            public void onResult(String string) {
                zone[0] = string;
                print("current country").onResult(string);
            }
        });
        SMSCode.getSupportedCountries(print("supported countries"));
        // zone[0] is read right after the call. SMSCodeTest shows the answer arrives before the
        // call returns; otherwise null would be sent as the zone.
        SMSCode.getVerificationCode(zone[0], System.getProperty("phone", "13800138000"), print("verification code"));

        LocationManagerX.startLocation();
        System.out.println("status: " + LocationManagerX.getStatus());
        LocationManagerXTest.waitWhileInitializing(locationManager,
                Double.parseDouble(System.getProperty("lat", "39.9")), Double.parseDouble(System.getProperty("lon", "116.4")));
        System.out.println("status: " + LocationManagerX.getStatus());
        System.out.println("location: " + LocationManagerX.getLocation());
        LocationManagerX.stopLocation();
        System.out.println("status: " + LocationManagerX.getStatus());
    }
}

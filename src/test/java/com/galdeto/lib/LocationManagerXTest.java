/*
 * Checks LocationManagerX's start, wait and stop cycle on Robolectric's simulated device. Each
 * test builds an activity with location granted and no network, clears the static singleton, calls
 * startLocation and then feeds GPS fixes while advancing every looper until the status leaves
 * Initializing. It then checks the status and the "lon,lat" string. The singleton and
 * UnityPlayer.currentActivity are static and shared by all tests, so setUp and tearDown reset them
 * around each one.
 */
package com.galdeto.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerXTest {
    /**
     * Location service of the activity built in setUp; tests switch its GPS provider and push
     * fixes through its shadow.
     */
    private LocationManager locationManager;

    /**
     * The device as the game finds it: Unity's activity, location permitted, and no network, so
     * that the AMap SDK reaches for no server.
     */
    static Activity startUnityActivity() {
        // setup() takes the activity through create, start and resume, so it is a running activity
        // when the plugin reads it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static field that the plugin reads; every call overwrites whatever an earlier test left
        // there.
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return activity;
    }

    @Before
    public void setUp() {
        locationManager = (LocationManager) startUnityActivity().getSystemService(Context.LOCATION_SERVICE);
        // The instance outlives a test, so it is cleared before each test as well as after.
        LocationManagerX.instance = null;
    }

    @After
    public void tearDown() {
        LocationManagerX.stopLocation();
        // Dereferences instance, so each test must leave it non-null; every test here calls
        // startLocation first.
        LocationManagerX.instance.locationClient.onDestroy();
        LocationManagerX.instance = null;
    }

    /**
     * Lets a second of device time pass, 30 times at most, while the status is Initializing,
     * reporting the GPS fix (latitude, longitude) each time when one is given.
     */
    static void waitWhileInitializing(LocationManager locationManager, double... latLon) throws InterruptedException {
        // The status is checked before each round, so at most 30 rounds run: up to 30 s of device
        // time and about 3 s of wall time.
        for (int i = 0; i < 30 && LocationManagerX.getStatus() == LocationManagerX.Initializing; i++) {
            // Only exactly two values make a fix; with none, as in errorFromAMapTurnsFailed, the
            // loop only moves the clock.
            if (latLon.length == 2) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latLon[0]);
                fix.setLongitude(latLon[1]);
                // Each round builds a new fix stamped with the advanced device uptime, so every
                // fix is as recent as the clock.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(locationManager).simulateLocation(fix);
            }
            // A real sleep lets the SDK's own threads run, since idleFor only moves Robolectric's
            // clock.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The AMap SDK works on loopers of its own: let them catch up with the clock.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips the main looper, already advanced above, and loopers whose thread has
                // ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /**
     * Expects longitude first: "116.4,39.9" splits into two parts, and each must match within
     * 0.0001 degrees. A null string throws at split.
     */
    private static void assertLonLat(double lon, double lat, String location) {
        String[] lonLat = location.split(",");
        assertEquals(2, lonLat.length);
        assertEquals(lon, Double.parseDouble(lonLat[0]), 0.0001);
        assertEquals(lat, Double.parseDouble(lonLat[1]), 0.0001);
    }

    @Test
    public void fixInChinaRunsAndComesBackInWgs84AndIsKeptAfterStop() throws InterruptedException {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No location exists before the first start.
        assertNull(LocationManagerX.getLocation());

        LocationManagerX.startLocation();
        assertEquals(LocationManagerX.Initializing, LocationManagerX.getStatus());
        // The returned string must equal the fed fix to within 0.0001 degrees, longitude first.
        waitWhileInitializing(locationManager, 39.9, 116.4);
        assertEquals(LocationManagerX.Running, LocationManagerX.getStatus());
        String location = LocationManagerX.getLocation();
        assertLonLat(116.4, 39.9, location);

        LocationManagerX.stopLocation();
        assertEquals(LocationManagerX.Stopped, LocationManagerX.getStatus());
        // Stopping keeps the last string rather than clearing it.
        assertEquals(location, LocationManagerX.getLocation());
    }

    @Test
    public void fixOutsideChinaComesBackAsGiven() throws InterruptedException {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationManagerX.startLocation();
        // A negative longitude must keep its sign through the string.
        waitWhileInitializing(locationManager, 51.5, -0.12);
        assertEquals(LocationManagerX.Running, LocationManagerX.getStatus());
        assertLonLat(-0.12, 51.5, LocationManagerX.getLocation());
    }

    @Test
    public void errorFromAMapTurnsFailed() throws InterruptedException {
        // With GPS off and no network no fix can arrive. If the status stayed Initializing for all
        // 30 rounds, the Failed check would fail.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationManagerX.startLocation();
        waitWhileInitializing(locationManager);
        assertEquals(LocationManagerX.Failed, LocationManagerX.getStatus());
        assertNull(LocationManagerX.getLocation());
    }
}

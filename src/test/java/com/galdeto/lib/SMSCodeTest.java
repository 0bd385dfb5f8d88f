/*
 * Checks SMSCode's static calls against the SMSSDK stub. Each call must answer exactly once
 * through the callback before it returns, and the answers are collected in order and compared as
 * one list. setUp clears SMSCode's static key, sec and inited flag, so one test's init cannot
 * carry into the next. A failed request is expected to answer with an empty string.
 */
package com.galdeto.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMSCodeTest {
    /** Keeps every answer, as the game's callback would receive them. */
    private final List<String> answers = new ArrayList<String>();
    /**
     * Appends rather than overwrites, so the assertion sees both the count and the order of
     * answers.
     */
    private final ISMSCodeCallback callback = new ISMSCodeCallback() {
        @Override
        public void onResult(String string) {
            answers.add(string);
        }
    };

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SMSCode.key = null;
        SMSCode.sec = null;
        // Without this reset, laterInitHasNoEffect shows that a test's init would stick for every
        // later test.
        SMSCode.inited = false;
    }

    private void setOperators(String network, String sim) {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator(network);
        shadowOf(tm).setSimOperator(sim);
    }

    @Test
    public void currentCountryIsTheZoneOfTheNetworkElseTheSimOperator() {
        // The network code "46000" starts with the stub's MCC 460, so the answer is "86". With an
        // empty network code the SIM's "23410" is used instead, matching 234 and giving "44".
        setOperators("46000", "23410");
        SMSCode.getCurrentCountry(callback);
        setOperators("", "23410");
        SMSCode.getCurrentCountry(callback);
        setOperators("99901", "");
        SMSCode.getCurrentCountry(callback);
        assertEquals(Arrays.asList("86", "44", "42"), answers);
    }

    @Test
    public void supportedCountriesAreTheZonesJoinedByCommas() {
        SMSCode.init("key", "secret");
        SMSCode.getSupportedCountries(callback);
        // The stub's table order: China, United States, United Kingdom, Germany, Japan.
        assertEquals(Arrays.asList("86,1,44,49,81"), answers);
    }

    @Test
    public void verificationCodeIsRequestedForAPhoneNumberOnly() {
        SMSCode.init("key", "secret");
        SMSCode.getVerificationCode("86", "13800138000", callback);
        // An empty phone fails the stub's digits-only check, so an empty string is expected.
        SMSCode.getVerificationCode("86", "", callback);
        assertEquals(Arrays.asList("success", ""), answers);
    }

    @Test
    public void requestBeforeInitHasNoKeyAndFails() {
        SMSCode.getSupportedCountries(callback);
        assertEquals(Arrays.asList(""), answers);
    }

    @Test
    public void laterInitHasNoEffect() {
        SMSCode.init("key", "secret");
        SMSCode.getVerificationCode("86", "13800138000", callback);
        // Both requests still answer "success", so the first key stays in use.
        SMSCode.init("", "");
        SMSCode.getVerificationCode("86", "13800138000", callback);
        assertEquals(Arrays.asList("success", "success"), answers);
    }
}

/*
 * Exposes SMSSDK through static calls, runs each request on the UI thread of Unity's current
 * activity and returns results as strings through ISMSCodeCallback. The SDK is initialized once,
 * on first use, with credentials that init must store first. Country lookup uses the telephony
 * operator code. The other requests register a handler that removes every handler as soon as any
 * event arrives.
 */
package com.galdeto.lib;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSCode {
    static String key;
    static String sec;
    
    /**
     * Set before initSDK runs, so a failing initSDK is not tried again.
     */
    static boolean inited = false;
    /**
     * Reads key and sec at first use, so calling init afterwards does not change the credentials
     * the SDK already has.
     */
    static void _init(Context act) {
    	if (!inited) {
        	SMSCode.inited = true;
            SMSSDK.initSDK(act, SMSCode.key, SMSCode.sec);
        }
    }
    
    public static void init(String key, String sec) {
    	SMSCode.key = key;
    	SMSCode.sec = sec;
    }
    
    /**
     * Returns the operator string (MCC followed by MNC), falling back to the SIM operator when the
     * network one is empty; the result can still be empty.
     */
    private static String getMCC() {
    	TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    
    	String networkOperator = tm.getNetworkOperator();
		if (TextUtils.isEmpty(networkOperator)) {
		   networkOperator = tm.getSimOperator();
		}
		
		return networkOperator;
    }
    
    public static void getCurrentCountry(final ISMSCodeCallback callback) {
    	final Activity act = UnityPlayer.currentActivity;
        act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SMSCode._init(act);
		    	
		        String[] country = null;
		        String mcc = getMCC();
		        if (!TextUtils.isEmpty(mcc)) {
		            country = SMSSDK.getCountryByMCC(mcc);
		        }
		        
		        // Covers both an empty operator code and a lookup that finds nothing; in either
		        // case the fixed "42" is reported.
		        if (country == null) {
		        	Log.w("SMSSDK", "no country found by MCC: " + mcc);
		        	callback.onResult("42");
		        } else {
		        	callback.onResult(country[2]);
		        }
			}
        });
    }
    
    public static void getSupportedCountries(ISMSCodeCallback callback) {
        getSupportedCountries(UnityPlayer.currentActivity, callback);
    }
    
    public static void getSupportedCountries(final Activity act, final ISMSCodeCallback callback) {
        act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SMSCode._init(act);
		    	
		        EventHandler eventHandler = new EventHandler() {
					public void afterEvent(int event, int result, Object data) {
						// Every handler is removed on the first event of any kind, so an event
						// other than 1 ends the request without the callback ever being called.
						SMSSDK.unregisterAllEventHandler();
						
						// event 1: supported countries
						if (event == 1) {
							// result -1: completed
							if (result == -1) {
								// Joins the zone values with commas, so zones a and b give "a,b";
								// an empty list gives "", the same string a failure reports.
								StringBuffer sb = new StringBuffer();
								String divider = "";
								
								for (@SuppressWarnings("unchecked")
								HashMap<String, Object> country : (ArrayList<HashMap<String, Object>>)data) {
									String code = (String) country.get("zone");
									sb.append(divider);
									divider = ",";
									sb.append(code);
								}
								
								callback.onResult(sb.toString());
							} else {
								callback.onResult("");
							}
						}
					}
				};
				
				// Removing all handlers first means a request still waiting for its reply loses
				// its handler, and its callback is never called.
				SMSSDK.unregisterAllEventHandler();
		        SMSSDK.registerEventHandler(eventHandler);
		        SMSSDK.getSupportedCountries();
			}
        });
    }
    
    public static void getVerificationCode(final String country, final String phone, final ISMSCodeCallback callback) {
    	getVerificationCode(UnityPlayer.currentActivity, country, phone, callback);
    }
    
    public static void getVerificationCode(final Activity act, final String country, final String phone, final ISMSCodeCallback callback) {
        act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SMSCode._init(act);
		    	
		        EventHandler eventHandler = new EventHandler() {
					public void afterEvent(int event, int result, Object data) {
						// Same teardown as for supported countries; only event 2 reaches the
						// callback.
						SMSSDK.unregisterAllEventHandler();
						
						// event 2: verification code requested
						if (event == 2) {
							// result -1: completed
		                    if (result == -1) {
		                    	callback.onResult("success");
		                    } else {
		                    	callback.onResult("");
		                    }
		                }
					}
				};
				
				SMSSDK.unregisterAllEventHandler();
		        SMSSDK.registerEventHandler(eventHandler);
		        SMSSDK.getVerificationCode(country, phone);
			}
        });
    }
}

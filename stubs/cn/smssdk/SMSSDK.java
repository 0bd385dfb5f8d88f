// Stand-in for the SMS service's SDK (not served by any registry): a small working replacement
// with only what SMSCode calls. Events go to the registered handlers on the caller's thread:
// event 1 supported countries, event 2 verification code requested; result -1 completed, 0 error.
package cn.smssdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SMSSDK {
    // name, MCC, zone code
    private static final String[][] COUNTRIES = {
        {"China", "460", "86"},
        {"United States", "310", "1"},
        {"United Kingdom", "234", "44"},
        {"Germany", "262", "49"},
        {"Japan", "440", "81"},
    };

    private static String appKey;
    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();

    public static void initSDK(Context context, String appKey, String appSecret) {
        SMSSDK.appKey = appKey;
    }

    /** Looks up the first three digits of an operator string (MCC+MNC); null when none matches. */
    public static String[] getCountryByMCC(String mcc) {
        for (String[] country : COUNTRIES) {
            if (mcc.startsWith(country[1])) {
                return country.clone();
            }
        }
        return null;
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getSupportedCountries() {
        if (!hasKey()) {
            afterEvent(1, 0, new Throwable("no app key"));
            return;
        }
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (String[] country : COUNTRIES) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", country[0]);
            map.put("mcc", country[1]);
            map.put("zone", country[2]);
            list.add(map);
        }
        afterEvent(1, -1, list);
    }

    public static void getVerificationCode(String zone, String phone) {
        if (!hasKey()) {
            afterEvent(2, 0, new Throwable("no app key"));
        } else if (!isZone(zone)) {
            afterEvent(2, 0, new Throwable("unknown zone: " + zone));
        } else if (phone == null || !phone.matches("[0-9]+")) {
            afterEvent(2, 0, new Throwable("invalid phone number: " + phone));
        } else {
            // Completes at once with no data and sends no SMS, whereas the real SDK asks its
            // server to text a code to the phone.
            afterEvent(2, -1, null);
        }
    }

    private static boolean hasKey() {
        return appKey != null && !appKey.isEmpty();
    }

    private static boolean isZone(String zone) {
        for (String[] country : COUNTRIES) {
            if (country[2].equals(zone)) {
                return true;
            }
        }
        return false;
    }

    // Over a copy: SMSCode's handlers unregister inside afterEvent.
    private static void afterEvent(int event, int result, Object data) {
        for (EventHandler handler : new ArrayList<EventHandler>(handlers)) {
            handler.afterEvent(event, result, data);
        }
    }
}

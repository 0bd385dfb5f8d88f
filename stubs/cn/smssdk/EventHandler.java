// Stand-in for the SMS service's SDK (not served by any registry): a small working replacement
// with only what SMSCode calls. Receives the SDK's events; SMSCode overrides afterEvent.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}

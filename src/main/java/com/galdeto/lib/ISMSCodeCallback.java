/*
 * Callback interface through which the SMS helpers return a string result.
 */
package com.galdeto.lib;

public interface ISMSCodeCallback {
    void onResult(String string);
}

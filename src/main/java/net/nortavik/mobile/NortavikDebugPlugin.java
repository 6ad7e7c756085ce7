/*
 * Exposes one web-callable method that writes the given message to logcat at debug level under a
 * fixed tag, then resolves with no data.
 */
package net.nortavik.mobile;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NortavikDebug")
public class NortavikDebugPlugin extends Plugin {
    private static final String TAG = "NORTAVIK_IME";

    @PluginMethod
    public void logKeyboardEvent(PluginCall call) {
        String message = call.getString("message", "");
        // A missing or null message is logged as an empty string rather than failing.
        Log.d(TAG, message != null ? message : "");
        call.resolve();
    }
}

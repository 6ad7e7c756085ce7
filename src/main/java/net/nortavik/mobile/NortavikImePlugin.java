/*
 * Lets the web layer prepare the native side for text entry. The plugin method runs on the web
 * view's UI thread: it focuses the web view, restarts input on it and asks for the soft keyboard.
 * It then resolves with "prepared" and, when it can be read, the current keyboard's locale. If the
 * bridge or web view is missing, it resolves with an empty object. An exception during preparation
 * rejects the call with the exception's message.
 */
package net.nortavik.mobile;

import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NortavikIme")
public class NortavikImePlugin extends Plugin {
    /**
     * Prefers the BCP 47 language tag (API 24 and later) and falls back to the older locale
     * string. Blank values count as absent, and any exception gives null.
     */
    private String resolveKeyboardLocale(InputMethodManager inputMethodManager) {
        if (inputMethodManager == null) {
            return null;
        }

        try {
            InputMethodSubtype subtype = inputMethodManager.getCurrentInputMethodSubtype();
            if (subtype == null) {
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String languageTag = subtype.getLanguageTag();
                if (languageTag != null && !languageTag.trim().isEmpty()) {
                    return languageTag;
                }
            }

            String locale = subtype.getLocale();
            if (locale != null && !locale.trim().isEmpty()) {
                return locale;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    @PluginMethod
    public void prepareTextInput(PluginCall call) {
        // Resolves instead of rejecting, with no "prepared" key, so callers can tell that nothing
        // was done.
        if (bridge == null || bridge.getWebView() == null) {
            call.resolve(new JSObject());
            return;
        }

        // Focus and input method calls must run on the view's UI thread, so the work is posted
        // there and the call is resolved from inside the posted task.
        bridge.getWebView().post(() -> {
            try {
                bridge.getWebView().requestFocus();
                bridge.getWebView().requestFocusFromTouch();

                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // restartInput makes the keyboard reload the web view's editor info before
                    // showSoftInput is asked to show it. SHOW_IMPLICIT marks the request as not
                    // coming directly from the user.
                    inputMethodManager.restartInput(bridge.getWebView());
                    inputMethodManager.showSoftInput(bridge.getWebView(), InputMethodManager.SHOW_IMPLICIT);
                }

                JSObject result = new JSObject();
                result.put("prepared", true);
                // The locale is read after the restart, so it reflects whichever keyboard subtype
                // is current at that moment.
                String keyboardLocale = resolveKeyboardLocale(inputMethodManager);
                if (keyboardLocale != null) {
                    result.put("keyboardLocale", keyboardLocale);
                }
                call.resolve(result);
            } catch (Exception error) {
                // The rejection carries the exception message, which may be null.
                call.reject(error.getMessage());
            }
        });
    }
}

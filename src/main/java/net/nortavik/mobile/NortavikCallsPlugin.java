package net.nortavik.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * The page's side of NortavikCallState: the cached FCM token, the pending call action stored by
 * the incoming-call screens, and the active call that CallOverlayWindow shows while the app is in
 * the background. startedAt is an ISO-8601 instant, as the page's Date.toISOString() gives it.
 */
@CapacitorPlugin(name = "NortavikCalls")
public class NortavikCallsPlugin extends Plugin {
    @PluginMethod
    public void getFcmToken(PluginCall call) {
        String token = NortavikCallState.getFcmToken(getContext());
        JSObject result = new JSObject();
        // null until FCM has handed out a token.
        result.put("token", token == null ? JSONObject.NULL : token);
        call.resolve(result);
    }

    /**
     * Read-once: a second call answers null until a new action is stored.
     */
    @PluginMethod
    public void consumePendingAction(PluginCall call) {
        String payload = NortavikCallState.consumePendingAction(getContext());
        JSObject result = new JSObject();
        try {
            result.put("action", payload == null ? JSONObject.NULL : new JSObject(payload));
        } catch (Exception error) {
            // An unreadable payload is dropped like a consumed one.
            result.put("action", JSONObject.NULL);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void setActiveCall(PluginCall call) {
        String callId = call.getString("callId");
        if (callId == null || callId.trim().isEmpty()) {
            call.reject("callId is required");
            return;
        }
        NortavikCallState.storeActiveOverlayCall(
            getContext(),
            callId,
            call.getString("chatId"),
            call.getString("contactName"),
            call.getString("contactInitials"),
            call.getString("startedAt")
        );
        call.resolve();
    }

    @PluginMethod
    public void clearActiveCall(PluginCall call) {
        NortavikCallState.clearActiveOverlayCall(getContext());
        CallOverlayWindow.getInstance(getContext()).hide();
        call.resolve();
    }
}

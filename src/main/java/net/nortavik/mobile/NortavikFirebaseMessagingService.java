/*
 * Handles push token refreshes and data messages. Non-empty tokens are cached through
 * NortavikCallState. Data messages are routed by their "type" field: update notices go to the
 * update coordinator, and a cancelled call removes the notification, incoming activity, overlay
 * and foreground service. An incoming call starts the foreground service unless the app is visible
 * on an awake screen.
 */
package net.nortavik.mobile;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NortavikFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Null or empty tokens are not cached, so the last good token stays in place.
        if (token != null && !token.isEmpty()) {
            NortavikCallState.cacheFcmToken(getApplicationContext(), token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        String type = data.get("type");
        if ("update_available".equals(type)) {
            // Background checks are scheduled before the push itself is handled. App visibility is
            // passed along so the coordinator can respond differently when the app is in front.
            MobileUpdateCoordinator.ensureBackgroundChecksScheduled(this);
            MobileUpdateCoordinator.handleUpdatePush(this, data, MainActivity.isAppVisible());
            return;
        }
        if ("incoming_call_cancelled".equals(type)) {
            String callId = data.get("callId");
            // Dismiss the heads-up notification.
            NortavikCallState.cancelIncomingCallNotification(this);
            // Close the incoming call UI immediately.
            IncomingCallActivity.dismissIfShowing(callId);
            IncomingCallOverlayWindow.getInstance(this).hide();
            // Stopping goes through startService with a stop action and the call id, so the
            // service tears itself down for that call.
            Intent stopIntent = new Intent(this, IncomingCallForegroundService.class);
            stopIntent.setAction("net.nortavik.mobile.action.STOP_INCOMING_CALL_SERVICE");
            stopIntent.putExtra(NortavikCallState.EXTRA_CALL_ID, callId);
            startService(stopIntent);
            return;
        }
        // Any other type, including a missing one, is ignored.
        if (!"incoming_call".equals(type)) {
            return;
        }
        // If the app is already visible and the device interactive, skip the native incoming call flow.
        if (MainActivity.isAppVisible() && NortavikCallState.isDeviceInteractive(this)) {
            return;
        }

        // Start the incoming call foreground service.
        Intent svc = new Intent(this, IncomingCallForegroundService.class);
        svc.setAction("net.nortavik.mobile.action.START_INCOMING_CALL_SERVICE");
        svc.putExtra(NortavikCallState.EXTRA_CALL_ID, data.get("callId"));
        svc.putExtra(NortavikCallState.EXTRA_CHAT_ID, data.get("chatId"));
        svc.putExtra(NortavikCallState.EXTRA_CALL_MODE, data.get("mode"));
        svc.putExtra("callerName", data.get("callerName"));
        svc.putExtra("callerInitials", data.get("callerInitials"));
        svc.putExtra("callerAvatarUrl", data.get("callerAvatarUrl"));
        svc.putExtra("callerColor", data.get("callerColor"));
        // From API 26 a background start must use startForegroundService, and the service then has
        // to call startForeground soon after or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc);
        } else {
            startService(svc);
        }
    }
}

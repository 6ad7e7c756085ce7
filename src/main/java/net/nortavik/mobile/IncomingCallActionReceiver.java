package net.nortavik.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Answer and Decline from the call notification and the overlay. Does what IncomingCallActivity's
 * buttons do: stores the pending action, stops the ringing service and opens MainActivity on the
 * call.
 */
public class IncomingCallActionReceiver extends BroadcastReceiver {
    static final String ACTION_ACCEPT = "net.nortavik.mobile.action.ACCEPT_CALL";
    static final String ACTION_REJECT = "net.nortavik.mobile.action.REJECT_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action;
        if (ACTION_ACCEPT.equals(intent.getAction())) {
            action = "accept";
        } else if (ACTION_REJECT.equals(intent.getAction())) {
            action = "reject";
        } else {
            // Other actions do nothing.
            return;
        }
        String callId = intent.getStringExtra(NortavikCallState.EXTRA_CALL_ID);
        String chatId = intent.getStringExtra(NortavikCallState.EXTRA_CHAT_ID);
        String mode = intent.getStringExtra(NortavikCallState.EXTRA_CALL_MODE);

        // Same payload as IncomingCallActivity.persistPendingAction.
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", action);
            payload.put("callId", callId);
            payload.put("chatId", chatId);
            payload.put("mode", mode);
            payload.put("backgroundAfterAction", "reject".equals(action));
            NortavikCallState.storePendingAction(context, payload.toString());
        } catch (Exception ignored) { }

        // Ends the ringing, the notification, the overlay and the full-screen activity.
        Intent stop = new Intent(context, IncomingCallForegroundService.class);
        stop.setAction(IncomingCallForegroundService.ACTION_STOP);
        stop.putExtra(NortavikCallState.EXTRA_CALL_ID, callId);
        try { context.startService(stop); } catch (Exception ignored) { }

        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        open.putExtra(NortavikCallState.EXTRA_OPEN_ACTIVE_CALL, true);
        open.putExtra(NortavikCallState.EXTRA_CALL_ID, callId);
        open.putExtra(NortavikCallState.EXTRA_CHAT_ID, chatId);
        open.putExtra(NortavikCallState.EXTRA_CALL_MODE, mode);
        // A receiver runs in the background, so the start goes through a PendingIntent that opts
        // in to the background activity start.
        NortavikCallState.sendIncomingCallPendingIntent(
            context,
            PendingIntent.getActivity(context, 1005, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        );
    }
}

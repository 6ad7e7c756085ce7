/*
 * Keeps the app's call-related state and Android plumbing in one static helper. One private
 * SharedPreferences file holds the cached push token, a one-shot pending action payload and the
 * fields of an active overlay call. Other methods create the ringing and overlay notification
 * channels, briefly wake the screen, and set up activity windows so they show over the lock
 * screen. The incoming-call activity is started once right away and again at two fixed delays. The
 * notification is cancelled by its fixed id.
 */
package net.nortavik.mobile;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

final class NortavikCallState {
    /**
     * Every preference key declared below is stored in this single file.
     */
    static final String PREFS_NAME = "nortavik.calls";
    static final String KEY_FCM_TOKEN = "fcm_token";
    static final String KEY_PENDING_ACTION = "pending_action";
    static final String KEY_ACTIVE_OVERLAY_CALL_ID = "active_overlay_call_id";
    static final String KEY_ACTIVE_OVERLAY_CHAT_ID = "active_overlay_chat_id";
    static final String KEY_ACTIVE_OVERLAY_CONTACT_NAME = "active_overlay_contact_name";
    static final String KEY_ACTIVE_OVERLAY_CONTACT_INITIALS = "active_overlay_contact_initials";
    static final String KEY_ACTIVE_OVERLAY_STARTED_AT = "active_overlay_started_at";
    static final String CHANNEL_ID = "nortavik_calls";
    static final String OVERLAY_CHANNEL_ID = "nortavik_calls_overlay";
    /**
     * The incoming-call notification is cancelled by this id, so whatever posts it must use the
     * same id.
     */
    static final int NOTIFICATION_ID = 47071;
    static final String EXTRA_OPEN_ACTIVE_CALL = "openActiveCall";
    static final String EXTRA_CHAT_ID = "chatId";
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_CALL_MODE = "mode";
    /**
     * 122_000 ms is 122 seconds.
     */
    static final long INCOMING_CALL_RING_TIMEOUT_MS = 122_000L;
    private static final String WAKE_LOCK_TAG = "nortavik:incoming_call";
    /**
     * Both delays are measured from the moment launchIncomingCallActivity posts them, not from
     * each other, so launches happen at about 0, 250 and 900 ms.
     */
    private static final long[] INCOMING_CALL_ACTIVITY_RETRY_DELAYS_MS = new long[] { 250L, 900L };

    private NortavikCallState() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's uid.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void cacheFcmToken(Context context, String token) {
        // apply() writes to disk in the background, but a later getFcmToken in the same process
        // already sees the new value in memory.
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    static String getFcmToken(Context context) {
        return prefs(context).getString(KEY_FCM_TOKEN, null);
    }

    static void storePendingAction(Context context, String payload) {
        prefs(context).edit().putString(KEY_PENDING_ACTION, payload).apply();
    }

    /**
     * Returns the stored payload and removes it, so each stored payload is handed out once. It
     * returns null when nothing is pending.
     */
    static String consumePendingAction(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(KEY_PENDING_ACTION, null);
        if (value != null) {
            // Removal happens only when a value was found, so an empty read does not start a
            // write.
            prefs.edit().remove(KEY_PENDING_ACTION).apply();
        }
        return value;
    }

    static void storeActiveOverlayCall(
        Context context,
        String callId,
        String chatId,
        String contactName,
        String contactInitials,
        String startedAt
    ) {
        // All five fields go through one editor and one apply(), so they are committed together
        // rather than field by field.
        prefs(context)
            .edit()
            .putString(KEY_ACTIVE_OVERLAY_CALL_ID, callId)
            .putString(KEY_ACTIVE_OVERLAY_CHAT_ID, chatId)
            .putString(KEY_ACTIVE_OVERLAY_CONTACT_NAME, contactName)
            .putString(KEY_ACTIVE_OVERLAY_CONTACT_INITIALS, contactInitials)
            .putString(KEY_ACTIVE_OVERLAY_STARTED_AT, startedAt)
            .apply();
    }

    static void clearActiveOverlayCall(Context context) {
        // Removes the same five keys that storeActiveOverlayCall writes, so getActiveOverlayCall
        // returns null afterwards.
        prefs(context)
            .edit()
            .remove(KEY_ACTIVE_OVERLAY_CALL_ID)
            .remove(KEY_ACTIVE_OVERLAY_CHAT_ID)
            .remove(KEY_ACTIVE_OVERLAY_CONTACT_NAME)
            .remove(KEY_ACTIVE_OVERLAY_CONTACT_INITIALS)
            .remove(KEY_ACTIVE_OVERLAY_STARTED_AT)
            .apply();
    }

    static ActiveOverlayCall getActiveOverlayCall(Context context) {
        SharedPreferences prefs = prefs(context);
        String callId = prefs.getString(KEY_ACTIVE_OVERLAY_CALL_ID, null);
        // The call id alone decides whether a call is stored. A missing or empty id means no
        // active call, whatever the other keys hold.
        if (callId == null || callId.isEmpty()) {
            return null;
        }
        // Missing fields fall back to defaults: chat id "", a fixed contact name, initials "N" and
        // a null start time.
        return new ActiveOverlayCall(
            callId,
            prefs.getString(KEY_ACTIVE_OVERLAY_CHAT_ID, ""),
            prefs.getString(KEY_ACTIVE_OVERLAY_CONTACT_NAME,
                "\u0420\u2014\u0420\u0406\u0420\u0455\u0420\u0405\u0420\u0455\u0420\u0454"),
            prefs.getString(KEY_ACTIVE_OVERLAY_CONTACT_INITIALS, "N"),
            prefs.getString(KEY_ACTIVE_OVERLAY_STARTED_AT, null)
        );
    }

    /**
     * Does nothing below API 26, where notification channels do not exist.
     */
    static void ensureCallChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // If the channel exists but is below IMPORTANCE_HIGH (4), delete and recreate.
        NotificationChannel existing = manager.getNotificationChannel(CHANNEL_ID);
        // Android does not let an app raise the importance of an existing channel, so deleting it
        // is the only way to get back to high. For example, importance 3 (DEFAULT) is below 4, so
        // the channel is recreated at 4.
        if (existing != null && existing.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
            manager.deleteNotificationChannel(CHANNEL_ID);
            existing = null;
        }

        // A channel that is already high is left alone, so the user's other changes to it are
        // kept.
        if (existing == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Вызовы НЕОГРАМ",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Входящие звонки НЕОГРАМ");
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.parseColor("#54F8FF"));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The sound is the device's default ringtone, tagged with ringtone usage so the system
            // treats it as a ringing call and not a short alert.
            channel.setSound(
                Settings.System.DEFAULT_RINGTONE_URI,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the silent, low-importance channel used by the overlay's foreground service. Unlike
     * ensureCallChannel, it never recreates a channel that already exists.
     */
    static void ensureOverlayServiceChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        NotificationChannel existing = manager.getNotificationChannel(OVERLAY_CHANNEL_ID);
        if (existing == null) {
            NotificationChannel channel = new NotificationChannel(
                OVERLAY_CHANNEL_ID,
                "НЕОГРАМ overlay calls",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Foreground service for compact incoming call overlay");
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            // VISIBILITY_SECRET hides this service notification on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Turns the screen on for a short time with a full-brightness wake lock. A missing
     * PowerManager or any exception makes this a silent no-op.
     */
    static void wakeDevice(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }

            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                WAKE_LOCK_TAG
            );
            // The timed acquire releases itself after 5 seconds, so nothing has to call release().
            // ON_AFTER_RELEASE keeps the screen on a little longer after that.
            wakeLock.acquire(5_000L);
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    static boolean isDeviceInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as interactive. In the push handler, that case skips the
        // native call UI when the app is visible.
        return powerManager == null || powerManager.isInteractive();
    }

    static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return false;
        }

        // True if the device is locked behind credentials or if any keyguard is showing, even one
        // without security.
        return keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
    }

    /**
     * Wakes the device and lets the activity show over the keyguard and turn the screen on,
     * without dismissing the keyguard. API 27 and later use the activity methods, and the window
     * flags are added on every version as well.
     */
    static void prepareIncomingCallWindow(Activity activity) {
        wakeDevice(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }

        activity.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }

    /**
     * Does the same as prepareIncomingCallWindow but also tries to remove the keyguard. On a
     * secure lock screen this can ask the user to unlock.
     */
    static void prepareMainCallWindow(Activity activity) {
        wakeDevice(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        }

        activity.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                // Dismissal is requested only while a keyguard is showing, and with a null
                // callback the result is not observed.
                keyguardManager.requestDismissKeyguard(activity, null);
            }
        }
    }

    static Intent buildIncomingCallActivityIntent(
        Context context,
        String callId,
        String chatId,
        String mode,
        String callerName,
        String callerInitials,
        String callerAvatarUrl,
        String callerColor
    ) {
        // NEW_TASK is required when starting from a non-activity context such as a service.
        // SINGLE_TOP with CLEAR_TOP delivers repeated launches to an existing instance instead of
        // stacking copies.
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        intent.putExtra(EXTRA_CALL_MODE, mode);
        // The caller keys are plain strings, not constants, so the receiving side must use exactly
        // these names.
        intent.putExtra("callerName", callerName);
        intent.putExtra("callerInitials", callerInitials);
        intent.putExtra("callerAvatarUrl", callerAvatarUrl);
        intent.putExtra("callerColor", callerColor);
        return intent;
    }

    /**
     * Wakes the device, then starts the incoming-call activity now and again at each retry delay.
     * Thanks to the intent flags, a repeat that arrives after the first launch succeeded reaches
     * the same activity.
     */
    static void launchIncomingCallActivity(
        Context context,
        String callId,
        String chatId,
        String mode,
        String callerName,
        String callerInitials,
        String callerAvatarUrl,
        String callerColor
    ) {
        wakeDevice(context);

        launchIncomingCallActivityOnce(
            context,
            callId,
            chatId,
            mode,
            callerName,
            callerInitials,
            callerAvatarUrl,
            callerColor
        );

        // Posting to the main looper lets the retries run even when this is called from a thread
        // without a Looper, such as a messaging worker.
        Handler handler = new Handler(Looper.getMainLooper());
        for (long retryDelayMs : INCOMING_CALL_ACTIVITY_RETRY_DELAYS_MS) {
            handler.postDelayed(
                () -> launchIncomingCallActivityOnce(
                    context,
                    callId,
                    chatId,
                    mode,
                    callerName,
                    callerInitials,
                    callerAvatarUrl,
                    callerColor
                ),
                retryDelayMs
            );
        }
    }

    /**
     * A null intent is ignored. On Android 14 and later the sender has to opt in explicitly before
     * the PendingIntent can start an activity from the background.
     */
    static void sendIncomingCallPendingIntent(Context context, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                );
                // Request code 0, no fill-in intent, no completion callback, no handler, no
                // required permission, and only the options bundle.
                pendingIntent.send(
                    context,
                    0,
                    null,
                    null,
                    null,
                    null,
                    options.toBundle()
                );
                // Returning here keeps the plain send() below from firing the same intent a second
                // time.
                return;
            }

            // Any failure, such as a cancelled PendingIntent, is swallowed by the catch.
            pendingIntent.send();
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    /**
     * Makes one start attempt. Exceptions are swallowed so that a failing delayed retry cannot
     * crash the main thread's handler.
     */
    private static void launchIncomingCallActivityOnce(
        Context context,
        String callId,
        String chatId,
        String mode,
        String callerName,
        String callerInitials,
        String callerAvatarUrl,
        String callerColor
    ) {
        try {
            context.startActivity(
                buildIncomingCallActivityIntent(
                    context,
                    callId,
                    chatId,
                    mode,
                    callerName,
                    callerInitials,
                    callerAvatarUrl,
                    callerColor
                )
            );
        } catch (Exception ignored) {
            // Best effort only.
        }
    }

    /**
     * Cancels by the fixed id alone, so it removes whichever incoming-call notification is
     * currently shown.
     */
    static void cancelIncomingCallNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Holds the overlay call fields as read from preferences. startedAt can be null when it was
     * never stored.
     */
    static final class ActiveOverlayCall {
        final String callId;
        final String chatId;
        final String contactName;
        final String contactInitials;
        final String startedAt;

        ActiveOverlayCall(String callId, String chatId, String contactName, String contactInitials, String startedAt) {
            this.callId = callId;
            this.chatId = chatId;
            this.contactName = contactName;
            this.contactInitials = contactInitials;
            this.startedAt = startedAt;
        }
    }
}

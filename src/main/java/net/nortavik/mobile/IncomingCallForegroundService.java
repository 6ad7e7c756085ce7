/*
 * A started service that rings for one incoming call and picks how to present it, driven by three
 * intent actions. START uses a silent, hidden notification plus an overlay window when the device
 * is awake, unlocked and the overlay can draw. Otherwise it posts a call notification with answer
 * and decline actions, and also launches the full-screen activity when the screen is off or
 * locked. Ringtone and vibration start only with the overlay or the activity. STOP and the ring
 * timeout tear everything down; HIDE_NOTIFICATION removes only the notification.
 */
package net.nortavik.mobile;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

public class IncomingCallForegroundService extends Service {
    public static final String ACTION_START = "net.nortavik.mobile.action.START_INCOMING_CALL_SERVICE";
    public static final String ACTION_STOP = "net.nortavik.mobile.action.STOP_INCOMING_CALL_SERVICE";
    public static final String ACTION_HIDE_NOTIFICATION = "net.nortavik.mobile.action.HIDE_INCOMING_CALL_NOTIFICATION";

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each START. A STOP naming a different call is ignored, and teardown passes this
     * id to dismissIfShowing.
     */
    private String activeCallId;
    private boolean overlayMode;
    /**
     * Kept so that stopAlerting can end the looping ringtone and the repeating vibration that
     * startAlerting began.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * The same teardown as STOP, minus removeCallbacks, because this runnable is the one now
     * running.
     */
    private final Runnable timeoutRunnable = () -> {
        stopAlerting();
        IncomingCallOverlayWindow.getInstance(this).hide();
        NortavikCallState.cancelIncomingCallNotification(this);
        IncomingCallActivity.dismissIfShowing(activeCallId);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a START_STICKY service after its
        // process died; with no call data left, the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            String callId = intent.getStringExtra("callId");
            // An unknown id on either side counts as a match, so only a STOP that names a
            // different call is ignored.
            if (callId != null && activeCallId != null && !callId.equals(activeCallId)) {
                return START_NOT_STICKY;
            }
            timeoutHandler.removeCallbacks(timeoutRunnable);
            stopAlerting();
            IncomingCallOverlayWindow.getInstance(this).hide();
            NortavikCallState.cancelIncomingCallNotification(this);
            IncomingCallActivity.dismissIfShowing(activeCallId);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_HIDE_NOTIFICATION.equals(action)) {
            NortavikCallState.cancelIncomingCallNotification(this);
            stopForeground(STOP_FOREGROUND_REMOVE);
            // Keeps the timer, ringtone and vibration, so the call keeps ringing while the
            // activity is shown and still times out.
            return START_STICKY;
        }

        if (!ACTION_START.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String callId = intent.getStringExtra("callId");
        String chatId = intent.getStringExtra("chatId");
        String mode = intent.getStringExtra("mode");
        String callerName = intent.getStringExtra("callerName");
        String callerInitials = intent.getStringExtra("callerInitials");
        String callerAvatarUrl = intent.getStringExtra("callerAvatarUrl");
        String callerColor = intent.getStringExtra("callerColor");
        activeCallId = callId;
        // Expanded UI is used when the screen is off or the keyguard is locked. The overlay is
        // used only when neither holds and canDraw reports true.
        boolean shouldLaunchExpandedIncomingUi = !NortavikCallState.isDeviceInteractive(this)
            || NortavikCallState.isDeviceLocked(this);

        overlayMode = !shouldLaunchExpandedIncomingUi && IncomingCallOverlayWindow.getInstance(this).canDraw();
        if (overlayMode) {
            NortavikCallState.ensureOverlayServiceChannel(this);
        } else {
            NortavikCallState.ensureCallChannel(this);
        }
        NortavikCallState.wakeDevice(this);

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        openIntent.putExtra("openActiveCall", true);
        openIntent.putExtra("callId", callId);
        openIntent.putExtra("chatId", chatId);
        openIntent.putExtra("mode", mode);
        // Distinct request codes 1001 to 1004 keep the four PendingIntents from replacing one
        // another. FLAG_UPDATE_CURRENT refreshes their extras when a later call reuses the same
        // code.
        PendingIntent openPending = PendingIntent.getActivity(this, 1001, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent acceptIntent = new Intent(this, IncomingCallActionReceiver.class);
        acceptIntent.setAction("net.nortavik.mobile.action.ACCEPT_CALL");
        acceptIntent.putExtra("callId", callId);
        acceptIntent.putExtra("chatId", chatId);
        acceptIntent.putExtra("mode", mode);
        PendingIntent acceptPending = PendingIntent.getBroadcast(this, 1002, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent rejectIntent = new Intent(this, IncomingCallActionReceiver.class);
        rejectIntent.setAction("net.nortavik.mobile.action.REJECT_CALL");
        rejectIntent.putExtra("callId", callId);
        rejectIntent.putExtra("chatId", chatId);
        rejectIntent.putExtra("mode", mode);
        PendingIntent rejectPending = PendingIntent.getBroadcast(this, 1003, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent fullScreenIntent = NortavikCallState.buildIncomingCallActivityIntent(
            this,
            callId,
            chatId,
            mode,
            callerName,
            callerInitials,
            callerAvatarUrl,
            callerColor
        );
        PendingIntent fullScreenPending = PendingIntent.getActivity(this, 1004, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String safeName = callerName != null && !callerName.isEmpty() ? callerName : "Incoming call";
        String bodyText = "video".equals(mode) ? "Incoming NORTAVIK video call" : "Incoming NORTAVIK audio call";
        // The channel id has to match the channel ensured above for the chosen mode.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, overlayMode ? "nortavik_calls_overlay" : "nortavik_calls")
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(safeName)
            .setContentText(bodyText)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPending);

        if (overlayMode) {
            // The overlay and startAlerting handle the ringing, so this notification is silent and
            // hidden from the lock screen.
            builder
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSilent(true);
        } else {
            builder
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(Settings.System.DEFAULT_RINGTONE_URI)
                .setVibrate(new long[]{0, 350, 250, 350});
            // The full-screen intent is attached only when the screen is off or locked; an awake,
            // unlocked device just shows the notification.
            if (shouldLaunchExpandedIncomingUi) {
                builder.setFullScreenIntent(fullScreenPending, true);
            }

            // Android 12 and later get the system call style; earlier versions get two plain
            // actions backed by the same pending intents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Person caller = new Person.Builder()
                    .setName(safeName)
                    .setImportant(true)
                    .build();
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, rejectPending, acceptPending));
            } else {
                builder
                    .addAction(0, "Decline", rejectPending)
                    .addAction(0, "Answer", acceptPending);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks Android 12 and later to show the foreground notification without the usual
            // display delay.
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // Both branches post under NortavikCallState.NOTIFICATION_ID. Q and later also take the
        // service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NortavikCallState.NOTIFICATION_ID,
                builder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            );
        } else {
            startForeground(NortavikCallState.NOTIFICATION_ID, builder.build());
        }

        // When the device is awake but the overlay cannot draw, neither branch runs, and the
        // notification's own sound and vibration do the alerting.
        if (overlayMode) {
            IncomingCallOverlayWindow.getInstance(this).show(callId, chatId, mode, safeName, callerInitials, callerAvatarUrl, callerColor);
            startAlerting();
        } else if (shouldLaunchExpandedIncomingUi) {
            IncomingCallOverlayWindow.getInstance(this).hide();
            NortavikCallState.launchIncomingCallActivity(this, callId, chatId, mode, safeName, callerInitials, callerAvatarUrl, callerColor);
            startAlerting();
        }

        // Restarted on every START, so each new call gets the full ring timeout and no stale timer
        // from an earlier call survives.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, NortavikCallState.INCOMING_CALL_RING_TIMEOUT_MS);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also runs after stopSelf, so it repeats the cleanup steps; stopping again is harmless
        // because stopAlerting and hide are called on already-cleared state.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        stopAlerting();
        IncomingCallOverlayWindow.getInstance(this).hide();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Stops any current alert first, so a second START never leaves an earlier ringtone looping
     * without a reference. Looping is set only on Android 9 and later; earlier versions play the
     * ringtone once.
     */
    private void startAlerting() {
        stopAlerting();
        try {
            ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
            if (ringtone != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        } catch (Exception ignored) {
        }

        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The pattern is 0 ms wait, 350 ms buzz, 250 ms pause, 350 ms buzz. Repeat index 0
                // loops it from the start until cancel.
                long[] pattern = {0, 350, 250, 350};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulls both references after stopping, so repeated calls, as from STOP and then onDestroy, do
     * nothing further.
     */
    private void stopAlerting() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Exception ignored) {
        }
        ringtone = null;

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
        }
        vibrator = null;
    }
}

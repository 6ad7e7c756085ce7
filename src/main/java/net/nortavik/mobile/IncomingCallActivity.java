/*
 * Shows a full-screen incoming-call window built from intent extras and passes the user's accept
 * or reject choice on to MainActivity. Each create, resume or new intent stores this instance in a
 * static weak reference, prepares the window and restarts a ring timeout. Other components use
 * dismissIfShowing, through that reference, to close the window for a matching call. Caller
 * avatars load on a background thread, from a data URL or over HTTP, and are cropped to a circle.
 * Closing always goes through closeNativeWindow, which cancels the notification, asks the
 * foreground service to stop and finishes the activity.
 */
package net.nortavik.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String DEFAULT_API_ORIGIN = "https://messenger.example";

    /**
     * Weak so that a finished activity can still be garbage collected. It holds whichever instance
     * most recently ran onCreate, onResume or onNewIntent.
     */
    private static WeakReference<IncomingCallActivity> activeInstance = new WeakReference<>(null);

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so removeCallbacks cancels exactly the timeout that
     * scheduleTimeoutDismiss posted.
     */
    private final Runnable timeoutRunnable = this::closeNativeWindow;

    private String callId;
    private String chatId;
    private String mode;
    private String callerAvatarUrl;
    /**
     * Set by closeNativeWindow and never cleared, so the timeout, a button tap and an external
     * dismissIfShowing together run the closing steps only once per instance.
     */
    private boolean closing;

    /**
     * Closes the shown window from any thread by posting to the UI thread. A null target, or a
     * window with no callId, matches any call; otherwise only an equal callId closes it, so a stop
     * for an older call leaves a newer one ringing.
     */
    static void dismissIfShowing(String targetCallId) {
        IncomingCallActivity instance = activeInstance.get();
        if (instance == null || instance.isFinishing()) return;
        if (targetCallId != null && instance.callId != null && !targetCallId.equals(instance.callId)) return;
        instance.runOnUiThread(instance::closeNativeWindow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = new WeakReference<>(this);
        NortavikCallState.prepareIncomingCallWindow(this);
        setContentView(R.layout.activity_incoming_call);
        NortavikCallState.cancelIncomingCallNotification(this);
        // Removes the notification because this window now stands in for it; the service keeps
        // running, ringing and timing.
        hideIncomingCallNotification();
        bindIncomingCallPayload(getIntent());
        scheduleTimeoutDismiss();

        // Both buttons first store the choice with the call identifiers and then open
        // MainActivity, which also closes this window.
        findViewById(R.id.incoming_call_reject).setOnClickListener(v -> {
            persistPendingAction("reject");
            openMainActivity();
        });

        findViewById(R.id.incoming_call_accept).setOnClickListener(v -> {
            persistPendingAction("accept");
            openMainActivity();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = new WeakReference<>(this);
        NortavikCallState.prepareIncomingCallWindow(this);
        scheduleTimeoutDismiss();
    }

    @Override
    protected void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        IncomingCallActivity instance = activeInstance.get();
        // Clears the reference only if it still points here, so a newer instance registered in the
        // meantime stays reachable.
        if (instance == this) activeInstance = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent consistent with the payload that is bound and shown below.
        setIntent(intent);
        activeInstance = new WeakReference<>(this);
        bindIncomingCallPayload(intent);
        NortavikCallState.prepareIncomingCallWindow(this);
        scheduleTimeoutDismiss();
    }

    private void bindIncomingCallPayload(Intent intent) {
        callId = intent.getStringExtra("callId");
        chatId = intent.getStringExtra("chatId");
        mode = intent.getStringExtra("mode");
        String callerName = intent.getStringExtra("callerName");
        String callerInitials = intent.getStringExtra("callerInitials");
        String callerColor = intent.getStringExtra("callerColor");
        String callerAvatar = intent.getStringExtra("callerAvatarUrl");
        this.callerAvatarUrl = callerAvatar;

        TextView avatar = findViewById(R.id.incoming_call_avatar);
        ImageView avatarImage = findViewById(R.id.incoming_call_avatar_image);
        TextView title = findViewById(R.id.incoming_call_name);
        TextView subtitle = findViewById(R.id.incoming_call_subtitle);

        // Reset on every bind, so after onNewIntent the previous caller's photo is hidden until
        // the new one loads.
        avatarImage.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        avatar.setText(callerInitials != null && !callerInitials.isEmpty() ? callerInitials : "NC");
        if (callerColor != null && !callerColor.isEmpty()) {
            // Color.parseColor throws on an unparsable string; the exception is swallowed and the
            // background keeps its default tint.
            try {
                avatar.getBackground().mutate().setTint(Color.parseColor(callerColor));
            } catch (Exception ignored) {
            }
        }

        title.setText(callerName != null && !callerName.isEmpty() ? callerName : "Неизвестный контакт");
        // Any mode other than exactly "video", including null, is presented as an audio call.
        subtitle.setText("video".equals(mode)
            ? "Входящий видеозвонок NORTAVIK"
            : "Входящий аудиозвонок NORTAVIK");
        loadCallerAvatar(callerAvatar, avatar, avatarImage);
    }

    /**
     * Work runs on a new thread because network and Base64 decoding must stay off the UI thread.
     * Any failure or null bitmap leaves the initials avatar in place.
     */
    private void loadCallerAvatar(String avatarUrl, TextView fallbackAvatar, ImageView avatarImage) {
        String normalizedUrl = resolveCallerAvatarUrl(avatarUrl);
        if (normalizedUrl == null) return;

        new Thread(() -> {
            Bitmap bitmap = null;

            try {
                if (normalizedUrl.startsWith("data:image/")) {
                    bitmap = decodeAvatarDataUrl(normalizedUrl);
                } else {
                    URL url = new URL(normalizedUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(3500);
                    connection.setReadTimeout(3500);
                    // Connect and read are each limited to 3.5 seconds, so a stalled fetch is
                    // abandoned within about 7 seconds.
                    connection.setInstanceFollowRedirects(true);

                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (Exception ignored) {
            }

            if (bitmap == null) return;

            Bitmap roundedBitmap = createCircularBitmap(bitmap);
            runOnUiThread(() -> {
                // Skip if the window closed or a newer call replaced the avatar meanwhile
                if (isFinishing() || !normalizedUrl.equals(resolveCallerAvatarUrl(callerAvatarUrl))) return;
                avatarImage.setImageBitmap(roundedBitmap);
                avatarImage.setVisibility(View.VISIBLE);
                fallbackAvatar.setVisibility(View.GONE);
            });
        }).start();
    }

    /**
     * Returns null for null or blank input. Trimmed data and http(s) URLs pass through; anything
     * else is treated as a path under the default origin with an "/api" prefix ensured, e.g.
     * "/api/a.png" stays, "/u/a.png" becomes "/api/u/a.png" and "a.png" becomes "/api/a.png".
     */
    private static String resolveCallerAvatarUrl(String avatarUrl) {
        if (avatarUrl == null) return null;
        String cleanedUrl = avatarUrl.trim();
        if (cleanedUrl.isEmpty()) return null;
        if (cleanedUrl.startsWith("data:image/") || cleanedUrl.startsWith("http://") || cleanedUrl.startsWith("https://")) {
            return cleanedUrl;
        }

        String apiPath;
        if (cleanedUrl.startsWith("/api/")) {
            apiPath = cleanedUrl;
        } else if (cleanedUrl.startsWith("/")) {
            apiPath = "/api" + cleanedUrl;
        } else {
            apiPath = "/api/" + cleanedUrl;
        }
        return DEFAULT_API_ORIGIN + apiPath;
    }

    private static Bitmap decodeAvatarDataUrl(String dataUrl) {
        int commaIndex = dataUrl.indexOf(',');
        // A missing comma, or a comma as the last character as in "data:image/png;base64,", yields
        // null. Malformed Base64 throws, and the caller's catch absorbs it.
        if (commaIndex < 0 || commaIndex >= dataUrl.length() - 1) return null;
        byte[] bytes = Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Centre-crops to the shorter side, then paints that square through a circle. Example: 200x120
     * gives size 120, x = 40 and y = 0, so the middle 120x120 is kept; pixels outside the circle
     * stay transparent in the ARGB_8888 output.
     */
    private static Bitmap createCircularBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        // createBitmap can hand back the source itself when the crop covers the whole image, so
        // only a separate copy is recycled and the source is left alone.
        if (squared != source) squared.recycle();
        return output;
    }

    /**
     * Any pending timeout is replaced, so each new call or resume restarts the full ring timeout.
     */
    private void scheduleTimeoutDismiss() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, NortavikCallState.INCOMING_CALL_RING_TIMEOUT_MS);
    }

    private void hideIncomingCallNotification() {
        Intent hide = new Intent(this, IncomingCallForegroundService.class);
        hide.setAction(IncomingCallForegroundService.ACTION_HIDE_NOTIFICATION);
        try { startService(hide); } catch (Exception ignored) { }
    }

    private void closeNativeWindow() {
        if (closing) return;
        closing = true;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        NortavikCallState.cancelIncomingCallNotification(this);
        Intent stopService = new Intent(this, IncomingCallForegroundService.class);
        // The stop intent carries no callId, and the service treats that as matching whichever
        // call it is ringing.
        stopService.setAction(IncomingCallForegroundService.ACTION_STOP);
        try { startService(stopService); } catch (Exception ignored) { }
        if (!isFinishing()) finish();
    }

    private void persistPendingAction(String action) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("action", action);
            payload.put("callId", callId);
            payload.put("chatId", chatId);
            payload.put("mode", mode);
            // Only a reject asks MainActivity to go back to the background after handling the
            // action. If building or storing the JSON fails, nothing is stored, but MainActivity
            // still opens.
            payload.put("backgroundAfterAction", "reject".equals(action));
            NortavikCallState.storePendingAction(this, payload.toString());
        } catch (Exception ignored) { }
    }

    private void openMainActivity() {
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity through onNewIntent instead of
        // stacking another one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        open.putExtra("openActiveCall", true);
        open.putExtra("callId", callId);
        open.putExtra("chatId", chatId);
        open.putExtra("mode", mode);
        startActivity(open);
        // Closes after the launch so the service is stopped and this window finishes once
        // MainActivity has been started.
        closeNativeWindow();
    }
}

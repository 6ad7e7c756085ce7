/*
 * Draws a small rounded card in a system overlay window near the top-right corner with the active
 * call's initials, name and elapsed time, and reopens MainActivity on the call when tapped. show
 * and hide only post work to a Handler on the main looper, so view building, adding and removing
 * the window, and the once-a-second tick all run on the main thread in the order callers asked for
 * them. showInternal attaches the window the first time and later only refreshes the texts and
 * restarts the tick, while hideInternal cancels the tick and detaches the window. Whether
 * overlayView is null is the shared flag that says whether the card is up.
 */
package net.nortavik.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.util.Locale;

/**
 * The ongoing-call card shown over other apps while MainActivity is in the background during an
 * active call: initials, name and how long the call has lasted. A tap opens the call screen.
 */
final class CallOverlayWindow {
  /**
   * Distance in dp from the top edge of the screen, turned into pixels by dp() in
   * buildLayoutParams.
   */
  private static final int TOP_OFFSET_DP = 56;
  private static final long TICK_MS = 1_000L;

  /**
   * Guarded by the synchronized getInstance, so two first calls at once still build a single card.
   */
  private static CallOverlayWindow instance;

  private final Context context;
  private final WindowManager windowManager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One Runnable object, so handler.removeCallbacks(tick) can cancel exactly the tick that
   * updateDuration posted; a new lambda per post could never be removed.
   */
  private final Runnable tick = this::updateDuration;

  /**
   * Non-null while the card is up: showInternal builds a window only when this is null, and
   * updateDuration stops rescheduling once it is null.
   */
  private View overlayView;
  /**
   * These three are set by buildOverlayView and are only read while overlayView is non-null; after
   * hide they still point at the old views until the next build replaces them.
   */
  private TextView initialsView;
  private TextView nameView;
  private TextView durationView;

  /**
   * Kept only to go into the intent that a tap sends to MainActivity.
   */
  private String callId;
  private String chatId;
  /**
   * Epoch milliseconds of the call's start, or 0 when the page gave none or it did not parse.
   */
  private long startedAtMs;

  /**
   * One process-wide card, kept on the application context like IncomingCallOverlayWindow.
   */
  static synchronized CallOverlayWindow getInstance(Context context) {
    if (instance == null) {
      // The application context is kept so the process-wide card does not hold on to whichever
      // Activity asked first.
      instance = new CallOverlayWindow(context.getApplicationContext());
    }
    return instance;
  }

  private CallOverlayWindow(Context context) {
    this.context = context;
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  boolean canDraw() {
    // Asked again on every show, so once the permission is revoked in system settings the card
    // stays away.
    return Settings.canDrawOverlays(context);
  }

  /**
   * startedAt is the ISO-8601 instant that NortavikCallsPlugin.setActiveCall stores.
   */
  void show(String callId, String chatId, String contactName, String contactInitials, String startedAt) {
    // Returns at once; the work runs later on the main thread, where every view and window call of
    // this class is made.
    handler.post(() -> showInternal(callId, chatId, contactName, contactInitials, startedAt));
  }

  void hide() {
    handler.post(this::hideInternal);
  }

  private void showInternal(String callId, String chatId, String contactName, String contactInitials, String startedAt) {
    if (windowManager == null || !canDraw()) {
      return;
    }
    this.callId = callId;
    this.chatId = chatId;
    // A missing or unparsable start time becomes 0, which updateDuration shows as an empty line.
    this.startedAtMs = parseStartedAt(startedAt);

    // A window is added once; a second show only refreshes its contents.
    if (overlayView == null) {
      overlayView = buildOverlayView();
      windowManager.addView(overlayView, buildLayoutParams());
    }
    // Null or empty initials fall back to the letter N.
    initialsView.setText(TextUtils.isEmpty(contactInitials) ? "N" : contactInitials);
    nameView.setText(contactName);
    // Without dropping the queued tick first, each repeated show would start another
    // self-reposting chain and the line would refresh several times a second.
    handler.removeCallbacks(tick);
    updateDuration();
  }

  private void hideInternal() {
    handler.removeCallbacks(tick);
    // Nothing is attached, so there is nothing to remove.
    if (overlayView == null || windowManager == null) {
      overlayView = null;
      return;
    }
    try {
      windowManager.removeView(overlayView);
    } catch (Exception ignored) {
      // The reference is dropped either way.
    }
    overlayView = null;
  }

  /**
   * Shows mm:ss (h:mm:ss past an hour) since startedAt and counts on once a second while the card
   * is shown. Without a start time the line stays empty.
   */
  private void updateDuration() {
    // Ends the tick chain once the card has been hidden.
    if (overlayView == null) return;
    if (startedAtMs <= 0L) {
      durationView.setText("");
      return;
    }
    // Example: a start 3725 s ago gives 1:02:05 and one 125 s ago gives 02:05; a start ahead of
    // the device clock is clamped to 00:00. Locale.ROOT keeps ASCII digits under every device
    // locale.
    long seconds = Math.max(0L, (System.currentTimeMillis() - startedAtMs) / 1000L);
    durationView.setText(seconds >= 3600L
        ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
        : String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L));
    // Reposts itself, so the line moves on each second until hideInternal or a new show removes
    // the callback.
    handler.postDelayed(tick, TICK_MS);
  }

  private static long parseStartedAt(String startedAt) {
    if (TextUtils.isEmpty(startedAt)) return 0L;
    try {
      // Instant.parse takes ISO-8601 instant text such as the output of the page's
      // Date.toISOString(); trim lets padded text through.
      return Instant.parse(startedAt.trim()).toEpochMilli();
    } catch (Exception ignored) {
      return 0L;
    }
  }

  private View buildOverlayView() {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setPadding(dp(14), dp(10), dp(18), dp(10));
    // Clickable so the whole card takes the tap, not only its texts.
    root.setClickable(true);
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.parseColor("#0B1120"));
    background.setCornerRadius(dp(21));
    background.setStroke(dp(1), Color.parseColor("#4A54F8FF"));
    root.setBackground(background);
    root.setElevation(dp(18));

    initialsView = new TextView(context);
    initialsView.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
    initialsView.setGravity(Gravity.CENTER);
    initialsView.setTextColor(Color.WHITE);
    initialsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    initialsView.setTypeface(Typeface.DEFAULT_BOLD);
    initialsView.setBackground(ContextCompat.getDrawable(context, R.drawable.incoming_call_avatar_bg));

    LinearLayout textWrap = new LinearLayout(context);
    LinearLayout.LayoutParams textWrapParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    textWrapParams.leftMargin = dp(12);
    textWrap.setLayoutParams(textWrapParams);
    textWrap.setOrientation(LinearLayout.VERTICAL);

    nameView = new TextView(context);
    nameView.setTextColor(Color.parseColor("#F4F7FF"));
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    nameView.setTypeface(Typeface.DEFAULT_BOLD);
    nameView.setSingleLine(true);
    nameView.setEllipsize(TextUtils.TruncateAt.END);

    durationView = new TextView(context);
    durationView.setTextColor(Color.parseColor("#54F8FF"));
    durationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

    textWrap.addView(nameView);
    textWrap.addView(durationView);
    root.addView(initialsView);
    root.addView(textWrap);
    root.setOnClickListener(v -> openCallScreen());
    return root;
  }

  private WindowManager.LayoutParams buildLayoutParams() {
    // TYPE_APPLICATION_OVERLAY is the overlay window type apps must use from Android O on; older
    // releases get TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    // NOT_FOCUSABLE leaves keys and Back with the app underneath, and NOT_TOUCH_MODAL lets touches
    // outside the card reach the windows behind it.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    );
    // With END gravity, x is measured inward from the end edge and y down from the top.
    params.gravity = Gravity.TOP | Gravity.END;
    params.x = dp(12);
    params.y = dp(TOP_OFFSET_DP);
    return params;
  }

  private void openCallScreen() {
    Intent intent = new Intent(context, MainActivity.class);
    // NEW_TASK is required to start an activity from a non-Activity context; CLEAR_TOP with
    // SINGLE_TOP reuses a running MainActivity rather than stacking a new one.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    );
    intent.putExtra(NortavikCallState.EXTRA_OPEN_ACTIVE_CALL, true);
    intent.putExtra(NortavikCallState.EXTRA_CALL_ID, callId);
    intent.putExtra(NortavikCallState.EXTRA_CHAT_ID, chatId);
    context.startActivity(intent);
    // Hidden after the start so the card does not sit over the call screen it has just opened.
    hide();
  }

  private int dp(int value) {
    // Rounds density-scaled pixels; for example dp(21) is 42 px on a display whose density is 2.0.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        context.getResources().getDisplayMetrics()
    ));
  }
}

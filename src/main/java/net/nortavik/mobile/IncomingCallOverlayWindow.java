/*
 * Shows a floating incoming-call card above other apps through the WindowManager, with the
 * caller's avatar, name, call type and reject and accept buttons. show and hide post their work to
 * a main-looper handler, so every view and field change runs on the UI thread in call order.
 * showInternal builds and attaches the view once, then only refreshes its contents on later calls.
 * The avatar starts as tinted initials and is replaced by a circular bitmap loaded on a worker
 * thread, applied only if the overlay still exists and the avatar URL is unchanged. Button taps
 * broadcast to IncomingCallActionReceiver, a card tap opens MainActivity, and both then hide the
 * card.
 */
package net.nortavik.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One shared overlay per process; the call fields written by showInternal are read later by the
 * click handlers and the avatar loader.
 */
final class IncomingCallOverlayWindow {
  private static final String DEFAULT_API_ORIGIN = "https://messenger.example";
  private static final int TOP_OFFSET_DP = 56;

  private static IncomingCallOverlayWindow instance;

  private final Context context;
  private final WindowManager windowManager;
  /**
   * Main-looper handler, so show, hide and avatar results all reach the views on the UI thread in
   * posting order.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Set once the card is built and added; hideInternal resets it to null, and null is how the
   * avatar callback tells the card is gone.
   */
  private View overlayView;
  private TextView avatarFallbackView;
  private ImageView avatarImageView;
  private TextView nameView;
  private TextView subtitleView;

  /**
   * Details of the latest show call; the click handlers copy callId, chatId and mode into intent
   * extras.
   */
  private String callId;
  private String chatId;
  private String mode;
  private String contactName;
  private String contactInitials;
  private String contactAvatarUrl;
  private String contactColor;

  /**
   * synchronized so two concurrent first calls still create a single instance; it keeps the
   * application context, not the caller's.
   */
  static synchronized IncomingCallOverlayWindow getInstance(Context context) {
    if (instance == null) {
      instance = new IncomingCallOverlayWindow(context.getApplicationContext());
    }
    return instance;
  }

  private IncomingCallOverlayWindow(Context context) {
    this.context = context;
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
  }

  /**
   * Safe to call from any thread; the arguments are captured now and applied when the handler runs
   * the posted task.
   */
  void show(
      String callId,
      String chatId,
      String mode,
      String contactName,
      String contactInitials,
      String contactAvatarUrl,
      String contactColor
  ) {
    handler.post(() -> showInternal(callId, chatId, mode, contactName, contactInitials, contactAvatarUrl, contactColor));
  }

  void hide() {
    handler.post(this::hideInternal);
  }

  boolean canDraw() {
    return Settings.canDrawOverlays(context);
  }

  private void showInternal(
      String callId,
      String chatId,
      String mode,
      String contactName,
      String contactInitials,
      String contactAvatarUrl,
      String contactColor
  ) {
    // Without a window manager or overlay permission the call does nothing and the previous call
    // fields stay in place.
    if (windowManager == null || !canDraw()) {
      return;
    }
    this.callId = callId;
    this.chatId = chatId;
    this.mode = mode;
    // Null or empty name and initials are replaced by fixed labels so the text views never show
    // blank.
    this.contactName = TextUtils.isEmpty(contactName) ? "Входящий звонок" : contactName;
    this.contactInitials = TextUtils.isEmpty(contactInitials) ? "N" : contactInitials;
    this.contactAvatarUrl = contactAvatarUrl;
    this.contactColor = contactColor;

    // A second show while the card is up does not add a second window; it only rewrites the
    // existing views.
    if (overlayView == null) {
      overlayView = buildOverlayView();
      windowManager.addView(overlayView, buildLayoutParams());
    }

    // Resets to initials first so the previous caller's picture is not left visible while the new
    // avatar loads.
    avatarFallbackView.setText(this.contactInitials);
    avatarFallbackView.setVisibility(View.VISIBLE);
    avatarImageView.setVisibility(View.GONE);
    tintAvatarFallback(this.contactColor);
    nameView.setText(this.contactName);
    // Only the exact string "video" picks the video subtitle; null or any other mode gets the
    // voice-call text.
    subtitleView.setText(
        "video".equals(this.mode)
            ? "Входящий видеозвонок"
            : "Входящий звонок"
    );
    // Must follow the field assignment above, because the loader's completion check compares
    // against this.contactAvatarUrl.
    loadCallerAvatar(this.contactAvatarUrl);
  }

  private void hideInternal() {
    // The reference is cleared even when no window manager exists, so a later show rebuilds the
    // card.
    if (overlayView == null || windowManager == null) {
      overlayView = null;
      return;
    }
    try {
      windowManager.removeView(overlayView);
    } catch (Exception ignored) {
      // Removal failures are ignored; the reference is dropped either way.
    }
    overlayView = null;
  }

  /**
   * Assigns the avatar, name and subtitle view fields that showInternal writes to, so it has to
   * run before those writes.
   */
  private View buildOverlayView() {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    root.setPadding(dp(16), dp(12), dp(16), dp(12));
    // Clickable so a tap anywhere outside the buttons reaches openCallScreen; the buttons consume
    // their own clicks.
    root.setClickable(true);
    root.setFocusable(false);
    root.setMinimumWidth(dp(372));
    root.setBackground(buildCardBackground());
    root.setElevation(dp(18));

    FrameLayout avatarWrap = new FrameLayout(context);
    LinearLayout.LayoutParams avatarWrapParams = new LinearLayout.LayoutParams(dp(46), dp(46));
    avatarWrap.setLayoutParams(avatarWrapParams);

    avatarFallbackView = new TextView(context);
    FrameLayout.LayoutParams avatarFallbackParams = new FrameLayout.LayoutParams(dp(46), dp(46));
    avatarFallbackView.setLayoutParams(avatarFallbackParams);
    avatarFallbackView.setGravity(Gravity.CENTER);
    avatarFallbackView.setTextColor(Color.WHITE);
    avatarFallbackView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    avatarFallbackView.setTypeface(Typeface.DEFAULT_BOLD);
    avatarFallbackView.setBackground(ContextCompat.getDrawable(context, R.drawable.incoming_call_avatar_bg));

    avatarImageView = new ImageView(context);
    FrameLayout.LayoutParams avatarImageParams = new FrameLayout.LayoutParams(dp(46), dp(46));
    avatarImageView.setLayoutParams(avatarImageParams);
    avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    avatarImageView.setBackground(ContextCompat.getDrawable(context, R.drawable.incoming_call_avatar_bg));
    avatarImageView.setClipToOutline(true);
    // Stacked over the initials in the same FrameLayout and hidden until a decoded bitmap arrives.
    avatarImageView.setVisibility(View.GONE);

    avatarWrap.addView(avatarFallbackView);
    avatarWrap.addView(avatarImageView);

    LinearLayout textWrap = new LinearLayout(context);
    // Zero width with weight 1 gives the text column the space left between avatar and buttons, so
    // long names ellipsize instead of pushing the buttons off.
    LinearLayout.LayoutParams textWrapParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    textWrapParams.leftMargin = dp(12);
    textWrapParams.rightMargin = dp(14);
    textWrap.setLayoutParams(textWrapParams);
    textWrap.setOrientation(LinearLayout.VERTICAL);
    textWrap.setGravity(Gravity.CENTER_VERTICAL);

    nameView = new TextView(context);
    nameView.setTextColor(Color.parseColor("#F4F7FF"));
    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    nameView.setTypeface(Typeface.DEFAULT_BOLD);
    nameView.setSingleLine(true);
    nameView.setEllipsize(TextUtils.TruncateAt.END);

    subtitleView = new TextView(context);
    subtitleView.setTextColor(Color.parseColor("#B8CAE2"));
    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    subtitleView.setSingleLine(true);
    subtitleView.setEllipsize(TextUtils.TruncateAt.END);

    textWrap.addView(nameView);
    textWrap.addView(subtitleView);

    LinearLayout actionWrap = new LinearLayout(context);
    actionWrap.setOrientation(LinearLayout.HORIZONTAL);
    actionWrap.setGravity(Gravity.CENTER_VERTICAL);

    ImageButton rejectButton = buildActionButton(
        R.drawable.incoming_call_reject_bg,
        R.drawable.ic_nortavik_phone_off,
        "Отклонить звонок"
    );
    LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(dp(52), dp(52));
    rejectParams.rightMargin = dp(10);
    rejectButton.setLayoutParams(rejectParams);
    // Both buttons broadcast an action with the current call extras and then hide the card.
    rejectButton.setOnClickListener(v -> dispatchCallAction("net.nortavik.mobile.action.REJECT_CALL"));

    ImageButton acceptButton = buildActionButton(
        R.drawable.incoming_call_accept_bg,
        R.drawable.ic_nortavik_phone,
        "Ответить на звонок"
    );
    acceptButton.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(52)));
    acceptButton.setOnClickListener(v -> dispatchCallAction("net.nortavik.mobile.action.ACCEPT_CALL"));

    actionWrap.addView(rejectButton);
    actionWrap.addView(acceptButton);

    root.addView(avatarWrap);
    root.addView(textWrap);
    root.addView(actionWrap);

    root.setOnClickListener(v -> openCallScreen());
    return root;
  }

  private ImageButton buildActionButton(int backgroundResId, int iconResId, String label) {
    ImageButton button = new ImageButton(context);
    button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    button.setImageResource(iconResId);
    button.setBackground(ContextCompat.getDrawable(context, backgroundResId));
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    button.setAdjustViewBounds(false);
    button.setContentDescription(label);
    button.setFocusable(false);
    return button;
  }

  private WindowManager.LayoutParams buildLayoutParams() {
    // API 26 and later need TYPE_APPLICATION_OVERLAY for app overlays; older releases use
    // TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    // Not focusable so key input stays with the app underneath; not touch modal so touches outside
    // the card pass to the windows behind it.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    );
    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    params.x = 0;
    // Centered horizontally and pushed 56 dp down from the top edge.
    params.y = dp(TOP_OFFSET_DP);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // On API 28 and later the window may extend into a display cutout on the short edges.
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    return params;
  }

  private GradientDrawable buildCardBackground() {
    GradientDrawable drawable = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] {
            Color.parseColor("#0B1120"),
            Color.parseColor("#162441")
        }
    );
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setCornerRadius(dp(21));
    drawable.setStroke(dp(1), Color.parseColor("#4A54F8FF"));
    return drawable;
  }

  /**
   * mutate() keeps the tint from changing the shared resource drawable also used behind the image
   * view; an unparsable color makes parseColor throw, which is caught and leaves the earlier tint.
   */
  private void tintAvatarFallback(String color) {
    if (avatarFallbackView == null || avatarFallbackView.getBackground() == null) return;
    try {
      int avatarColor = Color.parseColor(TextUtils.isEmpty(color) ? "#8E7CFF" : color);
      avatarFallbackView.getBackground().mutate().setTint(avatarColor);
    } catch (Exception ignored) {
      // keep drawable tint from resource
    }
  }

  /**
   * Each call starts its own thread so network and decoding stay off the UI thread.
   */
  private void loadCallerAvatar(String rawAvatarUrl) {
    final String avatarUrl = resolveCallerAvatarUrl(rawAvatarUrl);
    if (avatarUrl == null) return;
    new Thread(() -> {
      Bitmap bitmap = null;
      try {
        // Data URLs are decoded in place; anything else is fetched over HTTP with 3.5-second
        // connect and read timeouts and redirects followed.
        if (avatarUrl.startsWith("data:image/")) {
          bitmap = decodeAvatarDataUrl(avatarUrl);
        } else {
          URL url = new URL(avatarUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(3500);
          connection.setReadTimeout(3500);
          connection.setInstanceFollowRedirects(true);
          try (InputStream inputStream = connection.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(inputStream);
          } finally {
            connection.disconnect();
          }
        }
      } catch (Exception ignored) {
        // an already decoded bitmap is still used
      }
      // A failed fetch or undecodable data leaves the initials showing.
      if (bitmap == null) return;
      final Bitmap circularBitmap = createCircularBitmap(bitmap);
      // Back on the UI thread the result is dropped if the card was hidden or a later show changed
      // the avatar: show A, then show B before A's download ends, and A's URL no longer matches
      // B's.
      handler.post(() -> {
        if (overlayView == null) return;
        String currentAvatarUrl = resolveCallerAvatarUrl(contactAvatarUrl);
        if (!TextUtils.equals(avatarUrl, currentAvatarUrl)) return;
        avatarImageView.setImageBitmap(circularBitmap);
        avatarImageView.setVisibility(View.VISIBLE);
        avatarFallbackView.setVisibility(View.GONE);
      });
    }).start();
  }

  /**
   * Trims input; data, http and https values pass unchanged, and other values become paths under
   * /api on the default origin: "avatars/7.png" and "/avatars/7.png" both give
   * "/api/avatars/7.png", while "/api/x.png" is kept as is.
   */
  private static String resolveCallerAvatarUrl(String rawAvatarUrl) {
    if (rawAvatarUrl == null) return null;
    String avatarUrl = rawAvatarUrl.trim();
    if (avatarUrl.isEmpty()) return null;
    if (
        avatarUrl.startsWith("data:image/") ||
        avatarUrl.startsWith("http://") ||
        avatarUrl.startsWith("https://")
    ) {
      return avatarUrl;
    }
    String path;
    if (avatarUrl.startsWith("/api/")) {
      path = avatarUrl;
    } else if (avatarUrl.startsWith("/")) {
      path = "/api" + avatarUrl;
    } else {
      path = "/api/" + avatarUrl;
    }
    return DEFAULT_API_ORIGIN + path;
  }

  private static Bitmap decodeAvatarDataUrl(String avatarUrl) {
    int commaIndex = avatarUrl.indexOf(',');
    // Needs a comma with at least one character after it; everything after the first comma is
    // decoded as Base64, and a Base64 error throws into the caller's catch.
    if (commaIndex < 0 || commaIndex >= avatarUrl.length() - 1) return null;
    String base64 = avatarUrl.substring(commaIndex + 1);
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  /**
   * Center-crops to a square, then paints it as a circle: a 200x120 source gives size 120, x 40, y
   * 0, and the corners stay transparent in the fresh ARGB_8888 output.
   */
  private static Bitmap createCircularBitmap(Bitmap source) {
    int size = Math.min(source.getWidth(), source.getHeight());
    int x = (source.getWidth() - size) / 2;
    int y = (source.getHeight() - size) / 2;
    Bitmap squareBitmap = Bitmap.createBitmap(source, x, y, size, size);
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    float radius = size / 2f;
    canvas.drawCircle(radius, radius, radius, paint);
    // When the crop covers the whole source, createBitmap can hand back the source itself, which
    // must not be recycled here.
    if (squareBitmap != source) {
      squareBitmap.recycle();
    }
    return output;
  }

  /**
   * Extras come from the most recent show; the card is hidden right after the broadcast is sent.
   */
  private void dispatchCallAction(String action) {
    Intent intent = new Intent(context, IncomingCallActionReceiver.class);
    intent.setAction(action);
    intent.putExtra("callId", callId);
    intent.putExtra("chatId", chatId);
    intent.putExtra("mode", mode);
    context.sendBroadcast(intent);
    hide();
  }

  private void openCallScreen() {
    Intent intent = new Intent(context, MainActivity.class);
    // NEW_TASK is needed to start an activity from a non-activity context; the other flags bring
    // an existing MainActivity forward instead of stacking a new one.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP |
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    );
    // Tells MainActivity to open the active call screen for the passed call.
    intent.putExtra("openActiveCall", true);
    intent.putExtra("callId", callId);
    intent.putExtra("chatId", chatId);
    intent.putExtra("mode", mode);
    context.startActivity(intent);
    hide();
  }

  /**
   * Converts dp to pixels rounded to the nearest integer; at density 2.0, dp(46) returns 92.
   */
  private int dp(int value) {
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        context.getResources().getDisplayMetrics()
    ));
  }
}

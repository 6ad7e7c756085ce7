/*
 * Hosts the Capacitor bridge WebView in a portrait, edge-to-edge activity. It registers the app's
 * plugins before the bridge starts and lets web content draw under transparent system bars. It
 * passes system-bar, cutout, gesture and keyboard insets to the page as CSS custom properties and
 * as a 'nortavik-native-insets' event. Lifecycle callbacks reapply the bar appearance and request
 * fresh insets when the window returns or regains focus. A static flag, set on resume and cleared
 * on pause, lets other components ask whether the UI is in front. On pause outside
 * picture-in-picture, an active call is handed to a floating overlay window, which resume and
 * entering picture-in-picture hide again.
 */
package net.nortavik.mobile;

import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Volatile because lifecycle callbacks write it on the main thread while isAppVisible can be
     * read from other threads, such as the update-check worker; it stays false until the first
     * onResume.
     */
    private static volatile boolean appVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every plugin is registered before super.onCreate, which is where the bridge is created.
        registerPlugin(NortavikUpdaterPlugin.class);
        registerPlugin(NortavikCallsPlugin.class);
        registerPlugin(NortavikMediaPickerPlugin.class);
        registerPlugin(NortavikBiometricsPlugin.class);
        registerPlugin(NortavikSecureStoragePlugin.class);
        registerPlugin(NortavikImePlugin.class);
        registerPlugin(NortavikDebugPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs once the bridge exists, and only for a launch carrying the openActiveCall extra.
        applyCallLaunchAppearanceIfNeeded();
        // Force portrait orientation always
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        applySystemBarAppearance();
        // Android 9 and later only: lets content extend into the display cutout on the short
        // edges, so the top inset reported below includes the cutout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Android 10 and later: stops the system adding a contrast scrim behind the transparent
        // bars, which would tint the WebView drawn under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Without a bridge WebView there is nothing to style or feed insets to, so the rest of the
        // setup is skipped.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        // Match the WebView background to the app's dark colour
        bridge.getWebView().setBackgroundColor(android.graphics.Color.parseColor("#090113"));
        // Allow media playback without a user gesture.
        bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Pins text zoom at 100% so the system font-size setting does not rescale the web layout.
        bridge.getWebView().getSettings().setTextZoom(100);

        // Grant every resource the app's own web content requests (e.g. microphone/camera).
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                // Requests from any other origin, or with a null origin, are denied; both the
                // grant and the deny are posted to the UI thread.
                if (isAppOrigin(request.getOrigin())) {
                    runOnUiThread(() -> request.grant(request.getResources()));
                } else {
                    runOnUiThread(request::deny);
                }
            }
        });

        // Runs on every inset change, such as the keyboard showing or hiding. Spacing is left to
        // the page's CSS, so the view's padding is zeroed and the insets are consumed rather than
        // applied again by children.
        ViewCompat.setOnApplyWindowInsetsListener(bridge.getWebView(), (view, insets) -> {
            Insets statusAndCutout = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // The IME inset is measured from the screen bottom and overlaps the navigation bar, so
            // the nav height is subtracted to leave only the keyboard's extra height. For example,
            // a 900 px keyboard inset with a 48 px nav bar gives 852. The result is clamped at 0,
            // and it is forced to 0 while the keyboard is hidden.
            int imeBottom = imeVisible ? Math.max(0, imeInsets.bottom - nav.bottom) : 0;

            // Bottom and navigationBottom both receive the nav-bar height, and the raw gesture
            // inset goes to its own field. Left and right each take the larger of the
            // status/cutout and nav insets on that side.
            updateSafeAreaInsets(
                statusAndCutout.top,
                nav.bottom,
                Math.max(statusAndCutout.left, nav.left),
                Math.max(statusAndCutout.right, nav.right),
                nav.bottom,
                gestures.bottom,
                imeBottom,
                imeVisible
            );
            view.setPadding(0, 0, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a first inset pass so the page gets values even if no system change triggers
        // the listener.
        ViewCompat.requestApplyInsets(bridge.getWebView());
    }

    /**
     * An origin counts as the app's own if it matches either the bridge's app URL or its local
     * URL; with no bridge, nothing matches.
     */
    private boolean isAppOrigin(android.net.Uri origin) {
        if (origin == null || bridge == null) return false;
        return sameOrigin(origin, bridge.getAppUrl()) || sameOrigin(origin, bridge.getLocalUrl());
    }

    private static boolean sameOrigin(android.net.Uri origin, String url) {
        if (url == null || origin.getScheme() == null || origin.getHost() == null) return false;
        android.net.Uri app = android.net.Uri.parse(url);
        return origin.getScheme().equalsIgnoreCase(app.getScheme())
            && origin.getHost().equalsIgnoreCase(app.getHost())
            && origin.getPort() == app.getPort();
    }

    /**
     * True only when the current intent carries openActiveCall=true; a missing extra defaults to
     * false.
     */
    private boolean shouldOpenActiveCall() {
        return getIntent() != null && getIntent().getBooleanExtra("openActiveCall", false);
    }

    private void applyCallLaunchAppearanceIfNeeded() {
        if (!shouldOpenActiveCall()) return;
        NortavikCallState.prepareMainCallWindow(this);
    }

    /**
     * Called from create, resume, new intent, focus gain and leaving picture-in-picture, so each
     * of those ends with the same edge-to-edge bar setup.
     */
    private void applySystemBarAppearance() {
        // Turns off system window fitting so the decor view stops padding content for the bars;
        // together with the legacy layout flags below, this lays the WebView out full screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Transparent system bars so the full-bleed WebView renders underneath them.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(),
                getWindow().getDecorView()
        );
        // Light status bar icons, dark navigation bar icons.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
    }

    /**
     * Each value is written twice: as CSS custom properties on the root element, with imeVisible
     * as 1 or 0, and as event detail fields, with imeVisible as a boolean. Values are the raw
     * window inset numbers given the px unit. Locale.ROOT keeps %d producing ASCII digits in any
     * device locale. The script is posted to the view so it runs on the UI thread.
     */
    private void updateSafeAreaInsets(int top, int bottom, int left, int right, int navigationBottom, int gestureBottom, int imeBottom, boolean imeVisible) {
        if (bridge == null || bridge.getWebView() == null) return;
        String js = String.format(
            Locale.ROOT,
            "document.documentElement.style.setProperty('--neo-native-safe-top','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-safe-bottom','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-safe-left','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-safe-right','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-nav-bottom','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-gesture-bottom','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-ime-bottom','%dpx');" +
            "document.documentElement.style.setProperty('--neo-native-ime-visible','%d');" +
            "window.dispatchEvent(new CustomEvent('nortavik-native-insets',{detail:{" +
            "top:%d,bottom:%d,left:%d,right:%d,navBottom:%d,gestureBottom:%d,imeBottom:%d,imeVisible:%s}}));",
            top, bottom, left, right, navigationBottom, gestureBottom, imeBottom, imeVisible ? 1 : 0,
            top, bottom, left, right, navigationBottom, gestureBottom, imeBottom, imeVisible ? "true" : "false"
        );
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
    }

    /**
     * Tells the page whether picture-in-picture is active through a
     * 'nortavik-native-picture-in-picture' event, posted to the UI thread like the inset script.
     */
    private void dispatchPictureInPictureState(boolean active) {
        if (bridge == null || bridge.getWebView() == null) return;
        String js = String.format(
            "window.dispatchEvent(new CustomEvent('nortavik-native-picture-in-picture',{detail:{active:%s}}));",
            active ? "true" : "false"
        );
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marked visible before the overlays are hidden and the window is restyled.
        appVisible = true;
        // Close the overlay windows when user returns to the app
        CallOverlayWindow.getInstance(this).hide();
        IncomingCallOverlayWindow.getInstance(this).hide();
        // Checked again on each resume because onNewIntent may have replaced the intent with one
        // carrying openActiveCall.
        applyCallLaunchAppearanceIfNeeded();
        applySystemBarAppearance();
        if (bridge != null && bridge.getWebView() != null) {
            ViewCompat.requestApplyInsets(bridge.getWebView());
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so shouldOpenActiveCall reads this intent's extras rather
        // than those of the intent that created the activity.
        setIntent(intent);
        applyCallLaunchAppearanceIfNeeded();
        applySystemBarAppearance();
        if (bridge != null && bridge.getWebView() != null) {
            ViewCompat.requestApplyInsets(bridge.getWebView());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when focus is gained, e.g. after a dialog or the notification shade closes.
        if (hasFocus) {
            applySystemBarAppearance();
            if (bridge != null && bridge.getWebView() != null) {
                ViewCompat.requestApplyInsets(bridge.getWebView());
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before any branch, so the app counts as not visible even while its
        // picture-in-picture window is on screen.
        appVisible = false;
        // isInPictureInPictureMode needs API 24; in picture-in-picture no call overlay is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            super.onPause();
            return;
        }
        // Show the call overlay before the activity goes to the background.
        NortavikCallState.ActiveOverlayCall active = NortavikCallState.getActiveOverlayCall(this);
        if (active != null) {
            CallOverlayWindow win = CallOverlayWindow.getInstance(this);
            if (win.canDraw()) {
                win.show(active.callId, active.chatId, active.contactName,
                         active.contactInitials, active.startedAt);
            }
        }
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        // The page is told first. Entering picture-in-picture hides both overlay windows, and
        // leaving it reapplies the bars and insets.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        dispatchPictureInPictureState(isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            CallOverlayWindow.getInstance(this).hide();
            IncomingCallOverlayWindow.getInstance(this).hide();
            return;
        }
        applySystemBarAppearance();
        if (bridge != null && bridge.getWebView() != null) {
            ViewCompat.requestApplyInsets(bridge.getWebView());
        }
    }

    /**
     * Read by MobileUpdateCheckWorker to skip the update notification while the app is in front.
     */
    public static boolean isAppVisible() {
        return appVisible;
    }
}

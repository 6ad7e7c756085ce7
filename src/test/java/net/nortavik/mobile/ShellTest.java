/*
 * Checks the activity around the WebView: orientation and bar colours at launch, insets and
 * picture-in-picture reported to the page as scripts, which origins get web permissions, window
 * flags for an active call, and the keyboard plugins. Scripts run in the page are read back from
 * PageWebView.SCRIPTS, whose last entry is the newest.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

import net.nortavik.start.PageWebView;
import net.nortavik.start.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private Phone phone;

  @Before
  public void setUp() throws Exception {
    phone = new Phone().launch();
  }

  private String lastScript() {
    return PageWebView.SCRIPTS.get(PageWebView.SCRIPTS.size() - 1);
  }

  @Test
  public void launchIsPortraitWithTransparentBars() {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.main.get().getRequestedOrientation());
    assertEquals(Color.TRANSPARENT, phone.main.get().getWindow().getStatusBarColor());
    assertEquals(Color.TRANSPARENT, phone.main.get().getWindow().getNavigationBarColor());
  }

  @Test
  public void insetsReachThePageAboveTheNavigationBar() {
    // With top 24, bottom 48 and keyboard 900, the page gets navBottom 48 and imeBottom 900 − 48 =
    // 852, the keyboard height above the navigation bar.
    phone.insets(24, 48, 900);
    assertTrue(lastScript().contains("'--neo-native-ime-bottom','852px'"));
    assertTrue(lastScript().contains("'--neo-native-safe-top','24px'"));
    assertTrue(lastScript().contains("nortavik-native-insets',{detail:{top:24,bottom:48,left:0,right:0,navBottom:48,gestureBottom:0,imeBottom:852,imeVisible:true}"));
    phone.insets(24, 48, 0);
    // A keyboard height of 0 gives imeBottom 0 and imeVisible false.
    assertTrue(lastScript().contains("imeBottom:0,imeVisible:false"));
    // A Persian system language has its own digits; the script keeps ASCII ones.
    Locale.setDefault(new Locale("fa"));
    // Under the Persian default locale the script must still read '24px', so the numbers are not
    // formatted with the default locale.
    phone.insets(24, 48, 0);
    assertTrue(lastScript().contains("'--neo-native-safe-top','24px'"));
  }

  @Test
  public void webPermissionsGoToTheAppsOwnOriginOnly() {
    assertEquals("granted android.webkit.resource.AUDIO_CAPTURE",
        phone.webPermission("https://localhost", "android.webkit.resource.AUDIO_CAPTURE"));
    assertEquals("denied", phone.webPermission("https://elsewhere.example", "android.webkit.resource.AUDIO_CAPTURE"));
    assertEquals("denied", phone.webPermission("https://localhost:8443", "android.webkit.resource.VIDEO_CAPTURE"));
  }

  @Test
  public void pictureInPictureTellsThePageAndHidesTheOverlays() {
    ShadowSettings.setCanDrawOverlays(true);
    // With overlay drawing allowed, the incoming-call overlay shows one window; entering
    // picture-in-picture sends the page an active:true event and removes that window, and leaving
    // sends active:false.
    IncomingCallOverlayWindow.getInstance(phone.app).show("c1", "chat1", "audio", "Анна", "А", null, null);
    phone.settle();
    assertEquals(1, phone.overlays().size());
    phone.app("pip");
    assertTrue(PageWebView.SCRIPTS.contains(
        "window.dispatchEvent(new CustomEvent('nortavik-native-picture-in-picture',{detail:{active:true}}));"));
    assertTrue(phone.overlays().isEmpty());
    phone.app("unpip");
    assertTrue(PageWebView.SCRIPTS.contains(
        "window.dispatchEvent(new CustomEvent('nortavik-native-picture-in-picture',{detail:{active:false}}));"));
  }

  @Test
  public void openActiveCallIntentPreparesTheCallWindow() {
    int callFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    // None of the four lock-screen call flags are set at launch; the openActiveCall extra on a new
    // intent sets all four, which the masked comparison checks together.
    assertEquals(0, phone.main.get().getWindow().getAttributes().flags & callFlags);
    phone.main.newIntent(new Intent(phone.app, MainActivity.class).putExtra("openActiveCall", true));
    assertEquals(callFlags, phone.main.get().getWindow().getAttributes().flags & callFlags);
  }

  @Test
  public void keyboardPluginsPrepareInputAndLog() throws Exception {
    assertTrue(phone.call("NortavikIme", "prepareTextInput", new JSONObject()).getJSONObject("data").getBoolean("prepared"));
    phone.call("NortavikDebug", "logKeyboardEvent", new JSONObject().put("message", "keyboard shown"));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NORTAVIK_IME");
    // The debug plugin's message is logged under the NORTAVIK_IME tag, and the newest entry is
    // taken.
    assertEquals("keyboard shown", logs.get(logs.size() - 1).msg);
  }
}

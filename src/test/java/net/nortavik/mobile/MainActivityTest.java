/*
 * Launches the app and checks the WebView's background and settings, then sends each of the seven
 * plugins one call and expects success from all of them.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.nortavik.start.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchesTheBridgeWithEveryPlugin() throws Exception {
    Phone phone = new Phone().launch();
    WebView webView = phone.webView();
    assertEquals(0xFF090113, shadowOf(webView).getBackgroundColor());
    // Text zoom must stay at 100 percent, and media must be allowed to start without a user
    // gesture.
    assertEquals(100, webView.getSettings().getTextZoom());
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    // One call each that answers at once: a plugin left unregistered answers "unable to find plugin".
    String[][] calls = { { "NortavikUpdater", "getState", "{}" }, { "NortavikCalls", "getFcmToken", "{}" },
        { "NortavikMediaPicker", "readGalleryItems", "{uris:[]}" }, { "NortavikBiometrics", "getBiometricStatus", "{}" },
        { "NortavikSecureStorage", "get", "{key:'k'}" }, { "NortavikIme", "prepareTextInput", "{}" },
        { "NortavikDebug", "logKeyboardEvent", "{message:'m'}" } };
    // The assertion message carries the plugin name and the whole answer, so a failure shows which
    // plugin failed and why.
    for (String[] call : calls) {
      JSONObject answer = phone.call(call[0], call[1], new JSONObject(call[2]));
      assertTrue(call[0] + " " + answer, answer.getBoolean("success"));
    }
  }
}

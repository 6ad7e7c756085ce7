/*
 * Robolectric tests that drive the incoming-call and active-call flow end to end through a Phone
 * harness: they push data maps, move the app between foreground and background, set the device
 * awake or locked and grant or revoke overlay permission. They then check the overlays,
 * notifications, activities started, the journal of intents and the pending action read through
 * the NortavikCalls plugin. The ringing surface depends on that state: an overlay under a silent
 * notification when overlays are allowed, a notification with Answer and Decline without them,
 * IncomingCallActivity on a locked phone, and nothing while the app is visible.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nortavik.start.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  /**
   * One incoming-call payload shared by the tests; Map.of is immutable, so a test that adds fields
   * copies it into a HashMap.
   */
  private static final Map<String, String> CALL = Map.of("type", "incoming_call", "callId", "c1", "chatId", "chat1",
      "mode", "video", "callerName", "Анна", "callerInitials", "АН");

  private Phone phone;

  @Before
  public void setUp() throws Exception {
    phone = new Phone().launch();
    // Every test starts with overlay permission granted and the app in the background; tests
    // change these as they need.
    ShadowSettings.setCanDrawOverlays(true);
    phone.app("background");
  }

  /**
   * Both keyguard flags are set so the device reads as locked or unlocked whichever of them the
   * code queries.
   */
  private void device(boolean awake, boolean locked) {
    shadowOf(phone.app.getSystemService(PowerManager.class)).setIsInteractive(awake);
    shadowOf(phone.app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(locked);
    shadowOf(phone.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
  }

  /**
   * consumePendingAction is read-once, so a second call checks that the stored action was cleared.
   */
  private JSONObject pendingAction() throws Exception {
    return phone.call("NortavikCalls", "consumePendingAction", new JSONObject()).getJSONObject("data");
  }

  @Test
  public void tokenPushReachesThePage() throws Exception {
    phone.token("fcm-1");
    // An empty token must not replace the one already cached, which the assertion below checks.
    phone.token("");
    assertEquals("fcm-1", phone.call("NortavikCalls", "getFcmToken", new JSONObject()).getJSONObject("data").getString("token"));
  }

  @Test
  public void awakeWithOverlaysRingsInTheOverlayUnderASilentNotification() throws Exception {
    phone.push(CALL);
    // Exactly one overlay for one call.
    assertEquals(1, phone.overlays().size());
    assertTrue(Phone.texts(phone.overlays().get(0)).containsAll(List.of("АН", "Анна", "Входящий видеозвонок")));
    Notification notification = phone.notification("Анна");
    assertEquals(NortavikCallState.OVERLAY_CHANNEL_ID, notification.getChannelId());
    // The notification carries no buttons here because the overlay offers Answer and Decline
    // itself.
    assertTrue(Phone.actions(notification).isEmpty());

    // Decline on the overlay reaches the receiver: action stored, ringing stopped, call screen opened.
    phone.tap("Отклонить звонок");
    assertTrue(phone.overlays().isEmpty());
    assertTrue(phone.notifications().isEmpty());
    JSONObject action = pendingAction().getJSONObject("action");
    assertEquals("reject", action.getString("action"));
    assertEquals("c1", action.getString("callId"));
    // Only a reject asks the app to go back to the background afterwards.
    assertTrue(action.getBoolean("backgroundAfterAction"));
    assertTrue(phone.journal.contains("started activity .MainActivity callId=c1 chatId=chat1 mode=video openActiveCall=true"));
    // The second read finds the action already consumed.
    assertTrue(pendingAction().isNull("action"));
  }

  @Test
  public void withoutOverlayPermissionRingsWithACallNotification() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    phone.push(CALL);
    assertTrue(phone.overlays().isEmpty());
    Notification notification = phone.notification("Анна");
    assertEquals(NortavikCallState.CHANNEL_ID, notification.getChannelId());
    // No full-screen intent is used on an awake phone without overlay permission.
    assertNull(notification.fullScreenIntent);
    // Answer and Decline as notification actions.
    assertEquals(2, Phone.actions(notification).size());

    phone.tapNotification("Анна", "Answer");
    assertTrue(phone.notifications().isEmpty());
    assertEquals("accept", pendingAction().getJSONObject("action").getString("action"));
    assertTrue(phone.journal.contains("started activity .MainActivity callId=c1 chatId=chat1 mode=video openActiveCall=true"));
  }

  @Test
  public void lockedPhoneShowsTheCallScreenAndItsAcceptOpensTheCall() throws Exception {
    // Awake but locked, which brings up the full-screen call screen.
    device(true, true);
    Map<String, String> call = new HashMap<>(CALL);
    // A photo given with spaces around it, as a page may send it.
    call.put("callerAvatarUrl", " data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg== ");
    phone.push(call);
    IncomingCallActivity screen = (IncomingCallActivity) phone.activity(IncomingCallActivity.class);
    assertEquals("Анна", ((TextView) screen.findViewById(R.id.incoming_call_name)).getText().toString());
    assertEquals("АН", ((TextView) screen.findViewById(R.id.incoming_call_avatar)).getText().toString());
    // With a photo URL the avatar image is shown and the initials view is hidden.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_call_avatar_image).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.incoming_call_avatar).getVisibility());
    assertEquals("Входящий видеозвонок NORTAVIK", ((TextView) screen.findViewById(R.id.incoming_call_subtitle)).getText().toString());

    phone.tap("incoming_call_accept");
    // Accept closes the call screen.
    assertNull(phone.activity(IncomingCallActivity.class));
    assertTrue(phone.notifications().isEmpty());
    JSONObject action = pendingAction().getJSONObject("action");
    assertEquals("accept", action.getString("action"));
    // An accept keeps the app in front, unlike the reject above.
    assertFalse(action.getBoolean("backgroundAfterAction"));
    // The running MainActivity received the openActiveCall extra.
    assertTrue(phone.main.get().getIntent().getBooleanExtra("openActiveCall", false));
  }

  @Test
  public void cancelledPushEndsTheRinging() throws Exception {
    phone.push(CALL);
    assertNotNull(phone.notification("Анна"));
    phone.push(Map.of("type", "incoming_call_cancelled", "callId", "c1"));
    assertTrue(phone.overlays().isEmpty());
    assertTrue(phone.notifications().isEmpty());

    // Screen off and locked, so the second ring goes through IncomingCallActivity.
    device(false, true);
    phone.push(CALL);
    assertNotNull(phone.activity(IncomingCallActivity.class));
    phone.push(Map.of("type", "incoming_call_cancelled", "callId", "c1"));
    assertNull(phone.activity(IncomingCallActivity.class));
    // Cancelling a ring stores no accept or reject for the page.
    assertTrue(pendingAction().isNull("action"));
  }

  @Test
  public void visibleAppOnAnAwakePhoneLeavesTheCallToThePage() throws Exception {
    // With the app visible, the page handles the call itself.
    phone.app("foreground");
    phone.push(CALL);
    assertTrue(phone.overlays().isEmpty());
    assertTrue(phone.notifications().isEmpty());
  }

  @Test
  public void activeCallShowsTheOngoingCardInTheBackground() throws Exception {
    phone.app("foreground");
    JSONObject call = new JSONObject().put("callId", "c2").put("chatId", "chat2").put("contactName", "Борис")
        .put("contactInitials", "Б").put("startedAt", "2026-01-01T00:00:00Z");
    // Without a callId setActiveCall rejects, so success is false.
    assertFalse(phone.call("NortavikCalls", "setActiveCall", new JSONObject().put("chatId", "x")).getBoolean("success"));
    assertTrue(phone.call("NortavikCalls", "setActiveCall", call).getBoolean("success"));

    // Moving the app to the background is what brings the ongoing card up.
    phone.app("background");
    List<String> card = Phone.texts(phone.overlays().get(0));
    assertTrue(card.containsAll(List.of("Б", "Борис")));
    // The third text is the duration line; h:mm:ss appears only once at least 3600 seconds have
    // passed since startedAt.
    assertTrue(card.get(2).matches("\\d+:\\d\\d:\\d\\d"));
    phone.tap("Борис");
    assertTrue(phone.overlays().isEmpty());
    // The tap's intent carries no call mode, because CallOverlayWindow puts only the ids and the
    // open flag.
    assertTrue(phone.journal.contains("started activity .MainActivity callId=c2 chatId=chat2 openActiveCall=true"));

    // With overlay permission revoked, showInternal draws nothing.
    ShadowSettings.setCanDrawOverlays(false);
    phone.app("background");
    assertTrue(phone.overlays().isEmpty());

    ShadowSettings.setCanDrawOverlays(true);
    phone.app("foreground");
    // Clearing the active call means the next move to the background shows no card.
    phone.call("NortavikCalls", "clearActiveCall", new JSONObject());
    phone.app("background");
    assertTrue(phone.overlays().isEmpty());
  }
}

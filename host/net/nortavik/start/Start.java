/*
 * The start: runs the app on the phone (Phone, under Robolectric) from typed events, one JSON object
 * a line (README lists them), and prints after each what the phone shows. Run by ./start.
 */
package net.nortavik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.biometrics.BiometricManager;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.nortavik.stubs.MediaStoreProvider;
import net.nortavik.stubs.UpdateServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Runs under Robolectric's JUnit runner so that Android's classes and this package's shadows are
 * in place; main only starts JUnit on this class, and run() is its single test, which replays the
 * events.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private Phone phone;
  private File base;
  /**
   * How many entries of PageWebView.SCRIPTS show() has already printed; it only grows, so each
   * script is printed once.
   */
  private int scriptsSeen;
  /**
   * Same for ShadowLog's entries, counted over all logs, not only the printed ones.
   */
  private int logsSeen;
  /**
   * Notification id to its printed line as of the last show(); show() compares the current
   * notifications against it and then replaces it.
   */
  private Map<Integer, String> notificationsShown = new HashMap<>();
  /**
   * Keyed by identity, so an overlay counts as added when it is a new View object, even if its
   * texts equal those of one already shown.
   */
  private Map<View, String> overlaysShown = new IdentityHashMap<>();

  public static void main(String[] args) {
    org.junit.runner.Result result = new JUnitCore().run(Start.class);
    // A failing run prints each failure's stack trace to stderr and exits with 1.
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String events = System.getProperty("nortavik.events", "-");
    // With "-" (the default) events come from stdin and relative paths start at the working
    // directory; otherwise they start at the events file's folder, so update-server and gallery
    // folders sit next to it.
    base = "-".equals(events) ? new File(".").getAbsoluteFile() : new File(events).getAbsoluteFile().getParentFile();
    UpdateServer.serve(Paths.get(System.getProperty("nortavik.server", new File(base, "update-server").getPath())));
    phone = new Phone();
    System.out.println("> launch");
    phone.launch();
    show();
    try (BufferedReader input = new BufferedReader("-".equals(events)
        ? new InputStreamReader(System.in) : new FileReader(events))) {
      for (String line; (line = input.readLine()) != null; ) {
        // Blank lines are neither echoed nor handled.
        if (line.isBlank()) continue;
        System.out.println("> " + line);
        try {
          // An event that throws is reported and reading goes on; show() still runs, so whatever
          // it changed before failing is printed.
          handle(new JSONObject(line));
        } catch (Exception error) {
          System.out.println("  skipped (not an event, or not possible now): " + error.getMessage());
        }
        show();
      }
    } finally {
      UpdateServer.stop();
    }
  }

  private void handle(JSONObject event) throws Exception {
    if (event.has("plugin")) {
      // A missing options object is sent as an empty one.
      String callbackId = phone.post(event.getString("plugin"), event.getString("method"), event.optJSONObject("options") == null
          ? new JSONObject() : event.getJSONObject("options"));
      // Calls that wait for the user (a finger, a dialog, a pick) are answered by a later event.
      long deadline = System.currentTimeMillis() + 3_000L;
      // The answer is any script the page receives that contains this callback id; after 3 seconds
      // without one the event ends quietly, and a later answer shows up in a later show().
      String marker = "\"callbackId\":\"" + callbackId + "\"";
      // Settles once before the loop, so even an immediate answer has its work run.
      phone.settle();
      while (System.currentTimeMillis() < deadline && PageWebView.SCRIPTS.stream().noneMatch(s -> s.contains(marker))) {
        phone.settle();
      }
    } else if (event.has("push")) {
      Map<String, String> data = new HashMap<>();
      JSONObject push = event.getJSONObject("push");
      for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
        String key = keys.next();
        data.put(key, push.getString(key));
      }
      phone.push(data);
    } else if (event.has("token")) {
      phone.token(event.getString("token"));
    } else if (event.has("tap")) {
      phone.tap(event.getString("tap"));
    } else if (event.has("notification")) {
      // Without an "action" key the notification's content is tapped.
      phone.tapNotification(event.getString("notification"), event.optString("action", null));
    } else if (event.has("device")) {
      device(event.getJSONObject("device"));
    } else if (event.has("finger")) {
      // The due work of the preceding second runs first, as for every user action.
      phone.reactionTime();
      // Only "ok" is a recognised finger; any other value cancels the prompt.
      FingerprintSensor.touch("ok".equals(event.getString("finger")));
      phone.settle();
    } else if (event.has("permission")) {
      // Only "allow" grants; any other value denies every requested permission.
      phone.permission("allow".equals(event.getString("permission")));
    } else if (event.has("pick")) {
      List<String> uris = new ArrayList<>();
      JSONArray picked = event.getJSONArray("pick");
      for (int i = 0; i < picked.length(); i++) uris.add(picked.getString(i));
      phone.pick(uris);
    } else if (event.has("app")) {
      phone.app(event.getString("app"));
    } else if (event.has("insets")) {
      JSONObject insets = event.getJSONObject("insets");
      // Absent sides are 0; an ime of 0 also marks the keyboard hidden.
      phone.insets(insets.optInt("top"), insets.optInt("nav"), insets.optInt("ime"));
    } else if (event.has("webPermission")) {
      JSONObject request = event.getJSONObject("webPermission");
      JSONArray resources = request.getJSONArray("resources");
      String[] names = new String[resources.length()];
      for (int i = 0; i < names.length; i++) names[i] = resources.getString(i);
      // Prints "granted" with the granted resources, "denied", or null when the app did not answer
      // during the call.
      System.out.println("  web permission " + phone.webPermission(request.getString("origin"), names));
    } else if (event.has("wait")) {
      // The value is in seconds and advances both the main looper and WorkManager's delays.
      phone.waitSeconds(event.getLong("wait"));
    } else {
      throw new IllegalArgumentException("not an event");
    }
  }

  /**
   * Each key is optional and applied on its own, in this order, so one event can change several
   * settings.
   */
  private void device(JSONObject device) throws Exception {
    if (device.has("awake")) shadowOf(phone.app.getSystemService(PowerManager.class)).setIsInteractive(device.getBoolean("awake"));
    if (device.has("locked")) {
      // Both the device lock and the keyguard follow the one "locked" value.
      shadowOf(phone.app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(device.getBoolean("locked"));
      shadowOf(phone.app.getSystemService(KeyguardManager.class)).setKeyguardLocked(device.getBoolean("locked"));
    }
    if (device.has("overlays")) ShadowSettings.setCanDrawOverlays(device.getBoolean("overlays"));
    if (device.has("biometrics")) {
      ShadowBiometricManager sensor = Shadow.extract(phone.app.getSystemService(BiometricManager.class));
      sensor.setCanAuthenticate(device.getBoolean("biometrics"));
      // Availability is set together with a strong biometric type.
      sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    if (device.has("permissions")) {
      JSONArray granted = device.getJSONArray("permissions");
      // Permissions listed here are only granted; nothing in this method revokes one.
      for (int i = 0; i < granted.length(); i++) shadowOf(phone.app).grantPermissions(granted.getString(i));
    }
    if (device.has("signer")) phone.installedSigner(device.getString("signer"));
    // The gallery folder is resolved against the events' base folder.
    if (device.has("gallery")) MediaStoreProvider.serve(new File(base, device.getString("gallery")));
    // Absent or false does nothing; the gallery app, once added, stays.
    if (device.optBoolean("galleryApp")) phone.galleryApp();
  }

  /** Prints what changed on the phone since the last event. */
  private void show() {
    List<String> scripts = PageWebView.SCRIPTS;
    // New page scripts first, then what the system started or finished, after which the journal is
    // emptied so each line prints once.
    for (; scriptsSeen < scripts.size(); scriptsSeen++) System.out.println("  page <- " + scripts.get(scriptsSeen));
    for (String line : phone.journal) System.out.println("  " + line);
    phone.journal.clear();

    // Rebuilt from the active notifications each time: an id whose title, text or buttons changed
    // is printed again as posted, for example "#3: Call | incoming [Answer] [Decline]" after "#3:
    // Call | ringing".
    Map<Integer, String> notifications = new HashMap<>();
    for (StatusBarNotification posted : phone.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notification = posted.getNotification();
      StringBuilder text = new StringBuilder()
          .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
          .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action action : Phone.actions(notification)) text.append(" [").append(action.title).append(']');
      notifications.put(posted.getId(), text.toString());
    }
    notifications.forEach((key, text) -> {
      if (!text.equals(notificationsShown.get(key))) System.out.println("  notification posted #" + key + ": " + text);
    });
    notificationsShown.forEach((key, text) -> {
      // Ids gone since the last show() are reported cancelled with the text they last had.
      if (!notifications.containsKey(key)) System.out.println("  notification cancelled #" + key + ": " + text);
    });
    notificationsShown = notifications;

    Map<View, String> overlays = new IdentityHashMap<>();
    // An overlay is described by its view tree's texts and content descriptions, joined with " |
    // ".
    for (View view : phone.overlays()) overlays.put(view, String.join(" | ", Phone.texts(view)));
    overlays.forEach((view, text) -> {
      if (!overlaysShown.containsKey(view)) System.out.println("  overlay added: " + text);
    });
    overlaysShown.forEach((view, text) -> {
      if (!overlays.containsKey(view)) System.out.println("  overlay removed: " + text);
    });
    overlaysShown = overlays;

    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logsSeen < logs.size(); logsSeen++) {
      ShadowLog.LogItem item = logs.get(logsSeen);
      // Only tags containing NORTAVIK are printed, yet logsSeen passes over every entry.
      if (item.tag.contains("NORTAVIK")) System.out.println("  log " + item.tag + ": " + item.msg);
    }
  }
}

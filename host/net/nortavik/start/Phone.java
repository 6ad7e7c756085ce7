/*
 * The phone that hosts the app, played by Robolectric: it launches MainActivity as the launcher does,
 * delivers what Android would (FCM pushes, the page's plugin calls, taps, dialog answers, time), and,
 * like the system, runs what the app started: services through their start command, activities
 * through buildActivity or the running one's onNewIntent. Broadcasts reach the manifest's receivers
 * through Robolectric itself. Used by the start and by the tests.
 */
package net.nortavik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.nortavik.mobile.MainActivity;
import net.nortavik.mobile.NortavikFirebaseMessagingService;
import net.nortavik.stubs.AndroidKeyStoreProvider;
import net.nortavik.stubs.ShadowApkArchivePackageManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
  public static final String PACKAGE = "net.nortavik.mobile";
  /** The folder where build/prepare.sh leaves the host's keys and the update APKs. */
  public static final String HOST_FOLDER = "target/host";

  public final Application app = RuntimeEnvironment.getApplication();
  public ActivityController<MainActivity> main;
  /** What the system did for the app since the last look: started activities and services. */
  public final List<String> journal = new ArrayList<>();
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<Class<?>, ActivityController<? extends Activity>> activities = new java.util.LinkedHashMap<>();
  private final Map<UUID, Long> waitedMs = new HashMap<>();
  private int callbackIds;

  /** Android with the app installed (signed with the "app" key); MainActivity not yet running. */
  public Phone() throws Exception {
    // A new process: the app's process-wide state starts empty.
    ReflectionHelpers.setStaticField(Class.forName(PACKAGE + ".IncomingCallOverlayWindow"), "instance", null);
    ReflectionHelpers.setStaticField(Class.forName(PACKAGE + ".CallOverlayWindow"), "instance", null);
    ReflectionHelpers.setStaticField(MainActivity.class, "appVisible", false);
    ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    AndroidKeyStoreProvider.install();
    PageWebView.SCRIPTS.clear();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    installedSigner("app");
  }

  /** The user taps the launcher icon. */
  public Phone launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
    main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    activities.put(MainActivity.class, main);
    settle();
    return this;
  }

  /** The installed app's signing certificate: that of key "app" or "other" of HOST_FOLDER. */
  public void installedSigner(String key) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(HOST_FOLDER + "/" + key + ".p12")) {
      store.load(input, "nortavik".toCharArray());
    }
    Signature signer = new Signature(store.getCertificate(key).getEncoded());
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo =
        ShadowApkArchivePackageManager.signingInfo(new Signature[] { signer });
  }

  public WebView webView() {
    return main.get().getBridge().getWebView();
  }

  /** The page calls a plugin through Capacitor's androidBridge; answers what fromNative receives. */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** The page's call, without waiting for its answer; gives its callback id. */
  public String post(String plugin, String method, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbackIds);
    JSONObject message = new JSONObject()
        .put("callbackId", callbackId).put("pluginId", plugin).put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Waits for the answer the page receives for this call. */
  public JSONObject answer(String callbackId) throws Exception {
    String marker = "\"callbackId\":\"" + callbackId + "\"";
    String[] answer = new String[1];
    until(() -> {
      for (String script : PageWebView.SCRIPTS) {
        if (script.contains("fromNative") && script.contains(marker)) answer[0] = script;
      }
      return answer[0] != null;
    });
    String json = answer[0];
    return new JSONObject(json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1));
  }

  /** FCM delivers a data message. */
  public void push(Map<String, String> data) {
    Bundle bundle = new Bundle();
    data.forEach(bundle::putString);
    NortavikFirebaseMessagingService service = fcm();
    service.onMessageReceived(new RemoteMessage(bundle));
    settle();
  }

  /** FCM hands out a new token. */
  public void token(String token) {
    fcm().onNewToken(token);
    settle();
  }

  private NortavikFirebaseMessagingService fcm() {
    return (NortavikFirebaseMessagingService) service(NortavikFirebaseMessagingService.class).get();
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> service(Class<?> type) {
    return services.computeIfAbsent(type, t -> Robolectric.buildService((Class<? extends Service>) t).create());
  }

  public List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** The posted notification with this title, or null. */
  public Notification notification(String title) {
    for (Notification notification : notifications()) {
      if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return notification;
    }
    return null;
  }

  /** The user taps a notification: its content, or the action with this title. */
  public void tapNotification(String title, String action) throws Exception {
    reactionTime();
    Notification notification = notification(title);
    if (notification == null) throw new IllegalArgumentException("No notification " + title);
    PendingIntent target = notification.contentIntent;
    if (action != null) {
      target = null;
      for (Notification.Action candidate : actions(notification)) {
        if (action.equals(String.valueOf(candidate.title))) target = candidate.actionIntent;
      }
      if (target == null) throw new IllegalArgumentException("No action " + action);
    }
    target.send();
    settle();
  }

  /** Call-style notifications keep their Answer and Decline in the style, not in actions. */
  public static List<Notification.Action> actions(Notification notification) {
    List<Notification.Action> actions = new ArrayList<>();
    if (notification.actions != null) actions.addAll(Arrays.asList(notification.actions));
    for (String key : actions.isEmpty() ? new String[] { Notification.EXTRA_ANSWER_INTENT, Notification.EXTRA_DECLINE_INTENT } : new String[0]) {
      PendingIntent intent = notification.extras.getParcelable(key, PendingIntent.class);
      if (intent != null) actions.add(new Notification.Action.Builder(null, key.contains("answer") ? "Answer" : "Decline", intent).build());
    }
    return actions;
  }

  /** The overlay windows the app has added over other apps. */
  public List<View> overlays() {
    ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
    List<View> overlays = new ArrayList<>();
    for (View view : windowManager.getViews()) {
      if (view.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        overlays.add(view);
      }
    }
    return overlays;
  }

  /** The texts and content descriptions of a view tree, in order. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
    if (view.getContentDescription() != null) texts.add(view.getContentDescription().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return texts;
  }

  /** The windows on screen, front first: overlays, then the running activities, newest first. */
  public List<View> windows() {
    List<View> windows = overlays();
    java.util.Collections.reverse(windows);
    List<ActivityController<? extends Activity>> running = new ArrayList<>(activities.values());
    java.util.Collections.reverse(running);
    for (ActivityController<? extends Activity> controller : running) {
      if (!controller.get().isFinishing()) windows.add(controller.get().getWindow().getDecorView());
    }
    return windows;
  }

  /** The user taps the view with this id name, text or content description, in the front-most window that has one. */
  public void tap(String name) {
    reactionTime();
    for (View window : windows()) {
      View view = find(window, name);
      if (view != null) {
        view.performClick();
        settle();
        return;
      }
    }
    throw new IllegalArgumentException("Nothing to tap: " + name);
  }

  private View find(View view, String name) {
    String idName = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : null;
    boolean named = name.equals(idName) || name.equals(String.valueOf(view.getContentDescription()))
        || (view instanceof TextView && name.contentEquals(((TextView) view).getText()));
    if (named) {
      // A tap on a text lands on the control that holds it.
      View target = view;
      while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
      return target;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), name);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The window system reports insets to the WebView. */
  public void insets(int top, int nav, int ime) {
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, top, 0, 0))
        .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, nav))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
        .setVisible(WindowInsetsCompat.Type.ime(), ime > 0)
        .build();
    ViewCompat.dispatchApplyWindowInsets(webView(), insets);
    settle();
  }

  /** The app goes to the background, comes back, or enters or leaves picture-in-picture. */
  public void app(String state) {
    switch (state) {
      case "background": main.pause().stop(); break;
      case "foreground": main.restart().resume(); break;
      case "pip":
        main.get().enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        main.get().onPictureInPictureModeChanged(true, main.get().getResources().getConfiguration());
        main.pause();
        break;
      case "unpip":
        ReflectionHelpers.setField(shadowOf(main.get()), "isInPictureInPictureMode", false);
        main.get().onPictureInPictureModeChanged(false, main.get().getResources().getConfiguration());
        main.resume();
        break;
      default: throw new IllegalArgumentException("No app state " + state);
    }
    settle();
  }

  /** The web content asks for resources; answers "granted" or "denied" as the app answered. */
  public String webPermission(String origin, String... resources) {
    String[] answer = new String[1];
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return resources; }
      @Override public void grant(String[] granted) { answer[0] = "granted " + String.join(",", granted); }
      @Override public void deny() { answer[0] = "denied"; }
    };
    shadowOf(webView()).getWebChromeClient().onPermissionRequest(request);
    settle();
    return answer[0];
  }

  /** The system's permission dialog answers the app's last request. */
  public void permission(boolean allow) {
    reactionTime();
    ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
    // As the system answers: this also ends the activity's pending request, so it may ask again.
    Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchRequestPermissionsResult",
        ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
        ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    settle();
  }

  /** A gallery app that answers the system's pick-content intent is installed. */
  public void galleryApp() {
    ResolveInfo gallery = new ResolveInfo();
    gallery.activityInfo = new ActivityInfo();
    gallery.activityInfo.packageName = "com.android.gallery3d";
    gallery.activityInfo.name = "com.android.gallery3d.app.PickerActivity";
    gallery.nonLocalizedLabel = "Галерея";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), gallery);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(
        new ComponentName(gallery.activityInfo.packageName, gallery.activityInfo.name));
  }

  /** The gallery app the app opened for a result answers with these picks; none is a cancel. */
  public void pick(List<String> uris) {
    reactionTime();
    ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
    Intent picked = null;
    if (!uris.isEmpty()) {
      picked = new Intent();
      ClipData clip = ClipData.newRawUri("picked", Uri.parse(uris.get(0)));
      for (String uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(Uri.parse(uri)));
      picked.setClipData(clip);
    }
    shadowOf(main.get()).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
    settle();
  }

  /** Time passes: the main looper's clock and WorkManager's delays; the network is there. */
  public void waitSeconds(long seconds) throws Exception {
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    WorkManager workManager = WorkManager.getInstance(app);
    TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
    for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
      long waited = waitedMs.merge(work.getId(), seconds * 1000L, Long::sum);
      driver.setAllConstraintsMet(work.getId());
      if (work.getPeriodicityInfo() != null) {
        if (waited >= work.getPeriodicityInfo().getRepeatIntervalMillis()) {
          waitedMs.remove(work.getId());
          driver.setPeriodDelayMet(work.getId());
        }
      } else if (waited >= work.getInitialDelayMillis()) {
        driver.setInitialDelayMet(work.getId());
      }
    }
    settle();
  }

  /** A person acts a moment after what they see: the phone first runs what was due in the second before. */
  public void reactionTime() {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    settle();
  }

  /** Runs the main looper and what the app started until the app's own threads are done. */
  public void settle() {
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() - quietSince < 150 || appThreadsRunning()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (runStarted()) quietSince = System.currentTimeMillis();
      sleep();
    }
  }

  /** Settles until the condition holds, for 20 seconds at most. */
  public void until(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 20_000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting; the page received " + PageWebView.SCRIPTS);
      shadowOf(Looper.getMainLooper()).idle();
      runStarted();
      sleep();
    }
    settle();
  }

  private static boolean appThreadsRunning() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("nortavik-") && thread.isAlive()) return true;
    }
    return false;
  }

  private static void sleep() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    }
  }

  /** Runs the services and activities started since the last look, as the system would. */
  private boolean runStarted() {
    boolean ran = destroyStoppedServices();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      ran = true;
      journal.add("started service " + describe(intent));
      try {
        service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, 1);
        destroyStoppedServices();
      } catch (ClassNotFoundException error) {
        throw new IllegalStateException(error);
      }
    }
    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
      ran = true;
      journal.add("started activity " + describe(intent));
      startActivity(intent);
    }
    for (ActivityController<? extends Activity> controller : new ArrayList<>(activities.values())) {
      if (controller.get().isFinishing() && controller != main) {
        controller.pause().stop().destroy();
        activities.remove(controller.get().getClass());
        journal.add("finished " + controller.get().getClass().getSimpleName());
        ran = true;
      }
    }
    return ran;
  }

  /** As the system does, destroys a service that has stopped itself, in a start command or later (a timeout, a thread). */
  private boolean destroyStoppedServices() {
    boolean destroyed = false;
    for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
      if (shadowOf(controller.get()).isStoppedBySelf() && !(controller.get() instanceof FirebaseMessagingService)) {
        controller.destroy();
        services.remove(controller.get().getClass());
        destroyed = true;
      }
    }
    return destroyed;
  }

  @SuppressWarnings("unchecked")
  private void startActivity(Intent intent) {
    if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) return;
    try {
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      ActivityController<? extends Activity> running = activities.get(type);
      if (running != null && !running.get().isFinishing()) {
        // Brought to the front.
        activities.remove(type);
        activities.put(type, running);
        running.newIntent(intent);
        if (running == main && !main.get().getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
          main.restart().resume();
        }
      } else {
        activities.put(type, Robolectric.buildActivity(type, intent).setup());
      }
    } catch (ClassNotFoundException error) {
      throw new IllegalStateException(error);
    }
  }

  public Activity activity(Class<? extends Activity> type) {
    ActivityController<? extends Activity> controller = activities.get(type);
    return controller == null ? null : controller.get();
  }

  public static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getShortClassName() : "");
    if (intent.getAction() != null) text.append(' ').append(intent.getAction());
    if (intent.getData() != null) text.append(' ').append(intent.getData());
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : new java.util.TreeSet<>(extras.keySet())) {
        Object value = extras.get(key);
        text.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
      }
    }
    return text.toString().trim();
  }
}

/*
 * Checks the update flow end to end against UpdateServer, which serves a temporary folder holding
 * the latest-build JSON and the APK it names. Pushes, WorkManager jobs, notification actions and
 * NortavikUpdater calls are driven through the Phone, while MobileUpdateCoordinator's cached
 * update and night-install state are read directly. phone.waitSeconds lets queued jobs run. The
 * installed build is version 1 (1.0.0), so the server's version 2 counts as newer.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import net.nortavik.start.Phone;
import net.nortavik.stubs.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  /**
   * Journal prefix of an install intent for an APK shared through the app's FileProvider; tests
   * match lines that start with it.
   */
  private static final String INSTALLER = "android.intent.action.INSTALL_PACKAGE content://net.nortavik.mobile.fileprovider/";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Phone phone;

  @Before
  public void setUp() throws Exception {
    // Written before the server and the Phone start, so any check in a test can find build b2 from
    // the start.
    serverOffers("update-app.apk");
    UpdateServer.serve(folder.getRoot().toPath());
    phone = new Phone().launch();
  }

  @After
  public void tearDown() {
    UpdateServer.stop();
  }

  /** The server's latest build is version 2, downloaded as this APK of build/prepare.sh. */
  private void serverOffers(String apk) throws Exception {
    Path root = folder.getRoot().toPath();
    Files.createDirectories(root.resolve("api/mobile"));
    Files.createDirectories(root.resolve("downloads"));
    Files.writeString(root.resolve("api/mobile/latest"), "{\"buildId\":\"b2\",\"versionCode\":2,\"versionName\":\"1.1.0\","
        + "\"apkUrl\":\"https://mobile-updates.example/downloads/update.apk\"}");
    // Replaces any earlier APK, so a test can change the offered APK after setUp.
    Files.copy(Paths.get(Phone.HOST_FOLDER, apk), root.resolve("downloads/update.apk"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  private WorkInfo work(String name) throws Exception {
    List<WorkInfo> works = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(name).get();
    // get() waits for WorkManager's answer; a unique job that does not exist gives null rather
    // than an empty list.
    return works.isEmpty() ? null : works.get(0);
  }

  private void updatePushInBackground() {
    phone.app("background");
    phone.push(Map.of("type", "update_available", "buildId", "b2", "versionCode", "2", "versionName", "1.1.0"));
  }

  @Test
  public void updatePushNotifiesInTheBackgroundAndChecksWhenVisible() throws Exception {
    phone.push(Map.of("type", "update_available", "buildId", "b2", "versionCode", "2", "versionName", "1.1.0"));
    // While the app is in the foreground, the push shows no notification and queues the immediate
    // check.
    assertNull(phone.notification("Обновление NORTAVIK"));
    assertEquals(WorkInfo.State.ENQUEUED, work(MobileUpdateCoordinator.UNIQUE_IMMEDIATE_CHECK_WORK).getState());

    updatePushInBackground();
    Notification notification = phone.notification("Обновление NORTAVIK");
    // In the background the same push notifies with two actions: update now first, install at
    // night second.
    assertEquals(2, notification.actions.length);
    assertEquals("Обновить сейчас", notification.actions[0].title.toString());
    assertEquals("Установить ночью", notification.actions[1].title.toString());
    // The push named no APK, so the cached update points at /downloads/mobile.apk with the build
    // id as a query parameter.
    assertEquals("https://mobile-updates.example/downloads/mobile.apk?buildId=b2",
        MobileUpdateCoordinator.getCachedAvailableUpdate(phone.app).apkUrl);
  }

  @Test
  public void checkWorkerCachesNewerBuildsAndRetriesWhenTheServerIsDown() throws Exception {
    phone.app("background");
    MobileUpdateCoordinator.enqueueImmediateCheck(phone.app, "test");
    phone.waitSeconds(1);
    // The worker finds version 2 on the server, caches it and notifies.
    assertEquals("1.1.0", MobileUpdateCoordinator.getCachedAvailableUpdate(phone.app).versionName);
    assertNotNull(phone.notification("Обновление NORTAVIK"));

    Files.writeString(folder.getRoot().toPath().resolve("api/mobile/latest"),
        "{\"buildId\":\"b1\",\"versionCode\":1,\"apkUrl\":\"/downloads/update.apk\"}");
    MobileUpdateCoordinator.enqueueImmediateCheck(phone.app, "test");
    phone.waitSeconds(1);
    assertNull(MobileUpdateCoordinator.getCachedAvailableUpdate(phone.app));

    UpdateServer.stop();
    MobileUpdateCoordinator.enqueueImmediateCheck(phone.app, "test");
    phone.waitSeconds(1);
    WorkInfo retried = work(MobileUpdateCoordinator.UNIQUE_IMMEDIATE_CHECK_WORK);
    // With the server down, the job is not failed but queued again after one run attempt.
    assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
    assertEquals(1, retried.getRunAttemptCount());
  }

  @Test
  public void updateNowDownloadsValidatesAndOpensTheInstaller() throws Exception {
    updatePushInBackground();
    // The push named no APK: the app falls back to /downloads/mobile.apk, which this server lacks.
    phone.tapNotification("Обновление NORTAVIK", "Обновить сейчас");
    // The failed download is reported with its own notification.
    assertNotNull(phone.notification("Обновление не установлено"));

    // A check replaces the cached update with the server's, whose URL names /downloads/update.apk,
    // so the next tap downloads it, starts the installer and reports the finished download.
    MobileUpdateCoordinator.enqueueImmediateCheck(phone.app, "test");
    phone.waitSeconds(1);
    phone.tapNotification("Обновление NORTAVIK", "Обновить сейчас");
    assertTrue(phone.journal.stream().anyMatch(line -> line.startsWith("started activity " + INSTALLER)));
    Notification done = phone.notification("Обновление загружено");
    assertTrue(done.extras.getString(Notification.EXTRA_TEXT).startsWith("Сборка 1.1.0 загружена"));
  }

  @Test
  public void updateSignedWithAnotherKeyAsksForAReinstall() throws Exception {
    // With an APK signed by another key, installUpdate still answers success; after settling, the
    // app asks for a one-time reinstall and does not start the installer.
    serverOffers("update-other.apk");
    phone.call("NortavikUpdater", "checkForUpdate", new JSONObject());
    assertTrue(phone.call("NortavikUpdater", "installUpdate", new JSONObject()).getBoolean("success"));
    phone.settle();
    assertNotNull(phone.notification("Нужна разовая переустановка"));
    assertFalse(phone.journal.stream().anyMatch(line -> line.startsWith("started activity " + INSTALLER)));
  }

  @Test
  public void nightInstallRunsTheDownloadAtHalfPastTwo() throws Exception {
    phone.app("background");
    MobileUpdateCoordinator.enqueueImmediateCheck(phone.app, "test");
    phone.waitSeconds(1);
    phone.tapNotification("Обновление NORTAVIK", "Установить ночью");
    Notification scheduled = phone.notification("Ночное обновление запланировано");
    // The scheduled time is 02:30 on a date shown as two two-digit numbers.
    assertTrue(scheduled.extras.getString(Notification.EXTRA_TEXT).matches("Обновление 1\\.1\\.0 запланировано на \\d\\d\\.\\d\\d 02:30\\."));
    assertEquals(WorkInfo.State.ENQUEUED, work(MobileUpdateCoordinator.UNIQUE_NIGHT_INSTALL_WORK).getState());

    // A day later 02:30 has passed, so the queued download runs, reports a downloaded night update
    // and clears the scheduled flag.
    phone.waitSeconds(24 * 3600);
    assertTrue(phone.notification("Обновление загружено").extras.getString(Notification.EXTRA_TEXT).startsWith("Ночное обновление 1.1.0"));
    assertFalse(MobileUpdateCoordinator.getNightInstallState(phone.app).scheduled);
  }

  @Test
  public void pluginReportsChecksInstallsAndSchedules() throws Exception {
    // Loading the plugin schedules the periodic checks, before any push.
    assertEquals(WorkInfo.State.ENQUEUED, work(MobileUpdateCoordinator.UNIQUE_PERIODIC_CHECK_WORK).getState());
    JSONObject state = phone.call("NortavikUpdater", "getState", new JSONObject()).getJSONObject("data");
    // With nothing checked yet, the state holds the installed build and no available update, so
    // installing and scheduling a night install both fail.
    assertEquals(1, state.getInt("installedVersionCode"));
    assertEquals("1.0.0", state.getString("installedVersionName"));
    assertTrue(state.isNull("available"));
    assertFalse(phone.call("NortavikUpdater", "installUpdate", new JSONObject()).getBoolean("success"));
    assertFalse(phone.call("NortavikUpdater", "scheduleNightInstall", new JSONObject()).getBoolean("success"));

    JSONObject checked = phone.call("NortavikUpdater", "checkForUpdate", new JSONObject()).getJSONObject("data");
    assertEquals(2, checked.getJSONObject("available").getInt("versionCode"));
    // After a check finds version 2, a night install can be scheduled, and getState reports the
    // same build and the same scheduledAt.
    JSONObject night = phone.call("NortavikUpdater", "scheduleNightInstall", new JSONObject()).getJSONObject("data");
    assertTrue(night.getString("scheduledAtLabel").endsWith("02:30"));
    state = phone.call("NortavikUpdater", "getState", new JSONObject()).getJSONObject("data");
    assertEquals("b2", state.getJSONObject("available").getString("buildId"));
    assertEquals(night.getString("scheduledAt"), state.getJSONObject("nightInstall").getString("scheduledAt"));
    phone.call("NortavikUpdater", "cancelNightInstall", new JSONObject());
    assertFalse(phone.call("NortavikUpdater", "getState", new JSONObject()).getJSONObject("data")
        .getJSONObject("nightInstall").getBoolean("scheduled"));

    assertTrue(phone.call("NortavikUpdater", "installUpdate", new JSONObject()).getBoolean("success"));
    phone.settle();
    assertNotNull(phone.notification("Обновление загружено"));

    UpdateServer.stop();
    // With the server down, a direct check fails, unlike the worker, which is queued again.
    assertFalse(phone.call("NortavikUpdater", "checkForUpdate", new JSONObject()).getBoolean("success"));
  }
}

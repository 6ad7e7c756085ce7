/*
 * Coordinates in-app updates: it gets release metadata from an HTTP endpoint, from push data, from
 * intent extras or from SharedPreferences, and turns each into an UpdateMetadata with filled-in
 * URLs. It checks that metadata against the installed package. Then it caches it and posts an
 * actionable notification, starts the download service, or schedules a one-time WorkManager job
 * for the next 02:30 local time. One private preferences file holds two parallel metadata slots: a
 * cached_* slot for the last update offered and a night_* slot for the scheduled install. Paths
 * that post notifications or start the service call ensureNotificationChannels first, so the
 * channels exist on API 26 and later.
 */
package net.nortavik.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds static helpers only; the private constructor blocks instances.
 */
final class MobileUpdateCoordinator {
  /**
   * The updates channel is created with high importance and the downloads channel with low
   * importance; notifications here post to CHANNEL_UPDATES.
   */
  static final String CHANNEL_UPDATES = "nortavik_mobile_updates";
  static final String CHANNEL_DOWNLOADS = "nortavik_mobile_update_downloads";
  /**
   * Unique work names let the enqueueUnique calls update or replace a pending request instead of
   * queueing another copy.
   */
  static final String UNIQUE_PERIODIC_CHECK_WORK = "nortavik-mobile-update-periodic";
  static final String UNIQUE_IMMEDIATE_CHECK_WORK = "nortavik-mobile-update-immediate";
  static final String UNIQUE_NIGHT_INSTALL_WORK = "nortavik-mobile-update-night-install";

  /**
   * Values written under INPUT_MODE into the Data handed to MobileUpdateCheckWorker.
   */
  static final String MODE_CHECK = "check";
  static final String MODE_NIGHT_INSTALL = "night_install";

  /**
   * The update-now and tonight actions are set on broadcast intents to MobileUpdateActionReceiver,
   * which carry the metadata as extras.
   */
  static final String ACTION_UPDATE_NOW = "net.nortavik.mobile.action.UPDATE_NOW";
  static final String ACTION_INSTALL_TONIGHT = "net.nortavik.mobile.action.INSTALL_TONIGHT";
  static final String ACTION_OPEN_APP = "net.nortavik.mobile.action.OPEN_APP";

  /**
   * These keys serve both as Intent extra names and as the keys read from the push payload map in
   * metadataFromPushPayload.
   */
  static final String EXTRA_CHANNEL = "channel";
  static final String EXTRA_BUILD_ID = "buildId";
  static final String EXTRA_VERSION_NAME = "versionName";
  static final String EXTRA_VERSION_CODE = "versionCode";
  static final String EXTRA_APK_URL = "apkUrl";
  static final String EXTRA_PAGE_URL = "pageUrl";
  static final String EXTRA_BUILT_AT = "builtAt";
  static final String EXTRA_TRIGGER = "trigger";

  /**
   * Keys for WorkManager input Data; apart from mode and reason, the strings match the EXTRA_*
   * names.
   */
  static final String INPUT_MODE = "mode";
  static final String INPUT_REASON = "reason";
  static final String INPUT_CHANNEL = "channel";
  static final String INPUT_BUILD_ID = "buildId";
  static final String INPUT_VERSION_NAME = "versionName";
  static final String INPUT_VERSION_CODE = "versionCode";
  static final String INPUT_APK_URL = "apkUrl";
  static final String INPUT_PAGE_URL = "pageUrl";
  static final String INPUT_BUILT_AT = "builtAt";

  /**
   * One private preferences file holds a night_* slot for the scheduled install and a cached_*
   * slot for the last update offered.
   */
  static final String PREFS_NAME = "nortavik_mobile_updates";
  static final String KEY_NIGHT_BUILD_ID = "night_build_id";
  static final String KEY_NIGHT_VERSION_NAME = "night_version_name";
  static final String KEY_NIGHT_VERSION_CODE = "night_version_code";
  static final String KEY_NIGHT_APK_URL = "night_apk_url";
  static final String KEY_NIGHT_PAGE_URL = "night_page_url";
  static final String KEY_NIGHT_BUILT_AT = "night_built_at";
  static final String KEY_NIGHT_CHANNEL = "night_channel";
  /**
   * Stored as epoch milliseconds; an absent or zero value means no night install, as
   * getNightInstallState treats it.
   */
  static final String KEY_NIGHT_TRIGGER_AT = "night_trigger_at";
  static final String KEY_CACHED_BUILD_ID = "cached_build_id";
  static final String KEY_CACHED_VERSION_NAME = "cached_version_name";
  static final String KEY_CACHED_VERSION_CODE = "cached_version_code";
  static final String KEY_CACHED_APK_URL = "cached_apk_url";
  static final String KEY_CACHED_PAGE_URL = "cached_page_url";
  static final String KEY_CACHED_BUILT_AT = "cached_built_at";
  static final String KEY_CACHED_CHANNEL = "cached_channel";

  static final String DEFAULT_UPDATE_ORIGIN = "https://mobile-updates.example";
  /**
   * fetchLatestUpdate appends a "?t=" timestamp to this URL on every request.
   */
  static final String DEFAULT_UPDATE_METADATA_URL = DEFAULT_UPDATE_ORIGIN + "/api/mobile/latest";

  /**
   * The night-scheduled notification reuses the RESULT id, so posting it replaces any result
   * notification; cancelUpdateNotifications clears AVAILABLE and RESULT but leaves DOWNLOADING.
   */
  static final int NOTIFICATION_ID_UPDATE_AVAILABLE = 8301;
  static final int NOTIFICATION_ID_UPDATE_DOWNLOADING = 8302;
  static final int NOTIFICATION_ID_UPDATE_RESULT = 8303;

  /**
   * Day.month and 24-hour time with no year, used for the night schedule label in the UI state and
   * notification text.
   */
  private static final DateTimeFormatter NIGHT_LABEL_FORMATTER = DateTimeFormatter.ofPattern("dd.MM HH:mm");

  private MobileUpdateCoordinator() {
  }

  /**
   * Channels exist only from API 26, so older devices return early. Re-creating a channel with an
   * existing ID does not reset its importance, so calling this before every notification is
   * harmless.
   */
  static void ensureNotificationChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }

    NotificationChannel updates = new NotificationChannel(
      CHANNEL_UPDATES,
      "NORTAVIK Updates",
      NotificationManager.IMPORTANCE_HIGH
    );
    updates.setDescription("Уведомления о новых версиях NORTAVIK");

    NotificationChannel downloads = new NotificationChannel(
      CHANNEL_DOWNLOADS,
      "NORTAVIK Update Downloads",
      NotificationManager.IMPORTANCE_LOW
    );
    downloads.setDescription("Загрузка и установка обновлений NORTAVIK");

    manager.createNotificationChannel(updates);
    manager.createNotificationChannel(downloads);
  }

  /**
   * Registers a six-hour periodic check that runs only with a network connection. The UPDATE
   * policy keeps an existing schedule under the same name and swaps in this spec, so calling this
   * on every start does not reset the period.
   */
  static void ensureBackgroundChecksScheduled(Context context) {
    ensureNotificationChannels(context);

    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();

    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MobileUpdateCheckWorker.class, 6, TimeUnit.HOURS)
      .setConstraints(constraints)
      .setInputData(new Data.Builder()
        .putString(INPUT_MODE, MODE_CHECK)
        .putString(INPUT_REASON, "periodic")
        .build())
      .build();

    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      UNIQUE_PERIODIC_CHECK_WORK,
      ExistingPeriodicWorkPolicy.UPDATE,
      request
    );
  }

  /**
   * REPLACE cancels any pending immediate check, so bursts of triggers collapse into one run. If
   * the worker asks for a retry, the exponential backoff starts at 20 s and then doubles: 20 s, 40
   * s, 80 s.
   */
  static void enqueueImmediateCheck(Context context, String reason) {
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();

    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MobileUpdateCheckWorker.class)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20, TimeUnit.SECONDS)
      .setInputData(new Data.Builder()
        .putString(INPUT_MODE, MODE_CHECK)
        .putString(INPUT_REASON, reason)
        .build())
      .build();

    WorkManager.getInstance(context).enqueueUniqueWork(
      UNIQUE_IMMEDIATE_CHECK_WORK,
      ExistingWorkPolicy.REPLACE,
      request
    );
  }

  /**
   * Persists the night slot before enqueueing, so getNightInstallState reflects the schedule at
   * once. It returns the trigger as an ISO-8601 instant string.
   */
  static String scheduleNightInstall(Context context, UpdateMetadata metadata) {
    long triggerAtMs = computeNextNightTriggerAtMs();
    saveNightInstall(context, metadata, triggerAtMs);

    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();

    // computeNextNightTriggerAtMs keeps the trigger more than two minutes ahead, so the 5 s floor
    // only matters if the clock moves in between. For example, a trigger 180,000 ms away gives a
    // 180,000 ms delay, and a past trigger gives 5,000 ms.
    long delayMs = Math.max(5_000L, triggerAtMs - System.currentTimeMillis());
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MobileUpdateCheckWorker.class)
      .setConstraints(constraints)
      .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .setInputData(metadata.toWorkData(MODE_NIGHT_INSTALL, "night"))
      .build();

    WorkManager.getInstance(context).enqueueUniqueWork(
      UNIQUE_NIGHT_INSTALL_WORK,
      ExistingWorkPolicy.REPLACE,
      request
    );

    showNightScheduledNotification(context, metadata, triggerAtMs);
    return Instant.ofEpochMilli(triggerAtMs).toString();
  }

  /**
   * Cancels the pending job and clears every night_* key. Any notification already posted stays
   * visible.
   */
  static void cancelNightInstall(Context context) {
    WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NIGHT_INSTALL_WORK);
    SharedPreferences prefs = getPreferences(context);
    prefs.edit()
      .remove(KEY_NIGHT_BUILD_ID)
      .remove(KEY_NIGHT_VERSION_NAME)
      .remove(KEY_NIGHT_VERSION_CODE)
      .remove(KEY_NIGHT_APK_URL)
      .remove(KEY_NIGHT_PAGE_URL)
      .remove(KEY_NIGHT_BUILT_AT)
      .remove(KEY_NIGHT_CHANNEL)
      .remove(KEY_NIGHT_TRIGGER_AT)
      .apply();
  }

  /**
   * Reports scheduled only when a positive trigger time and a readable slot (buildId and apkUrl)
   * both exist. A trigger time already in the past still counts as scheduled.
   */
  static NightInstallState getNightInstallState(Context context) {
    SharedPreferences prefs = getPreferences(context);
    long triggerAtMs = prefs.getLong(KEY_NIGHT_TRIGGER_AT, 0L);
    UpdateMetadata metadata = readMetadata(
      prefs,
      KEY_NIGHT_BUILD_ID,
      KEY_NIGHT_VERSION_CODE,
      KEY_NIGHT_VERSION_NAME,
      KEY_NIGHT_APK_URL,
      KEY_NIGHT_PAGE_URL,
      KEY_NIGHT_BUILT_AT,
      KEY_NIGHT_CHANNEL
    );

    // Either piece missing yields an all-null, unscheduled state rather than a partial one.
    if (triggerAtMs <= 0L || metadata == null) {
      return new NightInstallState(false, null, null, null);
    }

    return new NightInstallState(
      true,
      Instant.ofEpochMilli(triggerAtMs).toString(),
      formatNightScheduleLabel(triggerAtMs),
      metadata
    );
  }

  /**
   * Overwrites the cached_* slot. apply() writes asynchronously, so a read straight after in the
   * same process still sees the new values in memory.
   */
  static void cacheAvailableUpdate(Context context, UpdateMetadata metadata) {
    SharedPreferences.Editor editor = getPreferences(context).edit();
    writeMetadata(
      editor,
      KEY_CACHED_BUILD_ID,
      KEY_CACHED_VERSION_CODE,
      KEY_CACHED_VERSION_NAME,
      KEY_CACHED_APK_URL,
      KEY_CACHED_PAGE_URL,
      KEY_CACHED_BUILT_AT,
      KEY_CACHED_CHANNEL,
      metadata
    );
    editor.apply();
  }

  /**
   * Removes the same seven keys that writeMetadata fills for the cached slot.
   */
  static void clearCachedAvailableUpdate(Context context) {
    getPreferences(context).edit()
      .remove(KEY_CACHED_BUILD_ID)
      .remove(KEY_CACHED_VERSION_NAME)
      .remove(KEY_CACHED_VERSION_CODE)
      .remove(KEY_CACHED_APK_URL)
      .remove(KEY_CACHED_PAGE_URL)
      .remove(KEY_CACHED_BUILT_AT)
      .remove(KEY_CACHED_CHANNEL)
      .apply();
  }

  /**
   * Returns null when the stored buildId or apkUrl is missing or blank.
   */
  static UpdateMetadata getCachedAvailableUpdate(Context context) {
    return readMetadata(
      getPreferences(context),
      KEY_CACHED_BUILD_ID,
      KEY_CACHED_VERSION_CODE,
      KEY_CACHED_VERSION_NAME,
      KEY_CACHED_APK_URL,
      KEY_CACHED_PAGE_URL,
      KEY_CACHED_BUILT_AT,
      KEY_CACHED_CHANNEL
    );
  }

  /**
   * Reads the extras written by createDownloadIntent or applyMetadataToIntent. Blank strings count
   * as missing, and missing fields get defaults.
   */
  static UpdateMetadata metadataFromIntent(Intent intent) {
    if (intent == null) {
      return null;
    }

    String buildId = sanitize(intent.getStringExtra(EXTRA_BUILD_ID));
    String versionName = sanitize(intent.getStringExtra(EXTRA_VERSION_NAME));
    String apkUrl = sanitize(intent.getStringExtra(EXTRA_APK_URL));
    String pageUrl = sanitize(intent.getStringExtra(EXTRA_PAGE_URL));
    String builtAt = sanitize(intent.getStringExtra(EXTRA_BUILT_AT));
    String channel = sanitize(intent.getStringExtra(EXTRA_CHANNEL));
    // A missing or negative version code becomes 0. isNewerThanInstalled reads 0 as "no code" and
    // compares build IDs instead.
    long versionCode = intent.getLongExtra(EXTRA_VERSION_CODE, 0L);

    apkUrl = normalizePublicUrl(apkUrl, buildId, "/downloads/mobile.apk");
    pageUrl = normalizePublicUrl(pageUrl, buildId, "/downloads/mobile");

    // normalizePublicUrl never returns null, so after it runs only a missing buildId makes this
    // return null.
    if (buildId == null || apkUrl == null) {
      return null;
    }

    return new UpdateMetadata(
      buildId,
      Math.max(0L, versionCode),
      versionName != null ? versionName : buildId,
      apkUrl,
      pageUrl != null ? pageUrl : normalizePublicUrl("/downloads/mobile", buildId, "/downloads/mobile"),
      builtAt,
      channel != null ? channel : "latest"
    );
  }

  /**
   * An explicit intent to MobileUpdateForegroundService. The trigger extra records which path
   * started the download.
   */
  static Intent createDownloadIntent(Context context, UpdateMetadata metadata, String trigger) {
    Intent intent = new Intent(context, MobileUpdateForegroundService.class);
    intent.setAction("net.nortavik.mobile.action.DOWNLOAD_AND_INSTALL");
    intent.putExtra(EXTRA_BUILD_ID, metadata.buildId);
    intent.putExtra(EXTRA_VERSION_NAME, metadata.versionName);
    intent.putExtra(EXTRA_VERSION_CODE, metadata.versionCode);
    intent.putExtra(EXTRA_APK_URL, metadata.apkUrl);
    intent.putExtra(EXTRA_PAGE_URL, metadata.pageUrl);
    intent.putExtra(EXTRA_BUILT_AT, metadata.builtAt);
    intent.putExtra(EXTRA_CHANNEL, metadata.channel);
    intent.putExtra(EXTRA_TRIGGER, trigger);
    return intent;
  }

  /**
   * Dismisses the available and result notifications first. On API 26 and later a background start
   * must use startForegroundService, and the service must then promote itself to foreground
   * promptly.
   */
  static void startDownloadAndInstall(Context context, UpdateMetadata metadata, String trigger) {
    ensureNotificationChannels(context);
    cancelUpdateNotifications(context);
    Intent intent = createDownloadIntent(context, metadata, trigger);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * An unusable or not-newer payload still triggers a server check, so a malformed push is not
   * simply lost. A newer one is cached. If the app is visible, a server check runs instead of a
   * notification; otherwise a notification is posted. For example, a payload with versionCode "42"
   * over installed 41 while hidden leads to a notification.
   */
  static void handleUpdatePush(Context context, Map<String, String> data, boolean visible) {
    UpdateMetadata metadata = metadataFromPushPayload(data);
    if (metadata == null || !isNewerThanInstalled(context, metadata)) {
      enqueueImmediateCheck(context, "push");
      return;
    }

    cacheAvailableUpdate(context, metadata);

    if (visible) {
      enqueueImmediateCheck(context, "push-visible");
      return;
    }

    showUpdateAvailableNotification(context, metadata, "push");
  }

  /**
   * Leaves the downloading notification alone, since the download service owns it.
   */
  static void cancelUpdateNotifications(Context context) {
    NotificationManagerCompat manager = NotificationManagerCompat.from(context);
    manager.cancel(NOTIFICATION_ID_UPDATE_AVAILABLE);
    manager.cancel(NOTIFICATION_ID_UPDATE_RESULT);
  }

  /**
   * The timestamp query and no-store header keep intermediaries from serving a stale response.
   * Connect and read time out after 15 s each. A non-2xx status throws, so callers such as the
   * worker see a failure rather than a null.
   */
  static UpdateMetadata fetchLatestUpdate() throws Exception {
    URL url = new URL(DEFAULT_UPDATE_METADATA_URL + "?t=" + System.currentTimeMillis());
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-store");
    connection.connect();

    try {
      int statusCode = connection.getResponseCode();
      if (statusCode < 200 || statusCode >= 300) {
        throw new IllegalStateException("Metadata request failed with HTTP " + statusCode);
      }

      InputStream inputStream = connection.getInputStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int size;
      // Reads the whole body into memory in 4 KB chunks before parsing.
      while ((size = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, size);
      }

      // Strips a UTF-8 byte-order mark, which JSONObject would otherwise reject as a leading
      // character.
      String raw = output.toString(StandardCharsets.UTF_8.name()).replace("\uFEFF", "");
      JSONObject json = new JSONObject(raw);
      // Returns null when the JSON lacks a buildId.
      return metadataFromJson(json);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Uses version codes when both sides have a positive one. For example, remote 42 against
   * installed 41 gives true, and 41 against 41 gives false. Otherwise it falls back to comparing
   * buildId with the installed versionName, so any difference, even an older build, counts as
   * newer.
   */
  static boolean isNewerThanInstalled(Context context, UpdateMetadata remote) {
    if (remote == null || remote.buildId == null || remote.buildId.isEmpty()) {
      return false;
    }

    long installedVersionCode = getInstalledVersionCode(context);
    if (remote.versionCode > 0L && installedVersionCode > 0L) {
      return remote.versionCode > installedVersionCode;
    }

    String installedBuildId = getInstalledBuildIdFallback(context);
    return !remote.buildId.equals(installedBuildId);
  }

  /**
   * Re-caches the metadata so the app can show the same offer after the notification is dismissed.
   */
  static void showUpdateAvailableNotification(Context context, UpdateMetadata metadata, String reason) {
    ensureNotificationChannels(context);
    cacheAvailableUpdate(context, metadata);

    // FLAG_UPDATE_CURRENT swaps in fresh extras when a PendingIntent with the same request code
    // already exists. Apps targeting API 31 and later must declare mutability, hence
    // FLAG_IMMUTABLE.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Intent launchIntent = new Intent(context, MainActivity.class);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The request codes 83011 to 83014 are distinct. PendingIntents that differ only in extras
    // would otherwise match and share one set of extras.
    PendingIntent openAppPendingIntent = PendingIntent.getActivity(
      context,
      83011,
      launchIntent,
      flags
    );

    // Both action buttons broadcast to the receiver with the full metadata as extras. The receiver
    // can rebuild it with metadataFromIntent.
    Intent updateNowIntent = new Intent(context, MobileUpdateActionReceiver.class);
    updateNowIntent.setAction(ACTION_UPDATE_NOW);
    applyMetadataToIntent(updateNowIntent, metadata);
    PendingIntent updateNowPendingIntent = PendingIntent.getBroadcast(
      context,
      83012,
      updateNowIntent,
      flags
    );

    Intent nightIntent = new Intent(context, MobileUpdateActionReceiver.class);
    nightIntent.setAction(ACTION_INSTALL_TONIGHT);
    applyMetadataToIntent(nightIntent, metadata);
    PendingIntent nightPendingIntent = PendingIntent.getBroadcast(
      context,
      83013,
      nightIntent,
      flags
    );

    String contentText = "Новая версия " + metadata.versionName + " уже готова. Можно обновить сейчас или поставить ночью.";
    // The "night" reason swaps in text asking the user to tap and confirm, because the night job
    // may not be able to finish the install on its own.
    if ("night".equals(reason)) {
      contentText = "Ночная установка готова. Если не успеет автоматически открыться, нажми и подтверди обновление.";
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_UPDATES)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle("Обновление NORTAVIK")
      .setContentText(contentText)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setContentIntent(openAppPendingIntent)
      .addAction(0, "Обновить сейчас", updateNowPendingIntent)
      .addAction(0, "Установить ночью", nightPendingIntent);

    // A fixed id means a newer offer replaces the previous one rather than stacking.
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATE_AVAILABLE, builder.build());
  }

  /**
   * Confirms the scheduled time using the same local-time label as getNightInstallState, at
   * default priority.
   */
  static void showNightScheduledNotification(Context context, UpdateMetadata metadata, long triggerAtMs) {
    ensureNotificationChannels(context);

    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Intent launchIntent = new Intent(context, MainActivity.class);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent openAppPendingIntent = PendingIntent.getActivity(
      context,
      83014,
      launchIntent,
      flags
    );

    String contentText = "Обновление " + metadata.versionName + " запланировано на "
      + formatNightScheduleLabel(triggerAtMs) + ".";

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_UPDATES)
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle("Ночное обновление запланировано")
      .setContentText(contentText)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setContentIntent(openAppPendingIntent);

    // Uses the RESULT id, so it replaces any earlier result notification and is cleared by
    // cancelUpdateNotifications.
    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATE_RESULT, builder.build());
  }

  /**
   * Returns 0 on any lookup failure, which disables the version-code comparison in
   * isNewerThanInstalled.
   */
  static long getInstalledVersionCode(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return PackageInfoCompat.getLongVersionCode(info);
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * The installed versionName acts as the build ID to compare when version codes are unusable.
   * Blank becomes null, so any remote buildId then differs.
   */
  static String getInstalledBuildIdFallback(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return sanitize(info.versionName);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Push data arrives as strings, so the version code is parsed. A value that does not parse
   * becomes 0, and unlike metadataFromIntent a negative value is not clamped.
   */
  private static UpdateMetadata metadataFromPushPayload(Map<String, String> data) {
    if (data == null) {
      return null;
    }

    String buildId = sanitize(data.get(EXTRA_BUILD_ID));
    String versionName = sanitize(data.get(EXTRA_VERSION_NAME));
    String apkUrl = sanitize(data.get(EXTRA_APK_URL));
    String pageUrl = sanitize(data.get(EXTRA_PAGE_URL));
    String builtAt = sanitize(data.get(EXTRA_BUILT_AT));
    String channel = sanitize(data.get(EXTRA_CHANNEL));
    long versionCode = parseLong(data.get(EXTRA_VERSION_CODE));

    apkUrl = normalizePublicUrl(apkUrl, buildId, "/downloads/mobile.apk");
    pageUrl = normalizePublicUrl(pageUrl, buildId, "/downloads/mobile");

    if (buildId == null || apkUrl == null) {
      return null;
    }

    return new UpdateMetadata(
      buildId,
      versionCode,
      versionName != null ? versionName : buildId,
      apkUrl,
      pageUrl != null ? pageUrl : normalizePublicUrl("/downloads/mobile", buildId, "/downloads/mobile"),
      builtAt,
      channel != null ? channel : "latest"
    );
  }

  /**
   * optString with a null fallback yields null for absent keys. The channel defaults to "latest",
   * and a blank channel also ends up as "latest" after sanitize.
   */
  private static UpdateMetadata metadataFromJson(JSONObject json) {
    String buildId = sanitize(json.optString("buildId", null));
    String versionName = sanitize(json.optString("versionName", null));
    String apkUrl = sanitize(json.optString("apkUrl", null));
    String pageUrl = sanitize(json.optString("pageUrl", null));
    String builtAt = sanitize(json.optString("builtAt", null));
    String channel = sanitize(json.optString("channel", "latest"));
    // optLong returns the 0 fallback for a value that is not numeric, so a bad versionCode behaves
    // like a missing one.
    long versionCode = json.has("versionCode")
      ? json.optLong("versionCode", 0L)
      : 0L;

    apkUrl = normalizePublicUrl(apkUrl, buildId, "/downloads/mobile.apk");
    pageUrl = normalizePublicUrl(pageUrl, buildId, "/downloads/mobile");

    if (buildId == null || apkUrl == null) {
      return null;
    }

    return new UpdateMetadata(
      buildId,
      versionCode,
      versionName != null ? versionName : buildId,
      apkUrl,
      pageUrl != null ? pageUrl : normalizePublicUrl("/downloads/mobile", buildId, "/downloads/mobile"),
      builtAt,
      channel != null ? channel : "latest"
    );
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Writes the metadata and the trigger time in one editor. All eight night keys become visible
   * together.
   */
  private static void saveNightInstall(Context context, UpdateMetadata metadata, long triggerAtMs) {
    SharedPreferences.Editor editor = getPreferences(context).edit();
    writeMetadata(
      editor,
      KEY_NIGHT_BUILD_ID,
      KEY_NIGHT_VERSION_CODE,
      KEY_NIGHT_VERSION_NAME,
      KEY_NIGHT_APK_URL,
      KEY_NIGHT_PAGE_URL,
      KEY_NIGHT_BUILT_AT,
      KEY_NIGHT_CHANNEL,
      metadata
    );
    editor.putLong(KEY_NIGHT_TRIGGER_AT, triggerAtMs);
    editor.apply();
  }

  /**
   * The caller supplies the slot's key names, so the cached and night slots share one layout. The
   * key parameters come in the order buildId, versionCode, versionName, apkUrl, pageUrl, builtAt,
   * channel; swapping two of them silently mixes fields.
   */
  private static void writeMetadata(
    SharedPreferences.Editor editor,
    String buildIdKey,
    String versionCodeKey,
    String versionNameKey,
    String apkUrlKey,
    String pageUrlKey,
    String builtAtKey,
    String channelKey,
    UpdateMetadata metadata
  ) {
    editor.putString(buildIdKey, metadata.buildId);
    editor.putLong(versionCodeKey, metadata.versionCode);
    editor.putString(versionNameKey, metadata.versionName);
    editor.putString(apkUrlKey, metadata.apkUrl);
    editor.putString(pageUrlKey, metadata.pageUrl);
    editor.putString(builtAtKey, metadata.builtAt);
    editor.putString(channelKey, metadata.channel);
  }

  /**
   * Needs buildId and apkUrl; either missing means no slot. The URLs are normalized again on read,
   * so a missing stored pageUrl becomes the default page with the buildId query appended.
   */
  private static UpdateMetadata readMetadata(
    SharedPreferences prefs,
    String buildIdKey,
    String versionCodeKey,
    String versionNameKey,
    String apkUrlKey,
    String pageUrlKey,
    String builtAtKey,
    String channelKey
  ) {
    String buildId = sanitize(prefs.getString(buildIdKey, null));
    if (buildId == null) {
      return null;
    }

    String apkUrl = sanitize(prefs.getString(apkUrlKey, null));
    if (apkUrl == null) {
      return null;
    }

    String versionName = sanitize(prefs.getString(versionNameKey, null));
    String pageUrl = sanitize(prefs.getString(pageUrlKey, null));
    String builtAt = sanitize(prefs.getString(builtAtKey, null));
    String channel = sanitize(prefs.getString(channelKey, null));
    long versionCode = prefs.getLong(versionCodeKey, 0L);

    return new UpdateMetadata(
      buildId,
      versionCode,
      versionName != null ? versionName : buildId,
      normalizePublicUrl(apkUrl, buildId, "/downloads/mobile.apk"),
      normalizePublicUrl(pageUrl, buildId, "/downloads/mobile"),
      builtAt,
      channel != null ? channel : "latest"
    );
  }

  /**
   * Sets the same extras as createDownloadIntent except the trigger, matching what
   * metadataFromIntent reads.
   */
  private static void applyMetadataToIntent(Intent intent, UpdateMetadata metadata) {
    intent.putExtra(EXTRA_BUILD_ID, metadata.buildId);
    intent.putExtra(EXTRA_VERSION_NAME, metadata.versionName);
    intent.putExtra(EXTRA_VERSION_CODE, metadata.versionCode);
    intent.putExtra(EXTRA_APK_URL, metadata.apkUrl);
    intent.putExtra(EXTRA_PAGE_URL, metadata.pageUrl);
    intent.putExtra(EXTRA_BUILT_AT, metadata.builtAt);
    intent.putExtra(EXTRA_CHANNEL, metadata.channel);
  }

  /**
   * Picks today's 02:30 in the device zone and moves it to tomorrow unless it is more than two
   * minutes away. For example, at 01:00 it picks today's 02:30. At 02:29 it picks tomorrow's,
   * because 02:30 is not after 02:31. At 14:00 it also picks tomorrow's.
   */
  private static long computeNextNightTriggerAtMs() {
    ZoneId zoneId = ZoneId.systemDefault();
    LocalDateTime now = LocalDateTime.now(zoneId);
    LocalDateTime candidate = LocalDate.now(zoneId).atTime(LocalTime.of(2, 30));
    if (!candidate.isAfter(now.plusMinutes(2))) {
      candidate = candidate.plusDays(1);
    }
    // atZone resolves a daylight-saving gap or overlap to a valid instant before converting to
    // epoch milliseconds.
    return candidate.atZone(zoneId).toInstant().toEpochMilli();
  }

  private static String formatNightScheduleLabel(long triggerAtMs) {
    LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(triggerAtMs), ZoneId.systemDefault());
    return dateTime.format(NIGHT_LABEL_FORMATTER);
  }

  /**
   * Always returns a non-null absolute URL. Blank input gives the origin plus fallbackPath, with
   * ?buildId= appended when a buildId exists. A relative path is resolved against the origin. An
   * absolute URL with a local or private host is replaced by the fallback.
   */
  static String normalizePublicUrl(String value, String buildId, String fallbackPath) {
    String clean = sanitize(value);
    if (clean == null) {
      Uri.Builder fallback = Uri.parse(DEFAULT_UPDATE_ORIGIN + fallbackPath).buildUpon();
      if (buildId != null && !buildId.isEmpty()) {
        fallback.appendQueryParameter("buildId", buildId);
      }
      return fallback.build().toString();
    }

    if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
      // For example, "downloads/mobile.apk" becomes "/downloads/mobile.apk". It matches the
      // fallback path and has no buildId query, so ?buildId= is appended. Other paths such as
      // "/files/x.apk" are left without one.
      String relativePath = clean.startsWith("/") ? clean : "/" + clean;
      Uri.Builder relative = Uri.parse(DEFAULT_UPDATE_ORIGIN + relativePath).buildUpon();
      if (buildId != null && !buildId.isEmpty() && relativePath.equals(fallbackPath) && relative.build().getQueryParameter("buildId") == null) {
        relative.appendQueryParameter("buildId", buildId);
      }
      return relative.build().toString();
    }

    // Local or private-network hosts are replaced with the public fallback URL.
    Uri parsed = Uri.parse(clean);
    String host = parsed.getHost();
    if (host != null && (
      host.equals("127.0.0.1")
        || host.equals("localhost")
        || host.startsWith("192.168.")
        || host.startsWith("10.")
        || host.startsWith("172.")
    )) {
      // Passing null takes the fallback branch, so the recursion is one level deep.
      return normalizePublicUrl(null, buildId, fallbackPath);
    }

    return clean;
  }

  /**
   * Trims whitespace and maps empty results to null, so all-whitespace input counts as absent
   * everywhere in this class.
   */
  private static String sanitize(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * String.valueOf turns null into the text "null", which fails to parse and yields 0. For
   * example, " 42 " gives 42 and "4.2" gives 0.
   */
  private static long parseLong(String value) {
    try {
      return Long.parseLong(String.valueOf(value).trim());
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * An immutable value passed between the intent, push, JSON, preferences and Data forms. When
   * built by the factories here, buildId, apkUrl, pageUrl, versionName and channel are non-null,
   * but builtAt may be null.
   */
  static final class UpdateMetadata {
    final String buildId;
    final long versionCode;
    final String versionName;
    final String apkUrl;
    final String pageUrl;
    final String builtAt;
    final String channel;

    UpdateMetadata(
      String buildId,
      long versionCode,
      String versionName,
      String apkUrl,
      String pageUrl,
      String builtAt,
      String channel
    ) {
      this.buildId = buildId;
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.apkUrl = apkUrl;
      this.pageUrl = pageUrl;
      this.builtAt = builtAt;
      this.channel = channel;
    }

    /**
     * The mode and reason tell the worker which job it is running. The remaining keys mirror the
     * fields, so the worker can rebuild the metadata without reading preferences.
     */
    Data toWorkData(String mode, String reason) {
      return new Data.Builder()
        .putString(INPUT_MODE, mode)
        .putString(INPUT_REASON, reason)
        .putString(INPUT_BUILD_ID, buildId)
        .putLong(INPUT_VERSION_CODE, versionCode)
        .putString(INPUT_VERSION_NAME, versionName)
        .putString(INPUT_APK_URL, apkUrl)
        .putString(INPUT_PAGE_URL, pageUrl)
        .putString(INPUT_BUILT_AT, builtAt)
        .putString(INPUT_CHANNEL, channel)
        .build();
    }
  }

  /**
   * Snapshot of the night slot. When scheduled is false, the other three fields are null.
   */
  static final class NightInstallState {
    final boolean scheduled;
    final String scheduledAtIso;
    final String scheduledAtLabel;
    final UpdateMetadata metadata;

    NightInstallState(boolean scheduled, String scheduledAtIso, String scheduledAtLabel, UpdateMetadata metadata) {
      this.scheduled = scheduled;
      this.scheduledAtIso = scheduledAtIso;
      this.scheduledAtLabel = scheduledAtLabel;
      this.metadata = metadata;
    }
  }
}

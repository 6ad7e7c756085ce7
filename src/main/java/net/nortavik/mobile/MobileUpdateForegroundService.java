/*
 * Runs a started foreground service that downloads an update APK over HTTP into app storage,
 * checks that it has the same package name and signers as the running app, and hands it to the
 * system installer. onStartCommand checks the intent, goes foreground with an indeterminate
 * progress notification and moves the work to a background thread. downloadAndInstall streams into
 * a .part file, renames it, validates it, opens the installer and posts a result notification. A
 * signer mismatch surfaces as IncompatibleUpdateException and gets its own reinstall message,
 * while any other failure gets a generic retry message. Either way, the service leaves the
 * foreground and stops for that start id.
 */
package net.nortavik.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MobileUpdateForegroundService extends Service {
    /**
     * onStartCommand acts only on intents carrying exactly this action and stops the start for
     * anything else.
     */
    static final String ACTION_DOWNLOAD_AND_INSTALL = "net.nortavik.mobile.action.DOWNLOAD_AND_INSTALL";
    /**
     * The progress notification uses this id so each update replaces the previous one; the result
     * notification uses a separate id so it survives the foreground notification being removed.
     */
    private static final int NOTIFICATION_ID = MobileUpdateCoordinator.NOTIFICATION_ID_UPDATE_DOWNLOADING;
    private static final int RESULT_NOTIFICATION_ID = MobileUpdateCoordinator.NOTIFICATION_ID_UPDATE_RESULT;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileUpdateCoordinator.ensureNotificationChannels(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; callers cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY on every path means the system will not recreate the service with a
        // null intent after it is killed, so a download is never silently resumed.
        if (intent == null || !ACTION_DOWNLOAD_AND_INSTALL.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        MobileUpdateCoordinator.UpdateMetadata metadata = MobileUpdateCoordinator.metadataFromIntent(intent);
        if (metadata == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String trigger = intent.getStringExtra("trigger");
        // startForeground runs before the thread starts, because a service launched with
        // startForegroundService must promote itself promptly; the size is not known yet, hence
        // the indeterminate bar.
        startForeground(NOTIFICATION_ID, buildProgressNotification(metadata, 0, true));
        // Network I/O is not allowed on the main thread. Passing startId lets stopSelf(startId)
        // stop the service only if no newer start has arrived since.
        new Thread(() -> downloadAndInstall(metadata, startId, trigger), "nortavik-mobile-update-download").start();
        return START_NOT_STICKY;
    }

    private void downloadAndInstall(MobileUpdateCoordinator.UpdateMetadata metadata, int startId, String trigger) {
        HttpURLConnection connection = null;
        try {
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal cache directory is the fallback.
            File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                directory = getCacheDir();
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Unable to create update directory");
            }

            File apkFile = new File(directory, "NORTAVIK-Mobile-update.apk");
            // Bytes go into a .part file first, so an interrupted download never sits under the
            // final APK name.
            File tempFile = new File(directory, "NORTAVIK-Mobile-update.apk.part");
            if (tempFile.exists() && !tempFile.delete()) {
                throw new IllegalStateException("Unable to reset temporary update file");
            }

            connection = (HttpURLConnection) new URL(metadata.apkUrl).openConnection();
            // Connecting may take up to 15 seconds, and each individual read may block up to 180
            // seconds before a timeout exception aborts the download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(180000);
            connection.setUseCaches(false);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any non-2xx status, including an unfollowed redirect, is treated as failure.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("Download failed with HTTP " + responseCode);
            }

            // The content length is -1 when the server does not send it; that value disables both
            // progress percentages and the size check below.
            long totalBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? connection.getContentLengthLong()
                    : connection.getContentLength();
            long downloadedBytes = 0L;
            int lastProgress = 0;

            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(tempFile, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    downloadedBytes += read;
                    if (totalBytes > 0L) {
                        // Example: 2,500,000 of 10,000,000 bytes gives 25. The clamp keeps a
                        // server that sends more than it announced from showing over 100.
                        int progress = (int) Math.max(0L, Math.min(100L, (downloadedBytes * 100L) / totalBytes));
                        // This throttles notifications to steps of at least 4 points: after 5 the
                        // next post is at 9 or more, while 100 is always posted.
                        if (progress >= lastProgress + 4 || progress == 100) {
                            lastProgress = progress;
                            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
                                    buildProgressNotification(metadata, progress, false));
                        }
                    }
                }
                output.flush();
            }

            // A stream that ends early without an I/O error is caught here, but only when the
            // length was announced.
            if (totalBytes > 0L && downloadedBytes != totalBytes) {
                throw new IllegalStateException("Downloaded APK size mismatch");
            }

            // The previous APK is removed first so renameTo gets a free target name.
            if (apkFile.exists() && !apkFile.delete()) {
                throw new IllegalStateException("Unable to replace previous update package");
            }
            if (!tempFile.renameTo(apkFile)) {
                throw new IllegalStateException("Unable to finalize downloaded APK");
            }

            validateDownloadedApk(apkFile);
            boolean installerOpened = openInstaller(apkFile);
            showInstallReadyNotification(metadata, apkFile, installerOpened, trigger);
        } catch (IncompatibleUpdateException error) {
            showResultNotification("Нужна разовая переустановка",
                    "Эта старая сборка NORTAVIK подписана другим ключом. Восстановление аккаунта уже подготовлено: "
                            + "удалите старую версию, установите новый APK и сразу откройте NORTAVIK.");
        } catch (Exception error) {
            showResultNotification("Обновление не установлено",
                    "Не удалось подготовить " + metadata.versionName
                            + ". Проверь сеть и попробуй ещё раз.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removing the foreground notification clears the progress bar; the result
            // notification posted above uses its own id and stays visible.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
    }

    /**
     * Checks run in order: the archive must parse, its package name must equal this app's, and
     * then its signers must match.
     */
    private void validateDownloadedApk(File apkFile) {
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), getPackageInfoFlags());
        if (archiveInfo == null || archiveInfo.packageName == null || archiveInfo.packageName.trim().isEmpty()) {
            throw new IllegalStateException("Downloaded APK could not be parsed");
        }
        if (!getPackageName().equals(archiveInfo.packageName)) {
            throw new IllegalStateException("Downloaded APK package mismatch");
        }
        assertSigningCompatibility(apkFile);
    }

    /**
     * API 28 and later expose signingInfo through GET_SIGNING_CERTIFICATES; older releases only
     * fill the legacy signatures array.
     */
    private int getPackageInfoFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * The rethrow keeps the mismatch type intact for the caller. Any other failure, such as a
     * package lookup error, becomes a plain IllegalStateException and so gets the generic failure
     * message.
     */
    private void assertSigningCompatibility(File apkFile) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo currentPackageInfo = packageManager.getPackageInfo(getPackageName(), getPackageInfoFlags());
            PackageInfo updatePackageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), getPackageInfoFlags());
            if (currentPackageInfo == null || updatePackageInfo == null) {
                throw new IllegalStateException("Unable to resolve package signatures");
            }

            if (!haveSameSigningCertificates(currentPackageInfo, updatePackageInfo)) {
                throw new IncompatibleUpdateException("Downloaded APK signer mismatch");
            }
        } catch (IncompatibleUpdateException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Unable to validate APK signer", error);
        }
    }

    /**
     * Sorting makes the comparison order-independent while still requiring the same count. For
     * example, [B, A] equals [A, B], but [A] does not equal [A, B].
     */
    private boolean haveSameSigningCertificates(PackageInfo current, PackageInfo update) {
        String[] currentDigests = extractSignatureDigests(current);
        String[] updateDigests = extractSignatureDigests(update);
        // Signers that cannot be read cannot be compared, so the package is rejected.
        if (currentDigests.length == 0 || updateDigests.length == 0) {
            throw new IllegalStateException("Unable to read package signers");
        }
        Arrays.sort(currentDigests);
        Arrays.sort(updateDigests);
        return Arrays.equals(currentDigests, updateDigests);
    }

    private String[] extractSignatureDigests(PackageInfo packageInfo) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) {
                return new String[0];
            }
            // With several signers the current content signers are used. With one signer the full
            // certificate history is used, so both packages must carry the same rotation lineage
            // to compare equal.
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signingInfo.getSigningCertificateHistory();
            }
        } else {
            signatures = packageInfo.signatures;
        }

        if (signatures == null || signatures.length == 0) {
            return new String[0];
        }

        String[] digests = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            // toCharsString encodes the whole certificate as hex text, so equal strings mean
            // identical certificates.
            digests[index] = signatures[index].toCharsString();
        }
        return digests;
    }

    /**
     * The indeterminate form is used only for the first foreground notification; determinate calls
     * swap the version text for the percentage.
     */
    private Notification buildProgressNotification(MobileUpdateCoordinator.UpdateMetadata metadata, int progress, boolean indeterminate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "nortavik_mobile_update_downloads")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Скачиваем обновление NORTAVIK")
                .setContentText("Подготавливаем " + metadata.versionName)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (indeterminate) {
            builder.setProgress(100, 0, true);
        } else {
            builder.setProgress(100, progress, false);
            builder.setContentText("Скачано " + progress + "%");
        }
        return builder.build();
    }

    private Intent buildInstallIntent(File apkFile) {
        // The authority must match a FileProvider declared for this package. The content URI plus
        // the read grant below lets the installer read a file in this app's private storage.
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(apkUri);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Any exception from startActivity becomes false. Launching an activity from a background
     * service can fail or be refused, and the notification then becomes the way to start the
     * install.
     */
    private boolean openInstaller(File apkFile) {
        try {
            startActivity(buildInstallIntent(apkFile));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void showInstallReadyNotification(MobileUpdateCoordinator.UpdateMetadata metadata, File apkFile, boolean installerOpened, String trigger) {
        // Tapping rebuilds the same install intent, so the user can retry installing the
        // already-downloaded file. Request code 83032 is different from the app-opening one, so
        // neither PendingIntent replaces the other.
        PendingIntent installPendingIntent = PendingIntent.getActivity(
                this,
                83032,
                buildInstallIntent(apkFile),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentCompat.flags()
        );

        String body;
        if (installerOpened) {
            body = "Сборка " + metadata.versionName + " загружена. Если Android не открыл установку, нажми это уведомление.";
        } else {
            body = "Сборка " + metadata.versionName + " загружена. Нажми это уведомление и подтверди установку Android.";
        }
        // A "night" trigger overrides both bodies above, whether or not the installer opened.
        if ("night".equals(trigger)) {
            body = "Ночное обновление " + metadata.versionName + " готово. Нажми уведомление и подтверди установку Android.";
        }

        Notification notification = new NotificationCompat.Builder(this, "nortavik_mobile_updates")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Обновление загружено")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(installPendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationManagerCompat.from(this).notify(RESULT_NOTIFICATION_ID, notification);
    }

    /**
     * Failure notifications open MainActivity and share RESULT_NOTIFICATION_ID, so a new result
     * replaces whichever result notification is already showing.
     */
    private void showResultNotification(String title, String body) {
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                83031,
                appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentCompat.flags()
        );
        Notification notification = new NotificationCompat.Builder(this, "nortavik_mobile_updates")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        NotificationManagerCompat.from(this).notify(RESULT_NOTIFICATION_ID, notification);
    }

    /**
     * FLAG_IMMUTABLE stops the receiving side from altering the wrapped intent, and newer Android
     * releases require one of the mutability flags on every PendingIntent.
     */
    private static final class PendingIntentCompat {
        static int flags() {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
    }

    /**
     * The subclass exists only so the signer mismatch can be told apart from other validation
     * failures in the catch chain.
     */
    private static final class IncompatibleUpdateException extends IllegalStateException {
        IncompatibleUpdateException(String message) {
            super(message);
        }
    }
}

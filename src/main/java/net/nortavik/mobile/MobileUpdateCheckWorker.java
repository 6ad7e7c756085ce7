/*
 * WorkManager job with two modes chosen by the 'mode' input. In 'night_install' mode it rebuilds
 * the scheduled update's metadata from the input data and falls back to the stored night-install
 * state. It then cancels the night schedule and starts the download and install itself. In any
 * other mode it fetches the latest update and clears the cache when that update is not newer than
 * the installed app. If the update is newer, it caches the update and notifies only while
 * MainActivity is not visible.
 */
package net.nortavik.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MobileUpdateCheckWorker extends Worker {
    public MobileUpdateCheckWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        MobileUpdateCoordinator.ensureNotificationChannels(context);

        String mode = getInputData().getString("mode");
        if ("night_install".equals(mode)) {
            // The input fields are wrapped in a download intent and parsed back with
            // metadataFromIntent, the same parser the notification receiver uses. A missing
            // versionCode reads as 0, and a null result falls through to the stored state.
            MobileUpdateCoordinator.UpdateMetadata nightTarget = MobileUpdateCoordinator.metadataFromIntent(
                MobileUpdateCoordinator.createDownloadIntent(
                    context,
                    new MobileUpdateCoordinator.UpdateMetadata(
                        getInputData().getString("buildId"),
                        getInputData().getLong("versionCode", 0L),
                        getInputData().getString("versionName"),
                        getInputData().getString("apkUrl"),
                        getInputData().getString("pageUrl"),
                        getInputData().getString("builtAt"),
                        getInputData().getString("channel")
                    ),
                    "night"
                )
            );
            if (nightTarget == null) {
                nightTarget = MobileUpdateCoordinator.getNightInstallState(context).metadata;
            }
            // With no target from either source there is nothing to install, and the job still
            // reports success.
            if (nightTarget == null) {
                return Result.success();
            }

            // The pending night schedule is cancelled before this run starts the install.
            MobileUpdateCoordinator.cancelNightInstall(context);
            MobileUpdateCoordinator.startDownloadAndInstall(context, nightTarget, "night");
            return Result.success();
        }

        try {
            MobileUpdateCoordinator.UpdateMetadata latest = MobileUpdateCoordinator.fetchLatestUpdate();
            // Missing update data counts as nothing to do rather than a failure, so no retry is
            // requested.
            if (latest == null) {
                return Result.success();
            }

            if (!MobileUpdateCoordinator.isNewerThanInstalled(context, latest)) {
                MobileUpdateCoordinator.clearCachedAvailableUpdate(context);
                return Result.success();
            }

            MobileUpdateCoordinator.cacheAvailableUpdate(context, latest);
            if (!MainActivity.isAppVisible()) {
                MobileUpdateCoordinator.showUpdateAvailableNotification(
                    context,
                    latest,
                    getInputData().getString("reason")
                );
            }
            return Result.success();
        } catch (Exception ignored) {
            return Result.retry();
        }
    }
}

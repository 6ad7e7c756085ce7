/*
 * Handles three update actions, whose reason tags name the notification as their source: update
 * now starts a download and install, install tonight schedules a night install, and open app
 * brings MainActivity forward. Metadata is read from the intent extras, falling back to the cached
 * available update. When neither exists, each update action queues an immediate check instead,
 * tagged with its own reason.
 */
package net.nortavik.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MobileUpdateActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        MobileUpdateCoordinator.UpdateMetadata metadata = MobileUpdateCoordinator.metadataFromIntent(intent);

        if (metadata == null) {
            metadata = MobileUpdateCoordinator.getCachedAvailableUpdate(context);
        }

        if ("net.nortavik.mobile.action.UPDATE_NOW".equals(action)) {
            if (metadata != null) {
                MobileUpdateCoordinator.startDownloadAndInstall(context, metadata, "notification");
            } else {
                MobileUpdateCoordinator.enqueueImmediateCheck(context, "notification_missing_metadata");
            }
            return;
        }

        if ("net.nortavik.mobile.action.INSTALL_TONIGHT".equals(action)) {
            if (metadata != null) {
                MobileUpdateCoordinator.scheduleNightInstall(context, metadata);
            } else {
                MobileUpdateCoordinator.enqueueImmediateCheck(context, "notification_night_missing_metadata");
            }
            return;
        }

        if ("net.nortavik.mobile.action.OPEN_APP".equals(action)) {
            Intent openApp = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context, and SINGLE_TOP
            // reuses a MainActivity already on top, which then receives onNewIntent.
            openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(openApp);
        }
    }
}

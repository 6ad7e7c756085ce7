/*
 * Passes the page's update calls through to MobileUpdateCoordinator. The state these methods share
 * is the coordinator's cached available update: checkForUpdate writes or clears it, while
 * getState, installUpdate and scheduleNightInstall only read it. installUpdate and
 * scheduleNightInstall reject when nothing is cached, so a check, on demand or in the background,
 * has to have cached an update first. load makes sure the background checks are scheduled as soon
 * as the plugin is loaded.
 */
package net.nortavik.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * The page's side of MobileUpdateCoordinator: the installed and available versions, a check on
 * demand, install now, and the night install.
 */
@CapacitorPlugin(name = "NortavikUpdater")
public class NortavikUpdaterPlugin extends Plugin {

  /**
   * Called once when the bridge loads the plugin, before any page call.
   */
  @Override
  public void load() {
    // Without this, an install that never gets an update push would never check.
    MobileUpdateCoordinator.ensureBackgroundChecksScheduled(getContext());
  }

  @PluginMethod
  public void getState(PluginCall call) {
    // Reads only the cache; no network request happens here.
    MobileUpdateCoordinator.UpdateMetadata cached = MobileUpdateCoordinator.getCachedAvailableUpdate(getContext());
    MobileUpdateCoordinator.NightInstallState night = MobileUpdateCoordinator.getNightInstallState(getContext());

    JSObject nightInstall = new JSObject();
    nightInstall.put("scheduled", night.scheduled);
    // scheduledAt is the ISO form and scheduledAtLabel the text the page shows.
    nightInstall.put("scheduledAt", night.scheduledAtIso);
    nightInstall.put("scheduledAtLabel", night.scheduledAtLabel);

    JSObject result = new JSObject();
    result.put("installedVersionCode", MobileUpdateCoordinator.getInstalledVersionCode(getContext()));
    result.put("installedVersionName", MobileUpdateCoordinator.getInstalledBuildIdFallback(getContext()));
    // A cached update that is no longer newer (it was installed meanwhile) is not offered.
    result.put("available", MobileUpdateCoordinator.isNewerThanInstalled(getContext(), cached) ? toJson(cached) : JSONObject.NULL);
    result.put("nightInstall", nightInstall);
    call.resolve(result);
  }

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    // The network request must not run on the main thread.
    new Thread(() -> {
      try {
        // A network or parse failure throws and becomes the rejection below.
        MobileUpdateCoordinator.UpdateMetadata latest = MobileUpdateCoordinator.fetchLatestUpdate();
        JSObject result = new JSObject();
        // As in MobileUpdateCheckWorker: a newer build is cached, anything else clears the cache.
        if (MobileUpdateCoordinator.isNewerThanInstalled(getContext(), latest)) {
          MobileUpdateCoordinator.cacheAvailableUpdate(getContext(), latest);
          result.put("available", toJson(latest));
        } else {
          MobileUpdateCoordinator.clearCachedAvailableUpdate(getContext());
          result.put("available", JSONObject.NULL);
        }
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Unable to check for updates", error);
      }
    }, "nortavik-mobile-update-check").start();
  }

  @PluginMethod
  public void installUpdate(PluginCall call) {
    // Uses the cached update as it stands; no fresh check is made first.
    MobileUpdateCoordinator.UpdateMetadata cached = MobileUpdateCoordinator.getCachedAvailableUpdate(getContext());
    if (cached == null) {
      call.reject("No update is available");
      return;
    }
    MobileUpdateCoordinator.startDownloadAndInstall(getContext(), cached, "app");
    call.resolve();
  }

  @PluginMethod
  public void scheduleNightInstall(PluginCall call) {
    MobileUpdateCoordinator.UpdateMetadata cached = MobileUpdateCoordinator.getCachedAvailableUpdate(getContext());
    if (cached == null) {
      call.reject("No update is available");
      return;
    }
    JSObject result = new JSObject();
    // The label is read after scheduleNightInstall returns, so it reflects the schedule just
    // saved.
    result.put("scheduledAt", MobileUpdateCoordinator.scheduleNightInstall(getContext(), cached));
    result.put("scheduledAtLabel", MobileUpdateCoordinator.getNightInstallState(getContext()).scheduledAtLabel);
    call.resolve(result);
  }

  @PluginMethod
  public void cancelNightInstall(PluginCall call) {
    // Resolves without reporting whether a night install had been scheduled.
    MobileUpdateCoordinator.cancelNightInstall(getContext());
    call.resolve();
  }

  /**
   * Callers pass only metadata they null-checked or that isNewerThanInstalled accepted.
   */
  private static JSObject toJson(MobileUpdateCoordinator.UpdateMetadata metadata) {
    JSObject json = new JSObject();
    json.put("buildId", metadata.buildId);
    json.put("versionCode", metadata.versionCode);
    json.put("versionName", metadata.versionName);
    json.put("apkUrl", metadata.apkUrl);
    json.put("pageUrl", metadata.pageUrl);
    json.put("builtAt", metadata.builtAt);
    json.put("channel", metadata.channel);
    return json;
  }
}

/*
 * Exposes a Capacitor plugin that lets the web layer list, pick and read phone photos and videos,
 * returning each as a JSON item. Listing starts with a permission check: listGallery either
 * queries MediaStore at once or asks for media permissions and resumes in
 * galleryPermissionCallback. Picking launches a system content picker chosen by scoring the
 * installed handlers, and galleryResult turns each returned URI into a base64 attachment through
 * readUriAsAttachment, which readGalleryItems also uses for MediaStore URIs sent from JavaScript.
 * A shared-preferences flag records whether permission was ever requested, so
 * buildGalleryPermissionState can tell a first prompt from a case that needs the settings screen.
 * Size and count caps apply across all these paths.
 */
package net.nortavik.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Size;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The aliases named here are the strings requestPermissionForAlias and requestPermissionForAliases
 * receive; each alias maps to one Android permission.
 */
@CapacitorPlugin(
    name = "NortavikMediaPicker",
    permissions = {
        @Permission(alias = "mediaImages", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "mediaVideo", strings = { Manifest.permission.READ_MEDIA_VIDEO }),
        @Permission(alias = "mediaVisualSelected", strings = { Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }),
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class NortavikMediaPickerPlugin extends Plugin {
    // 18 * 1024 * 1024 = 18,874,368 bytes. The MediaStore query uses it as the upper SIZE bound,
    // and readUriAsAttachment uses it as the byte cap, so listed items stay within what can later
    // be read.
    private static final int MAX_ATTACHMENT_BYTES = 18 * 1024 * 1024;
    // Used by resolveGalleryList when the call carries no "limit" option.
    private static final int DEFAULT_GALLERY_LIMIT = 90;
    private static final int MAX_GALLERY_LIMIT = 160;
    // Caps both the URI array in readGalleryItems and the ClipData entries in collectResultUris;
    // entries past the 20th are dropped without an error.
    private static final int MAX_SELECTED_ITEMS = 20;
    private static final String[] MEDIA_MIME_TYPES = new String[] { "image/*", "video/*" };
    private static final String PREFS_NAME = "nortavik_media_picker";
    // Key of the boolean written by markGalleryPermissionRequested and read by
    // hasRequestedGalleryPermissionBefore.
    private static final String PREF_GALLERY_PERMISSION_REQUESTED = "gallery_permission_requested";

    // When permission is missing, the same call is handed to the permission flow and resolved
    // later by galleryPermissionCallback, so its "limit" option is read only once access exists.
    @PluginMethod
    public void listGallery(PluginCall call) {
        if (!hasGalleryPermission()) {
            requestGalleryPermission(call);
            return;
        }
        resolveGalleryList(call);
    }

    // Resolves with the state object in both outcomes instead of rejecting on denial, so the web
    // layer can decide whether to show a prompt or send the user to settings.
    @PluginMethod
    public void requestGalleryAccess(PluginCall call) {
        if (hasGalleryPermission()) {
            call.resolve(buildGalleryPermissionState());
            return;
        }

        requestGalleryPermission(call, "galleryAccessPermissionCallback");
    }

    @PluginMethod
    public void openGallerySettings(PluginCall call) {
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)
            );
            // Starting an activity from a Context that is not an Activity requires NEW_TASK, so
            // the flag keeps this call working with any context getContext() returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not open app settings", error);
        }
    }

    @PluginMethod
    public void readGalleryItems(PluginCall call) {
        JSArray uris = call.getArray("uris");
        if (uris == null) {
            call.reject("uris is required");
            return;
        }

        try {
            JSArray items = new JSArray();
            // With 25 URIs only the first 20 are examined; blank or non-MediaStore entries among
            // them still count, so fewer than 20 items may come back.
            int itemCount = Math.min(uris.length(), MAX_SELECTED_ITEMS);
            for (int index = 0; index < itemCount; index++) {
                String uriValue = uris.optString(index, "");
                if (uriValue == null || uriValue.trim().isEmpty()) {
                    continue;
                }

                Uri uri = Uri.parse(uriValue.trim());
                // Only content URIs whose authority is MediaStore's are read; anything else is
                // skipped without reporting it.
                if (!isMediaStoreUri(uri)) {
                    continue;
                }

                // Null means the content was empty or over the size cap. An exception here rejects
                // the whole call, dropping any items already read.
                JSObject item = readUriAsAttachment(uri);
                if (item != null) {
                    items.put(item);
                }
            }

            JSObject result = new JSObject();
            result.put("items", items);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not read selected media", error);
        }
    }

    private boolean isMediaStoreUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    @PluginMethod
    public void pickGallery(PluginCall call) {
        // Defaults to true when the option is absent, so the picker allows multiple selection
        // unless told otherwise.
        boolean allowMultiple = call.getBoolean("multiple", true);

        Intent preferredGallery = buildGalleryIntent(Intent.ACTION_GET_CONTENT, allowMultiple);
        // Returns null when no handler scores above zero; the code then falls back to an
        // ACTION_OPEN_DOCUMENT intent with no explicit component.
        Intent intent = choosePreferredGalleryIntent(preferredGallery);

        if (intent == null) {
            intent = buildGalleryIntent(Intent.ACTION_OPEN_DOCUMENT, allowMultiple);
        }

        // Checked after the fallback so the call is rejected instead of throwing when no app can
        // handle either intent.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Phone gallery is not available");
            return;
        }

        // The string names the @ActivityCallback method galleryResult, which receives this call
        // back with the picker's result.
        startActivityForResult(call, intent, "galleryResult");
    }

    @PermissionCallback
    private void galleryPermissionCallback(PluginCall call) {
        // Access is checked again because the user may have denied the request; a partial grant
        // such as video only still passes hasGalleryPermission.
        if (!hasGalleryPermission()) {
            call.reject("Gallery permission denied");
            return;
        }

        resolveGalleryList(call);
    }

    @PermissionCallback
    private void galleryAccessPermissionCallback(PluginCall call) {
        call.resolve(buildGalleryPermissionState());
    }

    // On API 33 and above any one of the three grants counts as access; queryRecentMedia then
    // narrows the query to the media types actually readable.
    private boolean hasGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return canReadImages() || canReadVideo() || canReadSelectedMedia();
        }

        return hasAndroidPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean canReadImages() {
        // Below API 33 images and video share the single storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return hasAndroidPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return hasAndroidPermission(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private boolean canReadVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return hasAndroidPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return hasAndroidPermission(Manifest.permission.READ_MEDIA_VIDEO);
    }

    private boolean canReadSelectedMedia() {
        // The user-selected permission exists only from API 34, so older versions report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        return hasAndroidPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    private boolean hasAndroidPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestGalleryPermission(PluginCall call) {
        requestGalleryPermission(call, "galleryPermissionCallback");
    }

    private void requestGalleryPermission(PluginCall call, String callbackName) {
        // The flag is written before the request so that buildGalleryPermissionState, run in the
        // callback, already sees the permission as requested.
        markGalleryPermissionRequested();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestPermissionForAliases(new String[] { "mediaImages", "mediaVideo" }, call, callbackName);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(new String[] { "mediaImages", "mediaVideo" }, call, callbackName);
            return;
        }

        requestPermissionForAlias("storage", call, callbackName);
    }

    // Examples: never requested and not granted gives needsSettings false and
    // shouldShowPromptAgain true; denied once with a rationale available gives false and true;
    // denied with no rationale after an earlier request gives needsSettings true and
    // shouldShowPromptAgain false; granted after a request gives false and false.
    private JSObject buildGalleryPermissionState() {
        boolean granted = hasGalleryPermission();
        boolean canShowPromptAgain = !granted && canShowAnyGalleryPermissionRationale();
        boolean needsSettings = !granted && hasRequestedGalleryPermissionBefore() && !canShowPromptAgain;

        JSObject result = new JSObject();
        result.put("granted", granted);
        result.put("needsSettings", needsSettings);
        result.put("shouldShowPromptAgain", canShowPromptAgain || !hasRequestedGalleryPermissionBefore());
        return result;
    }

    private boolean canShowAnyGalleryPermissionRationale() {
        Activity activity = getActivity();
        // Without an activity no rationale can be checked, so a previously requested, ungranted
        // permission is then reported as needing settings.
        if (activity == null) {
            return false;
        }

        for (String permission : getRequestedGalleryPermissions()) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    // Returns the same Android permissions that requestGalleryPermission asks for through its
    // aliases on each API level, so the rationale check covers exactly what was requested.
    private String[] getRequestedGalleryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            };
        }

        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    private void markGalleryPermissionRequested() {
        // apply() writes in the background, but SharedPreferences updates its in-memory copy at
        // once, so an immediate read sees true.
        getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_GALLERY_PERMISSION_REQUESTED, true)
            .apply();
    }

    private boolean hasRequestedGalleryPermissionBefore() {
        return getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_GALLERY_PERMISSION_REQUESTED, false);
    }

    private void resolveGalleryList(PluginCall call) {
        int requestedLimit = call.getInt("limit", DEFAULT_GALLERY_LIMIT);
        // Clamps to the range 1 to 160: a limit of 0 becomes 1, 500 becomes 160, and a missing
        // option gives 90.
        int limit = Math.min(Math.max(requestedLimit, 1), MAX_GALLERY_LIMIT);

        try {
            JSArray items = queryRecentMedia(limit);
            JSObject result = new JSObject();
            result.put("items", items);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not load phone gallery", error);
        }
    }

    private JSArray queryRecentMedia(int limit) {
        JSArray items = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        // The Files collection holds images and videos together, so one query sorted by date
        // covers both types.
        Uri collection = MediaStore.Files.getContentUri("external");
        // Partial user-selected access enables both types, since the user may have chosen photos,
        // videos or both.
        boolean hasSelectedAccess = canReadSelectedMedia();
        boolean includeImages = canReadImages() || hasSelectedAccess;
        boolean includeVideo = canReadVideo() || hasSelectedAccess;
        // With no readable type the method returns an empty list without querying.
        if (!includeImages && !includeVideo) return items;

        String[] projection = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        };
        String selection;
        String[] selectionArgs;
        // The placeholders are bound in order from selectionArgs; SIZE > 0 excludes empty rows and
        // the upper bound excludes files readUriAsAttachment would reject.
        if (includeImages && includeVideo) {
            selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?) AND " +
                MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                MediaStore.Files.FileColumns.SIZE + " <= ?";
            selectionArgs = new String[] {
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.valueOf(MAX_ATTACHMENT_BYTES)
            };
        } else {
            selection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? AND " +
                MediaStore.Files.FileColumns.SIZE + " > 0 AND " +
                MediaStore.Files.FileColumns.SIZE + " <= ?";
            selectionArgs = new String[] {
                String.valueOf(includeImages ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.valueOf(MAX_ATTACHMENT_BYTES)
            };
        }
        // Newest first, so the limit keeps the most recent items.
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        try (Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder)) {
            // A null cursor from the resolver yields an empty list instead of an error.
            if (cursor == null) return items;

            // Only _ID and MEDIA_TYPE are required and throw if missing; the other indexes may be
            // -1, which getCursorString and the size and date checks handle with fallbacks.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int mimeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int mediaTypeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
            int dateIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
            int collectionIdIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
            int collectionNameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

            // The limit counts only added items, so rows skipped below do not use up slots.
            while (cursor.moveToNext() && items.length() < limit) {
                long id = cursor.getLong(idIndex);
                int mediaType = cursor.getInt(mediaTypeIndex);
                Uri uri = createMediaUri(id, mediaType);
                // Rows whose media type is neither image nor video get no URI and are skipped.
                if (uri == null) continue;

                // Used when the MIME column is missing or blank, and it also drives the extension
                // of the fallback name.
                String fallbackMimeType = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video/mp4" : "image/jpeg";
                String mimeType = getCursorString(cursor, mimeIndex, fallbackMimeType);
                String fallbackName = createFallbackMediaName(id, mediaType, mimeType);
                JSObject item = new JSObject();
                item.put("id", String.valueOf(id));
                item.put("uri", uri.toString());
                item.put("name", getCursorString(cursor, nameIndex, fallbackName));
                item.put("mimeType", mimeType);
                item.put("size", sizeIndex >= 0 ? cursor.getLong(sizeIndex) : 0);
                // DATE_ADDED is stored in seconds; multiplying by 1000 gives milliseconds, so
                // 1,000 becomes 1,000,000.
                item.put("createdAt", dateIndex >= 0 ? cursor.getLong(dateIndex) * 1000 : 0);
                item.put("collectionId", getCursorString(cursor, collectionIdIndex, "recent"));
                item.put("collectionName", getCursorString(cursor, collectionNameIndex, "Недавние"));
                // Loads and encodes a thumbnail for each row, which makes each listed item cost a
                // decode; the value is null below API 29 or on any failure.
                item.put("thumbDataUrl", createThumbnailDataUrl(uri));
                items.put(item);
            }
        }

        return items;
    }

    // Maps a Files row to the type-specific collection URI; for image id 42 that is the images
    // collection URI with "/42" appended. Other media types return null.
    private Uri createMediaUri(long id, int mediaType) {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        }

        return null;
    }

    // For id 42, a video row and "video/quicktime" the name is "video-42.mov".
    private String createFallbackMediaName(long id, int mediaType, String mimeType) {
        String prefix = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video" : "photo";
        return prefix + "-" + id + extensionForMimeType(mimeType);
    }

    private String createFallbackAttachmentName(Uri uri, String mimeType) {
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment != null && !lastSegment.trim().isEmpty()) {
            // Keeps only the text after the last slash, since a decoded segment can contain
            // slashes; an image URI ending in "/42" with "image/jpeg" yields "42.jpg", while a
            // segment with a dot is kept as is.
            String name = lastSegment.substring(lastSegment.lastIndexOf('/') + 1).trim();
            if (!name.isEmpty()) return name.contains(".") ? name : name + extensionForMimeType(mimeType);
        }

        String type = mimeType != null && mimeType.startsWith("video/") ? "video" : "photo";
        // The timestamp suffix keeps repeated fallback names from colliding within one selection.
        return type + "-" + System.currentTimeMillis() + extensionForMimeType(mimeType);
    }

    // Substring checks come before the prefix checks: "image/png" gives ".png", "video/quicktime"
    // gives ".mov", "image/heic" falls through to ".jpg", and "application/octet-stream" gives an
    // empty extension.
    private String extensionForMimeType(String mimeType) {
        if (mimeType == null) return "";
        String normalized = mimeType.toLowerCase(Locale.ROOT);
        if (normalized.contains("png")) return ".png";
        if (normalized.contains("webp")) return ".webp";
        if (normalized.contains("gif")) return ".gif";
        if (normalized.contains("mp4")) return ".mp4";
        if (normalized.contains("quicktime") || normalized.contains("mov")) return ".mov";
        if (normalized.startsWith("image/")) return ".jpg";
        if (normalized.startsWith("video/")) return ".mp4";
        return "";
    }

    // A missing column, SQL NULL or blank text all return the fallback.
    private String getCursorString(Cursor cursor, int index, String fallback) {
        if (index < 0 || cursor.isNull(index)) return fallback;
        String value = cursor.getString(index);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private String createThumbnailDataUrl(Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

        try {
            // loadThumbnail exists from API 29, hence the version check; the Size is the requested
            // 320 by 320 box.
            Bitmap bitmap = getContext().getContentResolver().loadThumbnail(uri, new Size(320, 320), null);
            if (bitmap == null) return null;

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // JPEG at quality 74 keeps the base64 data URL small; recycle runs in finally only
                // after encoding has finished, so the bitmap is freed on both success and failure.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 74, output);
                return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            } finally {
                bitmap.recycle();
            }
        } catch (Exception error) {
            // Any failure yields null so one bad thumbnail does not abort the listing.
            return null;
        }
    }

    private Intent buildGalleryIntent(String action, boolean allowMultiple) {
        Intent intent = new Intent(action);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, MEDIA_MIME_TYPES);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        // Adds the read-grant flag to the outgoing picker intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private Intent choosePreferredGalleryIntent(Intent baseIntent) {
        PackageManager packageManager = getContext().getPackageManager();
        // MATCH_DEFAULT_ONLY limits the candidates to activities that accept implicit intents in
        // the default category.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo bestActivity = null;
        int bestScore = 0;

        for (ResolveInfo activity : activities) {
            int score = scoreGalleryHandler(activity, packageManager);
            // A strictly greater score is required, so on ties the first activity in query order
            // wins, and handlers scoring zero or less are never chosen.
            if (score > bestScore) {
                bestScore = score;
                bestActivity = activity;
            }
        }

        if (bestActivity == null || bestScore <= 0 || bestActivity.activityInfo == null) return null;

        // Copies the base intent with its type, extras and flags, then pins it to the chosen
        // component so no chooser appears.
        Intent intent = new Intent(baseIntent);
        intent.setClassName(bestActivity.activityInfo.packageName, bestActivity.activityInfo.name);
        return intent;
    }

    private int scoreGalleryHandler(ResolveInfo activity, PackageManager packageManager) {
        if (activity.activityInfo == null || activity.activityInfo.packageName == null) return 0;

        String packageName = activity.activityInfo.packageName.toLowerCase(Locale.ROOT);
        CharSequence rawLabel = activity.loadLabel(packageManager);
        String label = rawLabel == null ? "" : rawLabel.toString().toLowerCase(Locale.ROOT);
        int score = 0;

        // This single package gets a negative score, so it can never beat the zero starting score
        // and is never pinned.
        if (packageName.equals("com.google.android.apps.photos")) return -100;
        if (
            packageName.contains("gallery") ||
            packageName.contains("album") ||
            packageName.contains("miui.gallery") ||
            packageName.contains("sec.android.gallery3d") ||
            packageName.contains("coloros.gallery") ||
            packageName.contains("oppo.gallery") ||
            packageName.contains("vivo.gallery")
        ) {
            // A package name with "gallery" and a matching label scores 80 + 60 = 140; a documents
            // UI package alone scores 10, which still wins over handlers scoring zero.
            score += 80;
        }
        if (
            label.contains("галере") ||
            label.contains("gallery") ||
            label.contains("album") ||
            label.contains("альбом")
        ) {
            score += 60;
        }
        if (packageName.contains("android.documentsui")) score += 10;

        return score;
    }

    @ActivityCallback
    private void galleryResult(PluginCall call, ActivityResult result) {
        // The saved call can be null, for example after the activity was recreated, and there is
        // then nothing to resolve.
        if (call == null) return;

        // A cancelled or empty pick resolves with an empty items array instead of rejecting, so
        // the web layer needs no error path for cancel.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject value = new JSObject();
            value.put("items", new JSArray());
            call.resolve(value);
            return;
        }

        try {
            List<Uri> uris = collectResultUris(result.getData());
            JSArray items = new JSArray();

            for (Uri uri : uris) {
                JSObject item = readUriAsAttachment(uri);
                if (item != null) {
                    items.put(item);
                }
            }

            JSObject value = new JSObject();
            value.put("items", items);
            call.resolve(value);
        } catch (Exception error) {
            call.reject("Could not open selected files", error);
        }
    }

    private List<Uri> collectResultUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();

        if (clipData != null) {
            // ClipData carries multi-selection results and is preferred; when it is present the
            // single data URI is not read. At most 20 entries are taken.
            int itemCount = Math.min(clipData.getItemCount(), MAX_SELECTED_ITEMS);
            for (int index = 0; index < itemCount; index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        return uris;
    }

    // Reads the whole file into memory and base64-encodes it, so the data URL is about four thirds
    // of the file size. Returns null for empty or oversized content; read exceptions propagate to
    // the caller.
    private JSObject readUriAsAttachment(Uri uri) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String mimeType = resolver.getType(uri);
        if (mimeType == null || mimeType.trim().isEmpty()) {
            // Without a resolver type the data URL uses a generic binary MIME type, and the
            // fallback name gets no extension.
            mimeType = "application/octet-stream";
        }
        String name = queryDisplayName(uri);
        if (name == null || name.trim().isEmpty()) {
            name = createFallbackAttachmentName(uri, mimeType);
        }
        byte[] bytes = readUriBytes(uri);
        // readUriBytes returns a MAX_ATTACHMENT_BYTES + 1 length array for oversized input, so
        // this check drops it.
        if (bytes.length == 0 || bytes.length > MAX_ATTACHMENT_BYTES) return null;

        JSObject item = new JSObject();
        item.put("name", name);
        item.put("mimeType", mimeType);
        item.put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
        item.put("size", bytes.length);
        return item;
    }

    private String queryDisplayName(Uri uri) {
        try {
            // Query errors are swallowed so the last path segment can serve as the name; a missing
            // column or no rows also reaches that fallback.
            Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                // Java 9 try-with-resources on an existing effectively final variable closes the
                // cursor on every path.
                try (cursor) {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        // The column value can be null; readUriAsAttachment then builds a name
                        // with createFallbackAttachmentName.
                        if (nameIndex >= 0) return cursor.getString(nameIndex);
                    }
                }
            }
        } catch (Exception ignored) {}

        String lastSegment = uri.getLastPathSegment();
        return lastSegment == null || lastSegment.trim().isEmpty() ? null : lastSegment;
    }

    private byte[] readUriBytes(Uri uri) throws Exception {
        // A null stream returns an empty array, which readUriAsAttachment treats as nothing to
        // attach.
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) return new byte[0];

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks and checks the running total before writing, so the buffered
            // output never holds more than MAX_ATTACHMENT_BYTES.
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // Oversized result; the caller rejects anything above the limit
                if (total > MAX_ATTACHMENT_BYTES) return new byte[MAX_ATTACHMENT_BYTES + 1];
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}

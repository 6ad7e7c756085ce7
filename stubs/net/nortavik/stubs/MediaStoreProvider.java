/*
 * Stand-in for the phone's MediaStore (authority "media"), which Robolectric lacks: a ContentProvider
 * over a folder of image and video files. It builds an in-memory SQLite table from the folder
 * (_id, display name, MIME type, media type, date added, size, bucket id and name), answers queries on
 * the Files collection and on single image or video URIs, and getType and openFile on those URIs.
 * The start's device event or a test names the folder with serve().
 */
package net.nortavik.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
  private static File folder;
  private SQLiteDatabase db;

  /** The phone's gallery is this folder from now on. */
  public static void serve(File galleryFolder) {
    folder = galleryFolder;
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, media_type INTEGER,"
        + " date_added INTEGER, _size INTEGER, bucket_id TEXT, bucket_display_name TEXT, _data TEXT)");
    File[] files = folder == null ? null : folder.listFiles(File::isFile);
    if (files == null) return true;
    Arrays.sort(files);
    for (File file : files) {
      String name = file.getName();
      String mimeType = URLConnection.getFileNameMap().getContentTypeFor(name);
      if (mimeType == null) mimeType = "application/octet-stream";
      ContentValues row = new ContentValues();
      row.put(FileColumns.DISPLAY_NAME, name);
      row.put(FileColumns.MIME_TYPE, mimeType);
      row.put(FileColumns.MEDIA_TYPE, mimeType.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
          : mimeType.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE);
      row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000L);
      row.put(FileColumns.SIZE, file.length());
      row.put(FileColumns.BUCKET_ID, String.valueOf(folder.getAbsolutePath().hashCode()));
      row.put(FileColumns.BUCKET_DISPLAY_NAME, folder.getName());
      row.put(FileColumns.DATA, file.getAbsolutePath());
      db.insert("files", null, row);
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Long id = singleId(uri);
    if (id == null) {
      return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }
    return db.query("files", projection, "_id = ? AND media_type = ?",
        new String[] { String.valueOf(id), String.valueOf(mediaType(uri)) }, null, null, null);
  }

  @Override
  public String getType(Uri uri) {
    try (Cursor cursor = query(uri, new String[] { FileColumns.MIME_TYPE }, null, null, null)) {
      return singleId(uri) != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (singleId(uri) != null) {
      try (Cursor cursor = query(uri, new String[] { FileColumns.DATA }, null, null, null)) {
        if (cursor.moveToFirst()) {
          return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
      }
    }
    throw new FileNotFoundException(uri.toString());
  }

  /** The id of content://media/external/{images,video}/media/ID, or null for a collection. */
  private static Long singleId(Uri uri) {
    if (mediaType(uri) == FileColumns.MEDIA_TYPE_NONE || uri.getPathSegments().size() != 4) return null;
    try {
      return Long.parseLong(uri.getLastPathSegment());
    } catch (NumberFormatException notAnId) {
      return null;
    }
  }

  private static int mediaType(Uri uri) {
    String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
    return "images".equals(kind) ? FileColumns.MEDIA_TYPE_IMAGE
        : "video".equals(kind) ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("The gallery is read only here");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The gallery is read only here");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("The gallery is read only here");
  }
}

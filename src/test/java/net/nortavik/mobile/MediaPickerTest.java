/*
 * Checks the media picker plugin against a media store served from a temporary folder of five
 * files. Calls that need the gallery permission or the gallery app are posted, left to settle,
 * answered through the Phone's permission dialog or picker, and then read by callback id. Calls
 * that need neither go through call and answer at once.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.nortavik.start.Phone;
import net.nortavik.stubs.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
  private static final String IMAGE = "content://media/external/images/media/";
  /**
   * Five bytes written into each non-empty file, so a read item's data URL can be compared with
   * their Base64.
   */
  private static final byte[] PHOTO = { 1, 2, 3, 4, 5 };

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Phone phone;

  @Before
  public void setUp() throws Exception {
    // Sorted by name: a.png is row 1, b.jpg row 2, c.mp4 row 3; c is the newest.
    String[] names = { "a.png", "b.jpg", "c.mp4", "d.txt", "empty.png" };
    for (int i = 0; i < names.length; i++) {
      File file = folder.newFile(names[i]);
      if (!names[i].startsWith("empty")) Files.write(file.toPath(), PHOTO);
      // Each file is one minute newer than the one before: a.png at 1_700_000_000_000, b.jpg a
      // minute later, c.mp4 two minutes later.
      file.setLastModified(1_700_000_000_000L + i * 60_000L);
    }
    MediaStoreProvider.serve(folder.getRoot());
    phone = new Phone().launch();
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    return phone.call("NortavikMediaPicker", method, options);
  }

  /**
   * Posts a call, lets the phone settle so the permission request is pending, answers it, then
   * reads the result by callback id.
   */
  private JSONObject answered(String method, String options, boolean allow) throws Exception {
    String callbackId = phone.post("NortavikMediaPicker", method, new JSONObject(options));
    phone.settle();
    phone.permission(allow);
    return phone.answer(callbackId);
  }

  @Test
  public void listGalleryAsksForPermissionThenListsNewestFirst() throws Exception {
    JSONObject denied = answered("listGallery", "{}", false);
    assertEquals("Gallery permission denied", denied.getJSONObject("error").getString("message"));

    // A limit of 0 still gives one item, the newest: c.mp4, which comes back under the video
    // collection.
    JSONArray one = answered("listGallery", "{limit:0}", true).getJSONObject("data").getJSONArray("items");
    assertEquals(1, one.length());
    assertEquals("content://media/external/video/media/3", one.getJSONObject(0).getString("uri"));

    // Once granted, no dialog is needed. Only three of the five files are listed, with d.txt and
    // empty.png left out, newest first: c.mp4, b.jpg, a.png. a.png has the oldest time as
    // createdAt and the folder's name as its collection.
    JSONArray all = call("listGallery", new JSONObject().put("limit", 500)).getJSONObject("data").getJSONArray("items");
    assertEquals(3, all.length());
    assertEquals("b.jpg", all.getJSONObject(1).getString("name"));
    assertEquals("image/png", all.getJSONObject(2).getString("mimeType"));
    assertEquals(1_700_000_000_000L, all.getJSONObject(2).getLong("createdAt"));
    assertEquals(folder.getRoot().getName(), all.getJSONObject(2).getString("collectionName"));
  }

  @Test
  public void galleryAccessReportsWhetherToAskAgain() throws Exception {
    JSONObject state = answered("requestGalleryAccess", "{}", false).getJSONObject("data");
    assertFalse(state.getBoolean("granted"));
    assertTrue(state.getBoolean("needsSettings"));
    assertFalse(state.getBoolean("shouldShowPromptAgain"));
    state = answered("requestGalleryAccess", "{}", true).getJSONObject("data");
    assertTrue(state.getBoolean("granted"));
    assertFalse(state.getBoolean("needsSettings"));
  }

  @Test
  public void readGalleryItemsReadsOnlyMediaStoreUris() throws Exception {
    JSONArray uris = new JSONArray(List.of(IMAGE + "1", " ", "file:///etc/hosts", "content://other/1"));
    // Of four URIs only the first, a media-store image, is read; the blank one, the file URI and
    // the content URI of another authority are dropped without failing the call.
    JSONArray items = call("readGalleryItems", new JSONObject().put("uris", uris)).getJSONObject("data").getJSONArray("items");
    assertEquals(1, items.length());
    assertEquals("a.png", items.getJSONObject(0).getString("name"));
    assertEquals("data:image/png;base64," + Base64.encodeToString(PHOTO, Base64.NO_WRAP), items.getJSONObject(0).getString("dataUrl"));
    assertEquals("uris is required", call("readGalleryItems", new JSONObject()).getJSONObject("error").getString("message"));
  }

  @Test
  public void pickGalleryOpensTheGalleryAppAndReadsThePicks() throws Exception {
    // Until phone.galleryApp() is called, the pick fails with this message; after it, the same
    // call opens a GET_CONTENT picker.
    assertEquals("Phone gallery is not available",
        call("pickGallery", new JSONObject()).getJSONObject("error").getString("message"));

    phone.galleryApp();
    String picking = phone.post("NortavikMediaPicker", "pickGallery", new JSONObject());
    phone.settle();
    phone.pick(List.of(IMAGE + "2"));
    JSONArray items = phone.answer(picking).getJSONObject("data").getJSONArray("items");
    assertEquals("b.jpg", items.getJSONObject(0).getString("name"));
    assertTrue(phone.journal.stream().anyMatch(line -> line.contains("android.intent.action.GET_CONTENT")));

    String cancelled = phone.post("NortavikMediaPicker", "pickGallery", new JSONObject());
    phone.settle();
    // An empty pick, as when the user backs out, succeeds with no items.
    phone.pick(List.of());
    assertEquals(0, phone.answer(cancelled).getJSONObject("data").getJSONArray("items").length());
  }

  @Test
  public void openGallerySettingsShowsTheAppsDetails() throws Exception {
    assertTrue(call("openGallerySettings", new JSONObject()).getJSONObject("data").getBoolean("ok"));
    // Opening settings starts the app-details screen for this package, which the journal records
    // as a started activity.
    assertTrue(phone.journal.contains("started activity android.settings.APPLICATION_DETAILS_SETTINGS package:net.nortavik.mobile"));
  }
}

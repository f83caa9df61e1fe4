/*
 * Drives MediaCompatTools the way a host Activity does and checks what reaches the callbacks. Each
 * test builds a fresh Activity and tools instance. It registers Gallery under the "media"
 * authority so that PICKED resolves to one row whose DATA column is Gallery.path. A test starts a
 * job, reads the request code from the shadow activity's started intent, and feeds a result back
 * through onActivityResult. The answers list records every callback invocation. Its size shows
 * that each pending callback is answered exactly once and that later results for the same request
 * code are ignored.
 */
package com.ixtalor.sdk.ui.webmenu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.ixtalor.sdk.core.provider.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives MediaCompatTools as a host Activity does: start a job, then forward onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class MediaCompatToolsTest {

    // The provider caches its roots for the whole run, so every test shares one storage folder.
    private static File storage;
    /**
     * The "media" authority matches the provider registered in setUp, so resolver queries for this
     * URI reach Gallery.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    private final MediaCompatTools tools = new MediaCompatTools();
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Every array the tools deliver is appended here, so answers.size() counts invocations.
     */
    private final ValueCallback<Uri[]> callback = answers::add;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The folder is created only on the first setUp and reused afterwards, since it is static.
        if (storage == null) {
            storage = Files.createTempDirectory("storage").toFile();
        }
        // Both the storage root and the public directory point at the temp folder, so the photo
        // lands in storage/Pictures/<app name>.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The path is reset each time because it is static and one test sets it to null.
        Gallery.path = "/sdcard/DCIM/a.jpg";
    }

    @Test
    public void takePhotoGivesTheFileTheCameraWroteAndForgetsTheCallback() throws Exception {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE with the DEFAULT category, so
        // takePhoto finds a camera; without it, the no-camera path runs.
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);

        tools.takePhoto(activity, callback);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is handed a content URI under the library's provider authority, not a raw
        // file URI.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ixtalor.sdk.fileprovider", output.getAuthority());
        // Writes the bytes through the resolver as the camera would, so the later read proves the
        // URI maps to the answered file.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        // A camera result carries no Intent here, so the tools must answer from the file they
        // created themselves.
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        File photo = new File(answers.get(0)[0].getPath());
        // The name must be IMG_, eight digits, an underscore, six digits, then .jpg.
        assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(new File(storage, "Pictures/" + tools.getAppName(activity)), photo.getParentFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(photo.toPath()));

        // The callback has already been answered and dropped, so this second result adds nothing.
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
    }

    @Test
    public void takePhotoWithoutCameraStartsNothing() {
        // No camera is registered, so nothing is started and the callback still gets an answer.
        tools.takePhoto(activity, callback);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("启动相机失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // The pending callback receives an empty array instead of being left unanswered.
        assertEquals(0, answers.get(0).length);
    }

    @Test
    public void pickedPictureGoesToUrisCallbackOnce() {
        tools.startPictureForUris(activity, callback);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());

        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        // A cancel after the answer is ignored, which the single entry in answers confirms.
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/DCIM/a.jpg")}, answers.get(0));
    }

    @Test
    public void pickWithoutPathAnswersEmptyArray() throws Exception {
        // With a null DATA value no path can be derived, so the tools toast and answer an empty
        // array.
        Gallery.path = null;
        tools.startPictureForUris(activity, callback);

        // The constant request code is used directly, since this test never reads the started
        // intent.
        tools.onActivityResult(activity, MediaCompatTools.PICTURE_SELECTOR_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(PICKED));
        assertEquals("获取失败", ShadowToast.getTextOfLatestToast());

        // A content URI whose provider has no DATA column, such as this library's own FileProvider.
        File shared = new File(storage, "shared.jpg");
        // The file is written so that it exists when the provider URI is built for it.
        Files.write(shared.toPath(), new byte[]{1});
        tools.startPictureForUris(activity, callback);
        tools.onActivityResult(activity, MediaCompatTools.PICTURE_SELECTOR_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.ixtalor.sdk.fileprovider", shared)));

        // Each of the two failed picks answered once, both with empty arrays.
        assertEquals(2, answers.size());
        assertEquals(0, answers.get(0).length);
        assertEquals(0, answers.get(1).length);
    }

    @Test
    public void pickedPictureOrCancelGoesToSingleUriCallbackOnce() {
        List<Uri> single = new ArrayList<>();
        tools.startPictureForUri(activity, single::add);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        // A second job is started before the cancels; the first cancel answers it with null and
        // the second cancel finds nothing pending.
        tools.startPictureForUri(activity, single::add);
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null);

        // The single-Uri callback gets the file URI on success and null on cancel.
        assertEquals(2, single.size());
        assertEquals(Uri.parse("file:///sdcard/DCIM/a.jpg"), single.get(0));
        assertNull(single.get(1));
    }

    @Test
    public void cancelAnswersPendingCallbackWithEmptyArrayOnce() {
        tools.startPictureForUris(activity, callback);

        tools.onActivityResult(activity, MediaCompatTools.PICTURE_SELECTOR_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // The repeated cancel proves the callback is cleared after its first answer.
        tools.onActivityResult(activity, MediaCompatTools.PICTURE_SELECTOR_REQUEST_CODE, Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).length);
    }

    @Test
    public void cropGivesTheOutputFileOrToastsWithoutData() throws Exception {
        File input = new File(storage, "input.jpg");
        Files.write(input.toPath(), new byte[]{9});
        List<File> cropped = new ArrayList<>();
        // setOnMediaResultCallback returns the tools instance, so clipPhoto chains onto it.
        tools.setOnMediaResultCallback(cropped::add).clipPhoto(activity, input);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        assertEquals("com.android.camera.action.CROP", started.intent.getAction());
        // Reading byte 9 through the crop intent's data URI shows that the input is shared as
        // readable content.
        assertEquals(9, activity.getContentResolver().openInputStream(started.intent.getData()).read());
        assertEquals(480, started.intent.getIntExtra("outputX", 0));
        // An empty but non-null Intent counts as success and delivers the File behind
        // EXTRA_OUTPUT.
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Uri.fromFile(cropped.get(0)));

        // A null data Intent delivers no File and shows the failure toast instead.
        tools.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, cropped.size());
        assertEquals("获取失败", ShadowToast.getTextOfLatestToast());
    }

    /** The device's gallery: one row whose DATA column is the current path. */
    public static class Gallery extends ContentProvider {
        /**
         * The field is static so tests can change the returned path without a reference to the
         * provider instance.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores the URI and filters and returns one row under the caller's
            // projection, so a one-column DATA projection gets exactly the current path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

/*
 * Exercises the start screen's three ways to a picture, camera, gallery and examples, each ending
 * in a segmenting screen that is checked for a leaf mask. It also covers the storage permission
 * flow that guards them. The camera's output is written by the test through the content resolver,
 * and the gallery is a test media provider registered under the MediaStore authority.
 */
package quarovia.bioleaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Both storage permissions are asked for together, in this order, and assertArrayEquals
     * compares them position by position.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The start screen, with the storage permission granted unless told otherwise. */
    private static Activity start(boolean granted) throws Exception {
        // Granting before launch lets the first click go straight to its action with no request.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return StartApp.launch();
    }

    /** Opens the ActivitySegment that the screen started and checks that it shows a leaf mask. */
    private static void assertSegmentsALeaf(Activity from, int leafX, int leafY) {
        // The opened segmenting screen's image view holds the mask; a point two pixels in from the
        // lower right corner must be background.
        Bitmap mask = Leaves.shown(StartApp.opened(from, ActivitySegment.class).chosenImageView);
        assertTrue(Leaves.isBlack(mask, leafX, leafY));
        assertFalse(Leaves.isBlack(mask, mask.getWidth() - 2, mask.getHeight() - 2));
    }

    @Test
    public void launcherOpensTheStartScreen() throws Exception {
        Activity start = StartApp.launch();
        assertTrue(start instanceof ActivityUpload);
        // The start screen keeps its action bar and shows every button, label and logo listed
        // below.
        assertTrue(start.getActionBar().isShowing());
        for (int id : new int[] {R.id.btn_upload_cam, R.id.btn_upload_arquive, R.id.btn_upload_exemplos,
                R.id.btn_upload_ajuda, R.id.tv_capture_image, R.id.tv_loading_image, R.id.tv_image_examples,
                R.id.tv_help, R.id.btn_termos, R.id.btn_cite, R.id.iv_logo2}) {
            assertTrue(start.findViewById(id).isShown());
        }
    }

    @Test
    public void cameraWritesThroughTheFileProvider() throws Exception {
        Activity upload = start(true);
        upload.findViewById(R.id.btn_upload_cam).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera gets a content URI from the app's file provider to write into, not a file
        // path.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("quarovia.bioleaf.fileprovider", output.getAuthority());

        // The test plays the camera: it writes the picture through that URI, then returns OK with
        // an empty intent. The screen must then find the picture at its own path,
        // external_files/captured_image.jpg under the files folder.
        Leaves.picture(upload.getContentResolver().openOutputStream(output), Bitmap.CompressFormat.JPEG);
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(new File(upload.getFilesDir(), "external_files/captured_image.jpg"), ActivitySegment.imageFile);
        assertSegmentsALeaf(upload, Leaves.LEAF_X, Leaves.LEAF_Y);
    }

    /** The media provider: one picture, found through the DATA column. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before any query; every query and open answers with this one file.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection and selection are ignored, so any picture id resolves to the
            // same single row.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPicksFromTheMediaProvider() throws Exception {
        Activity upload = start(true);
        MediaProvider.picture = new File(upload.getCacheDir(), "gallery.png");
        Leaves.picture(new FileOutputStream(MediaProvider.picture), Bitmap.CompressFormat.PNG);
        // Registered under the media authority so the screen's image queries reach this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        upload.findViewById(R.id.btn_upload_arquive).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The picked URI is the gallery's collection URI plus id 7; the provider ignores the id.
        shadowOf(upload).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(gallery.intent.getData(), "7")));
        // The screen resolves the path from the DATA column and hands that file on.
        assertEquals(MediaProvider.picture, ActivitySegment.imageFile);
        assertSegmentsALeaf(upload, Leaves.LEAF_X, Leaves.LEAF_Y);
    }

    @Test
    public void examplesListOpensTheChosenPicture() throws Exception {
        Activity upload = start(true);
        upload.findViewById(R.id.btn_upload_exemplos).performClick();
        ActivityListExamples examples = StartApp.opened(upload, ActivityListExamples.class);
        ListView list = examples.getListView();
        // Two names, matching the two raw pictures.
        assertEquals(2, list.getAdapter().getCount());

        // Tapping position 1 copies the second example, whose leaf covers (160,60).
        list.performItemClick(null, 1, 1);
        assertSegmentsALeaf(examples, 160, 60);
    }

    /** Android asks for a permission through an activity of its own. */
    private static void assertNoneStartedButTheRequest(Activity upload) {
        // The request shows up as a started activity, and it must be the only one, so the guarded
        // screen did not open.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(upload).getNextStartedActivity().getAction());
        assertNull(shadowOf(upload).getNextStartedActivity());
    }

    @Test
    public void asksForStorageFirstWithTheRationaleWhenDue() throws Exception {
        Activity upload = start(false);
        // With no permission, the camera click only requests both storage permissions.
        upload.findViewById(R.id.btn_upload_cam).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(upload).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        assertNoneStartedButTheRequest(upload);
        // Denying both leaves the start screen where it was.
        upload.onRequestPermissionsResult(asked.requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(upload).getNextStartedActivity());

        // Once a rationale is due, the examples click first shows an explanation dialog.
        shadowOf(upload.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        upload.findViewById(R.id.btn_upload_exemplos).performClick();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining it asks nothing new and opens nothing, so the last request is still the first
        // one.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(asked, shadowOf(upload).getLastRequestedPermission());
        assertNull(shadowOf(upload).getNextStartedActivity());

        // Accepting the rationale this time issues a fresh request for the same two permissions.
        upload.findViewById(R.id.btn_upload_exemplos).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Java evaluates the first argument before the assignment in the second, so the old
        // request is compared with the new one, which asked then holds.
        assertNotSame(asked, asked = shadowOf(upload).getLastRequestedPermission());
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        assertNull(shadowOf(upload).getNextStartedActivity());

        // Once the permissions are granted, the result callback carries on with the pending
        // examples action and opens the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        upload.onRequestPermissionsResult(asked.requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ActivityListExamples.class.getName(),
                shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
    }
}

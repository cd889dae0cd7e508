/*
 * Robolectric tests drive the photo editing screen through its real views. Each test signs in one
 * user with two photos, opens the screen, waits for the grid to draw, then clicks views or hands
 * back activity results the way other apps would. A stored counter, read through
 * getAlreadyBeenInPhotoEdityActivity, tracks progress through the first visit: the first test
 * walks it from "1" to "3", and the other tests set it to "3" so the grid shows straight away.
 * Upload order and status are read back from the signed-in user's uploadsList, so the checks cover
 * what was saved as well as what was drawn.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.activities.tuto.TutoSelfie;
import love.waiter.android.common.SettingsStorage;

/** The photos screen: first visit, grid, adding a photo (checks, crop, upload), reordering, permission. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PhotosTest {

    /**
     * The screen under test. openPhotos and tests that open it from an intent reassign it, and
     * grid() and the helpers read it, so they always act on the screen opened last.
     */
    private PhotosEditActivity photos;

    @Before
    public void setUp() {
        // The app is prepared before signing in. The tests below rely on this user already having
        // two photos (awaitPhotos(2)).
        AppHost.prepare();
        AppHost.signIn("+33600000001");
    }

    private static SettingsStorage settings() {
        return SettingsStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    private PhotosEditActivity openPhotos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosEditActivity.class).putExtra("hasUploads", true);
        photos = AppHost.open(intent);
        return photos;
    }

    private RecyclerView grid() {
        return photos.findViewById(R.id.photoGrid);
    }

    /**
     * The grid always holds six cells. Cell count must show the add button and cell count-1 must
     * not, so for count 2, cells 0 and 1 hold photos and cell 2 is the first free slot. A count of
     * 0 skips the second check, since there is no cell -1.
     */
    private void awaitPhotos(int count) {
        AppHost.await(() -> grid() != null && grid().getChildCount() == 6
                && grid().getChildAt(count).findViewById(R.id.addPhoto).getVisibility() == android.view.View.VISIBLE
                && (count == 0 || grid().getChildAt(count - 1).findViewById(R.id.addPhoto).getVisibility() != android.view.View.VISIBLE));
    }

    private static JSONArray uploads() throws Exception {
        return AppHost.user(null).getJSONArray("uploadsList");
    }

    @Test
    public void theFirstVisitGoesThroughTheTutorialsToTheGridAndItsPopup() {
        openPhotos();
        // With the counter unset, the screen hands off to the pre-tutorial and finishes itself
        // instead of drawing the grid; the counter becomes "1".
        Intent intro = AppHost.nextScreen();
        assertEquals(SelfieTutoPre.class.getName(), intro.getComponent().getClassName());
        assertEquals("F", intro.getStringExtra("gender"));
        assertTrue(photos.isFinishing());
        assertEquals("1", settings().getAlreadyBeenInPhotoEdityActivity("0"));

        SelfieTutoPre pre = AppHost.open(intro);
        pre.findViewById(R.id.button_pre_photo).performClick();
        Intent advice = AppHost.nextScreen();
        assertEquals(TutoSelfie.class.getName(), advice.getComponent().getClassName());
        assertEquals("M", advice.getStringExtra("lookingFor"));
        // This reopens from the same intent, because the first instance was left for the advice
        // screen. Only its close button leads back, and that moves the counter to "2".
        pre = AppHost.open(intro);
        pre.findViewById(R.id.tuto_pre_selfie_close).performClick();
        Intent back = AppHost.nextScreen();
        assertEquals("2", settings().getAlreadyBeenInPhotoEdityActivity("0"));

        // Opened from the close button's intent, the screen draws the grid plus a one-time popup,
        // and the counter reaches "3".
        photos = AppHost.open(back);
        awaitPhotos(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3", settings().getAlreadyBeenInPhotoEdityActivity("0"));
        assertEquals(photos.getString(R.string.change_picture_order), ((TextView) photos.findViewById(R.id.photosLabel)).getText().toString());

        // At "3", a fresh open goes straight to the grid.
        openPhotos();
        awaitPhotos(2);
        // The click is retried on each poll until the screen finishes, so the test does not depend
        // on when the button starts responding.
        AppHost.await(() -> {
            photos.findViewById(R.id.toolbar_button).performClick();
            return photos.isFinishing();
        });
        assertEquals(SelfieTutoPre.class.getName(), AppHost.nextScreen().getComponent().getClassName());
    }

    /** A picture of the size given, as a gallery app hands it over (a file), its pixels varied. */
    private static Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Only every eighth pixel of the middle row is set, so the image is not uniform; the
        // caller's width and height are what the size checks see.
        for (int x = 0; x < width; x += 8) {
            bitmap.setPixel(x, height / 2, Color.rgb(x % 256, 80, 160));
        }
        // The size is part of the file name, so pictures of different sizes within one test do not
        // overwrite each other.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the first free slot, and gives the gallery's answer to the picker the app opened. */
    private void pick(Uri picture) {
        // Cell 2 is the first free slot only while the user has two photos, which holds for every
        // caller here.
        grid().getChildAt(2).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        // The result is delivered on the very intent the screen started, so it matches the pending
        // request.
        shadowOf(photos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private String alertText() {
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        // Dismissing the alert lets the next pick's alert be found as the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void aPickedPhotoIsCheckedCroppedSquareAndUploadedLast() throws Exception {
        settings().setAlreadyBeenInPhotoEdityActivity("3");
        openPhotos();
        awaitPhotos(2);
        // At 400 pixels high, the picture is refused as too small.
        pick(picture(2000, 400));
        assertEquals(photos.getString(R.string.picture_to_small), alertText());
        // At 600 high, the picture is refused as a panorama: 2000 by 600 is a ratio of about 3.3.
        pick(picture(2000, 600));
        assertEquals(photos.getString(R.string.picture_to_pano), alertText());

        // A 2000 by 1500 picture passes both checks and goes to the crop screen instead of raising
        // an alert.
        pick(picture(2000, 1500));
        Intent crop = AppHost.nextScreen();
        // The crop activity is opened in the test, and its result is read back straight away.
        Activity cropper = AppHost.open(crop);
        Uri cropped = com.yalantis.ucrop.UCrop.getOutput(shadowOf(cropper).getResultIntent());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds decodes only the width and height, which is enough to check the
        // square 1024-pixel output.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped.getPath(), size);
        assertEquals("1024x1024", size.outWidth + "x" + size.outHeight);
        // Handing the cropper's own result code and intent back to the photos screen is what
        // starts the upload.
        shadowOf(photos).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The new photo fills cell 2, and the add slot moves to cell 3.
        awaitPhotos(3);
        JSONArray uploads = uploads();
        assertEquals(3, uploads.length());
        // Index 2 is the last entry, so the new upload comes after the two existing ones and
        // starts as pending.
        assertEquals("pending", uploads.getJSONObject(2).getString("status"));
    }

    @Test
    public void aPhotoDraggedOntoAnotherTakesItsPlaceOnTheServer() throws Exception {
        settings().setAlreadyBeenInPhotoEdityActivity("3");
        openPhotos();
        awaitPhotos(2);
        // The first photo's id is kept so it can be found again after the move.
        String first = uploads().getJSONObject(0).getString("id");
        @SuppressWarnings("unchecked")
        DraggableItemAdapter<RecyclerView.ViewHolder> adapter = WrapperAdapterUtils.findWrappedAdapter(grid().getAdapter(), DraggableItemAdapter.class);
        RecyclerView.ViewHolder held = grid().findViewHolderForAdapterPosition(0);
        assertTrue(adapter.onCheckCanStartDrag(held, 0, 10, 10));
        // Slot 4 lies beyond the two photos and the add slot, so a drop there is refused, while
        // slot 1 is accepted.
        assertFalse(adapter.onCheckCanDrop(0, 4));
        assertTrue(adapter.onCheckCanDrop(0, 1));
        // A move followed by a successful finish is how a completed drag is reported; the new
        // order reaches the server after the finish.
        adapter.onMoveItem(0, 1);
        adapter.onItemDragFinished(0, 1, true);
        AppHost.await(() -> {
            // uploads() declares Exception, so it is wrapped to let the lambda return a plain
            // boolean; any failure fails the test.
            try {
                return uploads().getJSONObject(1).getString("id").equals(first);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Refuses the storage permission for good, and taps the label that leads to the settings. */
    private ShadowActivity.IntentForResult refuseForGood() {
        openPhotos();
        // The denial is delivered straight to the activity, as if the system had answered its
        // request.
        photos.onRequestPermissionsResult(113, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView label = photos.findViewById(R.id.photosLabel);
        // After a permanent refusal, the label asks for pictures and becomes a link to the app's
        // system settings.
        assertEquals(photos.getString(R.string.to_add_pictures), label.getText().toString());
        label.performClick();
        ShadowActivity.IntentForResult settingsScreen = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsScreen.intent.getAction());
        return settingsScreen;
    }

    @Test
    public void aPermissionRefusedForGoodLeadsToTheSettings() {
        settings().setAlreadyBeenInPhotoEdityActivity("3");
        ShadowActivity.IntentForResult settingsScreen = refuseForGood();
        // Coming back from the settings without the permission closes the screen.
        shadowOf(photos).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(photos.isFinishing());

        settingsScreen = refuseForGood();
        // The settings screen returns RESULT_CANCELED either way, so the screen must check the
        // permission itself; once it is granted, the grid label returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(photos).receiveResult(settingsScreen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(photos.getString(R.string.change_picture_order), ((TextView) photos.findViewById(R.id.photosLabel)).getText().toString());
    }
}

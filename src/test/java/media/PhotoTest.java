/*
 * Exercises the picture question of the Damage group, starting each test from a fresh assessment
 * through pictureQuestion. Images reach the app in one of two ways. Gallery images are PNG content
 * URIs registered with the shadow content resolver and returned through the picker proxy activity
 * as ClipData. A camera photo is a JPEG the test writes to the file named by the capture intent.
 * The tests read the question's Option, whose images_with_key map holds encoded images keyed by
 * the id of each thumbnail view, and check the decoded sizes. NATIVE graphics mode makes compress
 * and decode work on real pixels.
 */
package media;

import static media.MediaFixture.decode;
import static media.MediaFixture.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.utilities.StoragePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import gun0912.tedimagepicker.PickerProxyActivity;
import testsupport.StandIns;

/** The picture question: photos from the gallery and the camera, updated and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /** A gallery image the content resolver serves, as the system picker hands it on. */
    static Uri galleryImage(String name, int width, int height) {
        // A solid blue bitmap of the requested size. Only its dimensions matter to the tests.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the decoded size equals width
        // by height.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** The picture question of the Damage group, after its first question. */
    static AssessmentActivity pictureQuestion() throws Exception {
        MediaFixture.newAssessment();
        // Opens the second group, then Next moves past its first question to the picture question.
        AssessmentActivity activity = MediaFixture.openGroup(1).get();
        activity.findViewById(R.id.next1).performClick();
        idle();
        return activity;
    }

    static LinearLayout pictures(AssessmentActivity activity) {
        // The first HorizontalScrollView in the detail pane holds one LinearLayout of thumbnails.
        // The tests treat child 0 as the add tile that opens the chooser, with one child per photo
        // after it: two picks give a count of 3, one camera photo a count of 2.
        return (LinearLayout) ((HorizontalScrollView) MediaFixture.find(activity.findViewById(R.id.item_detail_container),
                view -> view instanceof HorizontalScrollView)).getChildAt(0);
    }

    static void choose(String item) {
        // Clicks a chooser item by its text, which must match exactly because indexOf is compared
        // against the dialog's item list.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> items = new ArrayList<>();
        // Copied into a list so indexOf can be used on the dialog's items.
        for (CharSequence text : dialog.getItems()) items.add(text);
        dialog.clickOnItem(items.indexOf(item));
    }

    /** Picks the images in the system picker that the TedImagePicker stand-in opens. */
    static void pickInGallery(AssessmentActivity activity, Uri... images) {
        // The intent the activity started last is handed to PickerProxyActivity. Its setup starts
        // the system pick intent, which is then read back here.
        PickerProxyActivity proxy = Robolectric.buildActivity(PickerProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(proxy).getNextStartedActivityForResult();
        // ClipData starts with the first URI as its item; the remaining URIs are added as further
        // items, so a multi-pick arrives in one result.
        ClipData clip = ClipData.newRawUri("", images[0]);
        for (int i = 1; i < images.length; i++) clip.addItem(new ClipData.Item(images[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the pick to the proxy as the system picker would, with RESULT_OK and the clip.
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, result);
    }

    static void tapPictureAction(AssessmentActivity activity, LinearLayout pictures, int index, int action) {
        // Tapping a thumbnail shows a DialogFragment. It is taken to be the last fragment the
        // manager holds, and the view with the given id (update or delete) is clicked inside its
        // dialog.
        pictures.getChildAt(index).performClick();
        idle();
        List<?> fragments = activity.getSupportFragmentManager().getFragments();
        ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog().findViewById(action).performClick();
        idle();
    }

    static Option pictureAnswer(AssessmentActivity activity) {
        // OPS-2-2 is the picture question's id. The first element of its option collection is
        // taken, on the assumption that it holds the one option carrying the images.
        return MediaFixture.answer(activity, "OPS-2-2").getMformOption().iterator().next();
    }

    @Test
    public void twoChosenPhotosAreCompressedIntoTheAnswerAndDeletingOneKeepsTheOther() throws Exception {
        AssessmentActivity activity = pictureQuestion();
        LinearLayout pictures = pictures(activity);
        pictures.getChildAt(0).performClick();
        choose("Select from Gallery");
        pickInGallery(activity, galleryImage("1", 2000, 1600), galleryImage("2", 300, 200));
        // Waits until both photos sit beside the add tile, since the thumbnails are not all in
        // place when the pick result returns.
        StandIns.await(() -> pictures.getChildCount() == 3);
        // Next moves on, which is the step that stores the question's answer before it is read.
        activity.findViewById(R.id.next1).performClick();
        idle();

        List<Bitmap> stored = new ArrayList<>();
        for (byte[] image : pictureAnswer(activity).getImages_with_key().values()) stored.add(decode(image));
        // The map's order is not relied on, so the images are sorted by width before checking.
        stored.sort((a, b) -> a.getWidth() - b.getWidth());
        assertEquals(2, stored.size());
        assertEquals(300, stored.get(0).getWidth());
        // The 2000x1600 pick is expected back at 1000x800, keeping its 5:4 ratio, while the
        // 300x200 pick keeps its size.
        assertEquals(1000, stored.get(1).getWidth());
        assertEquals(800, stored.get(1).getHeight());

        // Going back rebuilds the question from the stored answer. The restored thumbnails' ids
        // are expected to equal the map keys.
        activity.findViewById(R.id.pre1).performClick();
        idle();
        LinearLayout restored = pictures(activity);
        assertEquals(3, restored.getChildCount());
        // The key and bytes of the photo at index 2 are taken before index 1 is deleted. After
        // Next the map must hold only that key with identical bytes, which shows the delete hit
        // the right entry and left the kept image unchanged.
        int kept = restored.getChildAt(2).getId();
        byte[] keptImage = pictureAnswer(activity).getImages_with_key().get(kept);
        tapPictureAction(activity, restored, 1, R.id.delete);
        activity.findViewById(R.id.next1).performClick();
        idle();
        assertEquals(1, pictureAnswer(activity).getImages_with_key().size());
        assertArrayEquals(keptImage, pictureAnswer(activity).getImages_with_key().get(kept));
    }

    @Test
    public void cameraPhotoIsStoredAndUpdatingItFromTheGalleryReplacesIt() throws Exception {
        // StatFs then reports 100000 blocks for external storage, so any free-space check on the
        // camera path finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a resolvable activity for ACTION_IMAGE_CAPTURE, so a lookup for a camera app
        // finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AssessmentActivity activity = pictureQuestion();
        LinearLayout pictures = pictures(activity);
        pictures.getChildAt(0).performClick();
        choose("Take Photo");

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app names the output file in EXTRA_OUTPUT. Its last path segment is the file name in
        // the attachment folder, where the test writes the photo as a camera app would.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(new File(StoragePath.getAttachmentFolder(), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, as a camera returns when it has written to EXTRA_OUTPUT, so the
        // app must read the file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        StandIns.await(() -> pictures.getChildCount() == 2);
        int cameraKey = pictures.getChildAt(1).getId();
        // Each thumbnail carries its Option as the tag, and its view id is the key into
        // images_with_key.
        Option option = (Option) pictures.getChildAt(1).getTag();
        // The 1200x900 capture is expected stored 1000 pixels wide.
        assertEquals(1000, decode(option.getImages_with_key().get(cameraKey)).getWidth());

        tapPictureAction(activity, pictures, 1, R.id.update);
        choose("Select from Gallery");
        pickInGallery(activity, galleryImage("3", 300, 200));
        // An update replaces the entry under a new key, so the thumbnail at index 1 is awaited
        // until its id changes.
        StandIns.await(() -> pictures.getChildAt(1).getId() != cameraKey);
        activity.findViewById(R.id.next1).performClick();
        idle();
        assertEquals(1, pictureAnswer(activity).getImages_with_key().size());
        // Only the replacement is left: one image, the 300 pixel wide gallery pick.
        assertEquals(300, decode(pictureAnswer(activity).getImages_with_key().values().iterator().next()).getWidth());
    }

    @Test
    public void cameraPhotoIsStoredWhenNoCameraAppIsVisibleToTheResolver() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // No ResolveInfo is registered here. With activity checking left off, starting the capture
        // intent still goes through, so the photo flow completes the same way.
        AssessmentActivity activity = pictureQuestion();
        LinearLayout pictures = pictures(activity);
        pictures.getChildAt(0).performClick();
        choose("Take Photo");

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(StoragePath.getAttachmentFolder(), output.getLastPathSegment()))) {
            // A blank 1200x900 bitmap; only its size is checked.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        StandIns.await(() -> pictures.getChildCount() == 2);
        Option option = (Option) pictures.getChildAt(1).getTag();
        assertEquals(1000, decode(option.getImages_with_key().get(pictures.getChildAt(1).getId())).getWidth());
    }

    @Test
    public void takePhotoWithoutACameraAppStartsNothing() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // With checkActivities on, starting an intent that nothing resolves throws. The test
        // expects the app to carry on and add nothing, leaving only the add tile.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AssessmentActivity activity = pictureQuestion();
        pictures(activity).getChildAt(0).performClick();
        choose("Take Photo");
        idle();
        assertEquals(1, pictures(activity).getChildCount());
    }

    @Test
    public void tappingAnUpdatedPhotoActsOnThatPhotoNotTheLastUpdated() throws Exception {
        AssessmentActivity activity = pictureQuestion();
        LinearLayout pictures = pictures(activity);
        pictures.getChildAt(0).performClick();
        choose("Select from Gallery");
        // Each photo is then updated in turn, and deleting the first must remove that photo and
        // not whichever one was updated last.
        pickInGallery(activity, galleryImage("4", 300, 200), galleryImage("5", 300, 200));
        StandIns.await(() -> pictures.getChildCount() == 3);
        for (int index = 1; index <= 2; index++) {
            int old = pictures.getChildAt(index).getId();
            tapPictureAction(activity, pictures, index, R.id.update);
            choose("Select from Gallery");
            // "6" + index gives each update its own URI ("61", "62"), so the two updates never
            // share a registered image.
            pickInGallery(activity, galleryImage("6" + index, 400, 300));
            // The lambda below needs an effectively final copy of the loop index.
            final int updated = index;
            StandIns.await(() -> pictures.getChildAt(updated).getId() != old);
        }
        // The id of the second updated photo, which must slide to index 1 once index 1 is deleted.
        int second = pictures.getChildAt(2).getId();

        tapPictureAction(activity, pictures, 1, R.id.delete);
        assertEquals(2, pictures.getChildCount());
        assertEquals(second, pictures.getChildAt(1).getId());
    }
}

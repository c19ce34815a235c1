/*
 * Runs in three steps: the progress dialog opens on the UI thread, the images are decoded and
 * compressed in the background, and then the views and the option's map are updated back on the UI
 * thread.
 */
package imagepicker;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.Option;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.ImageActionDialogFragment;

/**
 * Adds the images picked from the gallery to a picture option: each is compressed, stored in the
 * option's images_with_key under a new key, and shown after {@code imageView} in its container as
 * a picture whose id is that key and whose tag is the option, as the form reads pictures back.
 * When {@code imageView} is itself a picture, the new images take its place.
 */
@SuppressWarnings("deprecation")
public class AddPicturesTask extends AsyncTask<Void, Void, List<byte[]>> {
    private final AssessmentActivity activity;
    private final List<Uri> uris;
    private final ImageView imageView;
    private final LinearLayout container;
    private final LayoutInflater inflater;
    private final Option option;
    private final int imageId;
    /**
     * Filled in doInBackground together with the byte arrays, so index i in onPostExecute pairs a
     * thumbnail with its bytes.
     */
    private final List<Bitmap> thumbnails = new ArrayList<>();
    private ProgressDialog progressDialog;

    public AddPicturesTask(AssessmentActivity activity, AssessmentSession session, List<Uri> uris, ImageView imageView,
                           LinearLayout container, LayoutInflater inflater, Option option, int imageId) {
        this.activity = activity;
        this.uris = uris;
        this.imageView = imageView;
        this.container = container;
        this.inflater = inflater;
        this.option = option;
        this.imageId = imageId;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Preparing Image for submission Please Wait...");
        // Not cancelable; it closes only at the end of onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected List<byte[]> doInBackground(Void... params) {
        List<byte[]> images = new ArrayList<>();
        for (Uri uri : uris) {
            Bitmap bitmap = ImageCompressor.getInstance(activity).compressToBitmap(uri);
            // Images that cannot be read are skipped, so the result may be shorter than uris, or
            // empty.
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                images.add(out.toByteArray());
                thumbnails.add(ThumbnailUtils.extractThumbnail(bitmap, 200, 200));
            }
        }
        return images;
    }

    @Override
    protected void onPostExecute(List<byte[]> images) {
        HashMap<Integer, byte[]> imagesWithKey = option.getImages_with_key();
        // New pictures go right after imageView in the order they were picked: with imageView at
        // index 2, they take indexes 3, 4 and so on.
        int position = container.indexOfChild(imageView) + 1;
        for (int i = 0; i < images.size(); i++) {
            // The key is the clock cut to an int, then raised past 0, View.NO_ID and keys already
            // in use. Images added in the same millisecond therefore get consecutive keys.
            int key = (int) System.currentTimeMillis();
            while (key == 0 || key == View.NO_ID || imagesWithKey.containsKey(key)) {
                key++;
            }
            imagesWithKey.put(key, images.get(i));
            // Inflated without a parent, so layout params are set explicitly before the view is
            // added.
            ImageView pictureView = (ImageView) inflater.inflate(R.layout.picture_view, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
            layoutParams.setMargins(5, 5, 5, 5);
            pictureView.setLayoutParams(layoutParams);
            pictureView.setImageBitmap(thumbnails.get(i));
            pictureView.setTag(option);
            pictureView.setId(key);
            pictureView.setOnClickListener(v -> new ImageActionDialogFragment(activity, pictureView, container, inflater, option)
                    .show(activity.getSupportFragmentManager(), null));
            container.addView(pictureView, position + i);
        }
        // Only when at least one image was added does the option become a picture option; if every
        // image failed, the original view stays.
        if (!images.isEmpty()) {
            option.setImages_with_key(imagesWithKey);
            option.setType("picture");
            // A tagged imageView with a non-zero imageId is an existing picture being replaced.
            // Its bytes and its view are removed after the new pictures are placed next to it.
            if (imageView.getTag() != null && imageId != 0) {
                imagesWithKey.remove(imageId);
                container.removeView(imageView);
            }
        }
        progressDialog.dismiss();
    }
}

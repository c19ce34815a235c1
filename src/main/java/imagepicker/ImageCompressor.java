/*
 * Reads each image three times, each from a fresh stream: once for its size, once for its EXIF
 * orientation and once to decode it. The size picks a power-of-two sample size that keeps the
 * decoded bitmap small. scale then shrinks the bitmap to fit 1000 by 800 and rotates it, both in
 * one matrix pass.
 */
package imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a chosen or captured image at most 1000 x 800 pixels (the size the camera fallback scales
 * to), keeping its proportions and turning it upright by its EXIF orientation. Null when the image
 * cannot be read.
 */
public class ImageCompressor {
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_HEIGHT = 800;
    /**
     * Created once on first request; it holds the application context, so no activity is retained.
     */
    private static ImageCompressor instance;

    private final Context context;

    /**
     * Each call opens a new stream, which decode needs because every pass uses up its stream.
     */
    private interface Source {
        InputStream open() throws IOException;
    }

    private ImageCompressor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageCompressor getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCompressor(context);
        }
        return instance;
    }

    public static Bitmap compressImage(String path) {
        return decode(() -> new FileInputStream(path));
    }

    /** The same for an image that a picker hands on as a content or file Uri. */
    public Bitmap compressToBitmap(Uri uri) {
        return decode(() -> context.getContentResolver().openInputStream(uri));
    }

    private static Bitmap decode(Source source) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = source.open()) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Doubles while halving once more would still leave a side at or above its limit. A
            // 4000 x 3000 image passes sample 2 and stops at 4, so it decodes at 1000 x 750.
            while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH || options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream in = source.open()) {
                // When the EXIF cannot be read, the image is treated as upright.
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
            } catch (IOException unreadableExif) {
            }
            Bitmap decoded;
            try (InputStream in = source.open()) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            // Null when the stream cannot be decoded as an image.
            return decoded == null ? null : scale(decoded, orientation);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap decoded, int orientation) {
        // Never enlarges, because the ratio is capped at 1: a 1600 x 1200 decode gets min(0.625,
        // 0.667) = 0.625, which gives 1000 x 750.
        float ratio = Math.min(1f, Math.min((float) MAX_WIDTH / decoded.getWidth(), (float) MAX_HEIGHT / decoded.getHeight()));
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        // Any other orientation value, including the mirrored ones, gets no rotation.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }
}

/*
 * Lets the user draw on a TouchPaintView and returns the drawing to the calling activity as JPEG
 * bytes. onCreate reads the caller's tag and detailType from the intent, plus an optional starting
 * image. The menu then saves, clears or cancels, and both save and cancel finish the activity.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.ByteArrayOutputStream;

import view.generator.TouchPaintView;

@SuppressLint("SourceLockedOrientationActivity")
public class InkInputActivity extends AppCompatActivity {

    private TouchPaintView paintView;
    private Bitmap bitmap = null;
    /**
     * Starting image from the "value" extra; stays null when the caller supplies none, and the
     * paint view then starts empty.
     */
    private byte[] imageBytes = null;
    private ByteArrayOutputStream strokeStream;
    /**
     * detailType and tag are returned unchanged with the result so the caller can match the
     * drawing to its field; tag defaults to 0 when the extra is absent.
     */
    private String detailType;
    private int tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only larger screens are locked to landscape; small screens keep whatever orientation the
        // system chooses.
        if (!MainActivity.isSmallScreen) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.ink_input_activity);
        strokeStream = new ByteArrayOutputStream();
        paintView = findViewById(R.id.paintViewInkInput);
        detailType = getIntent().getStringExtra("detailType");
        tag = getIntent().getIntExtra("tag", 0);
        if (getIntent().getByteArrayExtra("value") != null) {
            imageBytes = getIntent().getByteArrayExtra("value");
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, strokeStream);
            paintView.setBitmap(bitmap);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemSave:
                try {
                    Intent intent = new Intent();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // With no view or no bitmap, nothing is written to out, so the else branch
                    // returns an empty signature array with the same tag and detailType.
                    if (paintView != null && paintView.getBitmap() != null) {
                        // JPEG has no alpha channel, so any transparency from a PNG input is
                        // flattened on save.
                        paintView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, out);
                        intent.putExtra("tag", tag);
                        intent.putExtra("detailType", detailType);
                        intent.putExtra("signature", out.toByteArray());
                    } else {
                        intent.putExtra("tag", tag);
                        intent.putExtra("detailType", detailType);
                        intent.putExtra("signature", out.toByteArray());
                    }
                    setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                // Runs even after a caught exception; setResult was not reached then, so the
                // caller gets the activity's default canceled result.
                finish();
                return true;

            case R.id.itemClear:
                paintView.clear();
                return true;

            case R.id.itemCancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ink_input_menu, menu);
        return true;
    }
}

/*
 * Part of the TedImagePicker replacement (TedImagePicker is not served): an invisible activity
 * that opens the system's image picker and hands the chosen Uris to the waiting listener.
 */
package gun0912.tedimagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class PickerProxyActivity extends Activity {
    public static final String EXTRA_MULTIPLE = "gun0912.tedimagepicker.MULTIPLE";
    public static final String EXTRA_MAX_COUNT = "gun0912.tedimagepicker.MAX_COUNT";
    public static final String EXTRA_MAX_COUNT_MESSAGE = "gun0912.tedimagepicker.MAX_COUNT_MESSAGE";
    private static final int REQUEST_PICK = 1;

    /** The listener of the pick under way; there is one at a time. */
    public static OnMultiSelectedListener pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTIPLE, false));
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnMultiSelectedListener listener = pending;
        pending = null;
        finish();
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, Integer.MAX_VALUE);
        if (uris.size() > max) {
            String message = getIntent().getStringExtra(EXTRA_MAX_COUNT_MESSAGE);
            if (message != null) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
            // Keeps the first max Uris and drops the rest, unlike TedImagePicker's own screen,
            // which stops the user from picking more than max.
            uris = new ArrayList<>(uris.subList(0, max));
        }
        if (listener != null && !uris.isEmpty()) {
            listener.onSelected(uris);
        }
    }
}

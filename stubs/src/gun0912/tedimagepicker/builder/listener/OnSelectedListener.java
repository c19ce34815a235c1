/*
 * Replacement for TedImagePicker's single-pick listener (TedImagePicker is not served).
 */
package gun0912.tedimagepicker.builder.listener;

import android.net.Uri;

public interface OnSelectedListener {
    void onSelected(Uri uri);
}

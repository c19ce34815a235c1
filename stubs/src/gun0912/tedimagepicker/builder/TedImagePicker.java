/*
 * Replacement for TedImagePicker (not served): a builder that hands on to the system's image
 * picker through PickerProxyActivity and gives the chosen Uris to the listener. Nothing is
 * given when the user cancels.
 */
package gun0912.tedimagepicker.builder;

import android.content.Context;
import android.content.Intent;

import gun0912.tedimagepicker.PickerProxyActivity;
import gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

public class TedImagePicker {
    private TedImagePicker() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private int maxCount = Integer.MAX_VALUE;
        private String maxCountMessage;

        Builder(Context context) {
            this.context = context;
        }

        /** At most {@code maxCount} images are given; a larger pick shows {@code message}. */
        public Builder max(int maxCount, String message) {
            this.maxCount = maxCount;
            this.maxCountMessage = message;
            return this;
        }

        public void start(OnSelectedListener listener) {
            PickerProxyActivity.pending = uris -> listener.onSelected(uris.get(0));
            context.startActivity(intent(false));
        }

        public void startMultiImage(OnMultiSelectedListener listener) {
            PickerProxyActivity.pending = listener::onSelected;
            context.startActivity(intent(true));
        }

        private Intent intent(boolean multiple) {
            Intent intent = new Intent(context, PickerProxyActivity.class)
                    .putExtra(PickerProxyActivity.EXTRA_MULTIPLE, multiple)
                    .putExtra(PickerProxyActivity.EXTRA_MAX_COUNT, maxCount)
                    .putExtra(PickerProxyActivity.EXTRA_MAX_COUNT_MESSAGE, maxCountMessage);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }
    }
}

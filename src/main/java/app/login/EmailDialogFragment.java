/*
 * Shows an alert with a single e-mail field. The positive button saves the trimmed text and then
 * calls the host's onConfirmSubmit, while cancel only dismisses. The host is captured as the
 * listener when the fragment attaches.
 */
package app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelnerel.accident.R;

/**
 * Asks an employee, before the assessment is submitted, for an e-mail address to get a copy of
 * the report (left empty: no copy). The address is kept in the "SendEmail" preference, which the
 * submitted XML carries; the host activity then submits.
 */
public class EmailDialogFragment extends DialogFragment {

    public interface EmailDialogListener {
        void onConfirmSubmit();
    }

    private EmailDialogListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement EmailDialogListener, or this cast throws
        // ClassCastException on attach.
        listener = (EmailDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emailField = new EditText(requireContext());
        // The e-mail input variation only chooses a suitable keyboard. Nothing checks that the
        // text is a valid address.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint(R.string.email_copy_hint);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.email_copy_title)
                .setView(emailField)
                .setPositiveButton(R.string.email_copy_submit, (dialog, which) -> {
                    // apply() writes to disk later but updates the in-memory preferences at once,
                    // so the submit triggered next already sees the address. An empty field stores
                    // an empty string.
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                            .putString("SendEmail", emailField.getText().toString().trim()).apply();
                    listener.onConfirmSubmit();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

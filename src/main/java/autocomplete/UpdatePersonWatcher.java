/*
 * Runs a person search box on an UpdatePreAssessment screen. It works like the person watcher for
 * new assessments, but uses the screen's adapter field, UpdateChoiceArrayAdapter and operatorView.
 * Each text change replaces the shared adapter with the searchPersons results for the typed text.
 * A chosen "id,name" suggestion fills the operator name and id fields, copies the person's phone
 * number when the screen has a phone field, and stores the person id in the SupervisorDetails tag.
 * The context must be an UpdatePreAssessment.
 */
package autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import app.storage.AppDatabase;
import app.assessment.ui.LabelItem;
import ui.UpdateChoiceArrayAdapter;

import com.pelnerel.accident.R;
import com.pelnerel.accident.UpdatePreAssessment;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class UpdatePersonWatcher implements TextWatcher {

    private Context context;
    private CustomCompleteView view;


    public UpdatePersonWatcher(Context context, CustomCompleteView view) {
        super();

        this.context = context;
        this.view = view;

    }

    @Override
    public void afterTextChanged(Editable s) {

        String name = s.toString();

        // Text without a comma is typing in progress and is ignored. For example, "P12,Name" gives
        // pid "P12" and pName "Name".
        if (!name.equals(" ") && name.contains(",")) {

            String personData[] = name.split(",");
            // split drops trailing empty parts, so "P12," gives one part and fills nothing.
            if (personData.length >= 2) {

                String pid = personData[0];
                String pName = personData[1];

                UpdatePreAssessment preAssessment = (UpdatePreAssessment) context;
                preAssessment.operatorNameView.setText(pName);
                preAssessment.operatorView.setText(pid);


                // The person is found by the id part, so the id before the comma must match a
                // stored person number.
                Person person = AppDatabase.getInstance().getDao()
                        .findPersonByPno(pid);

                if (preAssessment.phoneField != null) {

                    // A null phone number clears the field, so no number from an earlier choice is
                    // left behind.
                    if (person.getPhoneNo() != null) {
                        preAssessment.phoneField.setText(person.getPhoneNo());
                    } else {
                        preAssessment.phoneField.setText("");
                    }

                }

                // Changing the tag object in place and setting it back keeps the chosen id with
                // the view.
                SupervisorDetails supervisorDetails = (SupervisorDetails) view
                        .getTag();
                supervisorDetails.setPid(person.getPerson_id());

                // Clearing the error marks the field as valid once a suggestion has been taken.
                view.setError(null);
                view.setTag(supervisorDetails);

            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        try {
            UpdatePreAssessment preAssessment = (UpdatePreAssessment) context;
            // The old adapter is notified before a new one replaces it, and a null adapter here
            // lands in the catch.
            preAssessment.adapter.notifyDataSetChanged();

            LabelItem[] suggestions = AppDatabase.getInstance().getDao()
                    .searchPersons(s.toString());

            preAssessment.adapter= new UpdateChoiceArrayAdapter(
                    preAssessment, R.layout.textview, suggestions);
            view.setAdapter(preAssessment.adapter);

        } catch (Exception e) {
            // Any failure is reported and swallowed, and the view keeps its previous adapter.
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

}

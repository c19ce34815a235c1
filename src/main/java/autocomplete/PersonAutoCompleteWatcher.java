/*
 * Runs a person search box on a PreAssessment screen. Each text change runs searchPersons on the
 * typed text and puts a new ChoiceArrayAdapter both in the screen's shared suggestionAdapter field
 * and on the view. When the text takes the "id,name" form of a chosen suggestion, it fills the
 * operator id and name fields, looks the person up by id, copies the phone number and stores the
 * person id in the SupervisorDetails held as the view's tag.
 */
package autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import app.storage.AppDatabase;
import app.assessment.ui.ChoiceArrayAdapter;
import app.assessment.ui.LabelItem;

import com.pelnerel.accident.PreAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class PersonAutoCompleteWatcher implements TextWatcher {

	private CustomCompleteView view;
	private Context context;

	public PersonAutoCompleteWatcher(Context context,
			CustomCompleteView view) {
		super();

		this.context = context;
		this.view = view;

	}

	@Override
	public void afterTextChanged(Editable s) {

		String name = s.toString();

		// Typed text with no comma is ignored. The space test only excludes text that is exactly
		// one space. For example, "P12,Name" gives pid "P12" and pName "Name".
		if (!name.equals(" ") && name.contains(",")) {

			String personData[] = name.split(",");
			// split drops trailing empty parts, so "P12," gives one part and is skipped, while
			// ",Name" passes with an empty pid.
			if (personData.length >= 2) {

				String pid = personData[0];
				String pName = personData[1];

				PreAssessment preassesment = (PreAssessment) context;
				preassesment.operatorNameView.setText(pName);
				preassesment.operatorIdView.setText(pid);

				Person person = AppDatabase.getInstance().getDao()
						.findPersonByPno(pid);

				// The phone field is filled only when this screen has one, and it is cleared when
				// the person has no number.
				if (preassesment.phoneField != null) {

					if (person.getPhoneNo() != null) {
						preassesment.phoneField.setText(person.getPhoneNo());
					} else {
						preassesment.phoneField.setText("");
					}

				}

				// The tag object is changed in place and set back, so later readers of the tag see
				// the chosen id.
				SupervisorDetails supervisorDetails = (SupervisorDetails) view
						.getTag();
				supervisorDetails.setPid(person.getPerson_id());
				view.setError(null);
				view.setTag(supervisorDetails);

			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		try {

			Log.e("AutoCompleteText", ":" +s);
			
			PreAssessment preassesment = (PreAssessment) context;
			// The old adapter is notified before it is replaced, and a null field here is caught
			// below.
			preassesment.suggestionAdapter.notifyDataSetChanged();

			LabelItem[] suggestions = AppDatabase.getInstance().getDao()
					.searchPersons(s.toString());

			preassesment.suggestionAdapter = new ChoiceArrayAdapter(
                preassesment, R.layout.textview, suggestions);
			view.setAdapter(preassesment.suggestionAdapter);

		} catch (Exception e) {
			// Any failure, including a failed cast or search, is reported and swallowed, and the
			// previous adapter stays on the view.
			FirebasePostException.POSTEXCEPTION(e);
		}
	}

}

/*
 * Runs a vehicle search box on a PreAssessment screen. Each text change opens the drop-down, runs
 * searchVehicles on the typed text and puts a new ChoiceArrayAdapter in the screen's shared
 * suggestionAdapter field and on the view. A chosen "name,type" suggestion is cut back to the
 * vehicle name, and the vehicle's unique id goes into the SupervisorDetails tag. The cursor is
 * then moved to the end of the text. The context must be a PreAssessment.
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
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class VehicleAutoCompleteWatcher implements TextWatcher {

	private CustomCompleteView view;

	private Context context;

	public VehicleAutoCompleteWatcher(Context context,
			CustomCompleteView view) {
		super();

		this.context = context;
		this.view = view;

	}

	@Override
	public void afterTextChanged(Editable s) {

		String name = s.toString();

		// Only text containing a comma is treated as a chosen suggestion. For example,
		// "Bus 1001,Bus" gives the vehicle name "Bus 1001" and its type "Bus".
		if (!name.equals(" ") && name.contains(",")) {

			String vehicleData[] = name.split(",");

			// split drops trailing empty parts, so "Bus 1001," gives one part and is skipped.
			if (vehicleData.length >= 2) {

				String vName = vehicleData[0];

				// setText re-enters this watcher. The name alone has no comma, so the nested call
				// only searches again and moves the cursor.
				view.setText(vName);

				VehicleDataModel vehicleDataModel = AppDatabase.getInstance()
						.getDao()
						.findVehicleByName(vName);

				SupervisorDetails supervisorDetails = (SupervisorDetails) view
						.getTag();
				// The lookup is by name, so the part before the comma must match a stored vehicle
				// name.
				supervisorDetails.setPid(vehicleDataModel.getVehicleUNIQUEID());
				view.setTag(supervisorDetails);

			}
		}

		// This runs on every change. Using view.length() rather than s.length() takes the length
		// after any setText above.
		view.setSelection(view.length());

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// The drop-down is shown before the adapter is replaced, so at first it lists the
			// previous results.
			view.showDropDown();
			Log.e("AutoCompleteText", ":" +s);
			PreAssessment preassesment = (PreAssessment) context;
			preassesment.suggestionAdapter.notifyDataSetChanged();

			LabelItem[] suggestions = AppDatabase.getInstance()
					.getDao()
					.searchVehicles(s.toString());

			Log.e("myObjs", "" + suggestions.length);

			preassesment.suggestionAdapter = new ChoiceArrayAdapter(
                preassesment, R.layout.textview, suggestions);
			view.setAdapter(preassesment.suggestionAdapter);

		} catch (Exception e) {
			// Failures are reported and swallowed, so the view keeps its previous adapter.
			FirebasePostException.POSTEXCEPTION(e);
		}

	}

}

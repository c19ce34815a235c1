/*
 * Runs a route search box on a PreAssessment screen. Each text change runs searchRoutes on the
 * typed text and puts a new ChoiceArrayAdapter in the screen's shared suggestionAdapter field and
 * on the view. When the text holds a comma, the route is looked up by the name before it, and its
 * id is stored in the SupervisorDetails tag through setPid. The cursor is then moved to the end of
 * the text. The context must be a PreAssessment.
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
import com.pelnerel.accident.softobiz.model.Route;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class RouteAutoCompleteWatcher implements TextWatcher {

	private CustomCompleteView view;
	private Context context;

	public RouteAutoCompleteWatcher(Context context,
			CustomCompleteView view) {
		super();
		this.context = context;
		this.view = view;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String name = s.toString();

		// Text that is exactly one space, or that has no comma, is treated as still being typed.
		if (!name.equals(" ") && name.contains(",")) {
			// Only the part before the first comma is used, so "R3,North" gives "R3". Unlike the
			// person and vehicle watchers, a single part such as "R3," is also accepted, and a
			// comma alone gives an empty part.
			String routeData[] = name.split(",", -1);
			String routeName = routeData[0];
			// The route is looked up by name, not by an id, so the part before the comma must
			// match a stored route name.
			Route route = AppDatabase.getInstance().getDao().findRouteByName(routeName);
			SupervisorDetails supervisorDetails = (SupervisorDetails) view
					.getTag();
			supervisorDetails.setPid(route.getRoute_Id());
			view.setError(null);
			view.setTag(supervisorDetails);
		}
		// This runs on every change, not only after a selection, so the cursor stays at the end of
		// the text.
		view.setSelection(s.length());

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
			// The old shared adapter is notified before a new adapter for the current text
			// replaces it.
			preassesment.suggestionAdapter.notifyDataSetChanged();
			LabelItem[] suggestions = AppDatabase.getInstance().getDao()
					.searchRoutes(s.toString());
			preassesment.suggestionAdapter = new ChoiceArrayAdapter(
                preassesment, R.layout.textview, suggestions);
			view.setAdapter(preassesment.suggestionAdapter);

		} catch (Exception e) {
			// Failures are reported and swallowed, so typing goes on with the previous adapter
			// still set.
			FirebasePostException.POSTEXCEPTION(e);
		}
	}

}

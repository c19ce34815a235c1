/*
 * Runs a route search box on an UpdatePreAssessment screen. Each text change replaces the screen's
 * shared adapter field with an UpdateChoiceArrayAdapter over the searchRoutes results for the
 * typed text, and sets it on the view. Once the text holds a comma, the route is found by the name
 * before the comma, and its id is written to the SupervisorDetails tag. Unlike the route watcher
 * for new assessments, it does not move the cursor. The context must be an UpdatePreAssessment.
 */
package autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import app.storage.AppDatabase;
import app.assessment.ui.LabelItem;
import ui.UpdateChoiceArrayAdapter;

import com.pelnerel.accident.R;
import com.pelnerel.accident.UpdatePreAssessment;
import com.pelnerel.accident.softobiz.model.Route;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class UpdateRouteWatcher implements TextWatcher {

    CustomCompleteView view;
    Context context;

    public UpdateRouteWatcher(Context context, CustomCompleteView view) {
        super();
        this.context = context;
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = s.toString();

        // Text that is only a space, or that has no comma, is still being typed and changes
        // nothing.
        if (!name.equals(" ") && name.contains(",")) {
            // Only the part before the first comma is used, so "R3,North" gives "R3". A single
            // part such as "R3," is accepted too, and a comma alone gives an empty part.
            String routeData[] = name.split(",", -1);
            String routeName = routeData[0];
            // The lookup is by route name, so the part before the comma must match a stored route
            // name.
            Route route = AppDatabase.getInstance().getDao().findRouteByName(routeName);
            SupervisorDetails supervisorDetails = (SupervisorDetails) view
                    .getTag();
            // The route id is stored through setPid and kept in the same tag object set back on
            // the view.
            supervisorDetails.setPid(route.getRoute_Id());
            // Clearing the error marks the field as valid once a route has been chosen.
            view.setError(null);
            view.setTag(supervisorDetails);
        }


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {

            Log.e("AutoCompleteText", ":" +s);
           UpdatePreAssessment preassesment = (UpdatePreAssessment) context;
            // The previous shared adapter is notified before it is replaced below.
            preassesment.adapter.notifyDataSetChanged();
            LabelItem[] suggestions = AppDatabase.getInstance().getDao()
                    .searchRoutes(s.toString());
            preassesment.adapter= new UpdateChoiceArrayAdapter(
                    preassesment, R.layout.textview, suggestions);
            view.setAdapter(preassesment.adapter);

        } catch (Exception e) {
            // Failures are reported and swallowed, so the previous adapter stays on the view.
            FirebasePostException.POSTEXCEPTION(e);
        }
    }
}

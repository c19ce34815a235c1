/*
 * Runs a vehicle search box on an UpdatePreAssessment screen. Each text change replaces the
 * screen's shared adapter field with an UpdateChoiceArrayAdapter over the searchVehicles results
 * for the typed text. A chosen "name,type" suggestion is cut back to the name, the vehicle is
 * looked up by that name, and its unique id is stored in the SupervisorDetails tag. The context
 * must be an UpdatePreAssessment.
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
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import view.generator.CustomCompleteView;

public class UpdateVehicleWatcher implements TextWatcher {


    CustomCompleteView view;
    Context context;


    public UpdateVehicleWatcher(Context context, CustomCompleteView view) {
        super();
        this.context = context;
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = s.toString();
        Log.e("after text changed","triggered");
        Log.e("triigerd", s.toString());

        if (!name.equals(" ") && name.contains(",")) {
            // For example, "Bus 1001,Bus" gives the vehicle name "Bus 1001" and its type "Bus".
            // Parts after the second comma are ignored.
            String vehicleData[] = name.split(",");
            // split drops trailing empty parts, so "Bus 1001," gives one part and is skipped.
            if (vehicleData.length >= 2) {
                String vName = vehicleData[0];

                // setText fires this watcher again. The new text "Bus 1001" has no comma, so the
                // second pass only runs a new search.
                view.setText(vName);

                VehicleDataModel vehicleDataModel = AppDatabase.getInstance().getDao()
                        .findVehicleByName(vName);

                SupervisorDetails supervisorDetails = (SupervisorDetails) view
                        .getTag();
                // The vehicle's unique id, not its name, is stored as the pid. The tag object is
                // changed in place, and the error state is not cleared here.
                supervisorDetails.setPid(vehicleDataModel.getVehicleUNIQUEID());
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

            Log.e("AutoCompleteText", ":" +s);
            UpdatePreAssessment preassesment = (UpdatePreAssessment) context;
            // The previous adapter is notified before it is replaced, and a null adapter here
            // lands in the catch.
            preassesment.adapter.notifyDataSetChanged();

            LabelItem[] suggestions = AppDatabase.getInstance().getDao()
                    .searchVehicles(s.toString());
            // The count of matches is logged at error level for each change.
            Log.e("myObjs", "" + suggestions.length);
            preassesment.adapter= new UpdateChoiceArrayAdapter(
                    preassesment, R.layout.textview, suggestions);
            view.setAdapter(preassesment.adapter);

        } catch (Exception e) {
            // Failures are reported and swallowed, and the previous adapter stays on the view.
            FirebasePostException.POSTEXCEPTION(e);
        }


    }
}

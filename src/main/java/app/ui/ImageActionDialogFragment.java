/*
 * Offers two actions for one photo in a form: replace it or delete it. The constructor receives
 * the photo's ImageView, the layout holding it, an inflater and the Option that keeps its images,
 * and onCreateView wires one button to each action. Update hands all of these to the activity's
 * photo chooser, and delete removes the view and the option's image entry. A fragment recreated
 * through the empty constructor has no option and dismisses itself in onCreate.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.Option;

@SuppressLint("ValidFragment")
public class ImageActionDialogFragment extends DialogFragment {

    ImageView imageView;
    LinearLayout updateButton, deleteButton,container;
    Context context;
    Option option;
    LayoutInflater inflater;

    @SuppressLint("ValidFragment")
    public ImageActionDialogFragment(Context context, ImageView imageView,LinearLayout container,LayoutInflater inflater,Option option){

        this.context = context;
        this.imageView = imageView;
        this.container = container;
        this.option = option;
        this.inflater = inflater;
    }

    public ImageActionDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (option == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature has to be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.image_action_dialog,container);
        updateButton = view.findViewById(R.id.update);
        deleteButton = view.findViewById(R.id.delete);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((AssessmentActivity)context).showPhotoChoiceDialog((AppCompatActivity) context,imageView,ImageActionDialogFragment.this.container,ImageActionDialogFragment.this.inflater,option,imageView.getId());
                getDialog().dismiss();

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The photo's own layout is used here, not the container passed to onCreateView.
                ImageActionDialogFragment.this.container.removeView(imageView);
                // The entry is found by the ImageView's id, the same id that update passes on as
                // its key.
                option.getImages_with_key().remove(Integer.valueOf(imageView.getId()));
                getDialog().dismiss();
            }
        });
        return view;
    }
}

/*
 * Lets the user pick email recipients (groups and managers), type or dictate a message body, and
 * return the choices to the caller. onCreate binds the layout, sets the grid column count and
 * locks the orientation. onStart loads the recipient items from AppDatabase in a background task,
 * only on the first start. EmailRecipientAdapter tracks checked items in two lists, split by item
 * type, and updates the activity's selectedCount label. Send returns the body and both lists with
 * RESULT_OK and finishes the activity.
 */
package com.pelnerel.accident.recommendationemail;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.MessageLayoutBinding;
import app.storage.AppDatabase;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.EmbedRecommendItem;
import com.pelnerel.accident.softobiz.utilities.FastScroller;

import java.util.ArrayList;
import java.util.Locale;

public class RecommendationEmailActivity extends AppCompatActivity {

    /**
     * Running number of checked recipients, shown in mailUserCount. Only onItemCheckedChanged
     * changes it.
     */
    int selectedCount = 0;
    private MessageLayoutBinding binding;
    private EmailRecipientAdapter adapter;

    /**
     * Request code 753 is the one onActivityResult checks for. If no speech recognizer is
     * installed, the user only sees a toast.
     */
    private void onVoiceInputClick(View view) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Need to speak");
        try {
            startActivityForResult(intent, 753);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Sorry your device not supported", Toast.LENGTH_SHORT).show();
        }
    }

    private void onSendClick(View view) {
        // While recipients are still loading, adapter is null and tapping Send does nothing.
        if (adapter != null) {
            // At least one group or manager must be checked. Otherwise the activity stays open and
            // shows a toast.
            if (adapter.getSelectedGroups().size() == 0 && adapter.getSelectedManagers().size() == 0) {
                Toast.makeText(RecommendationEmailActivity.this, "Please select atleast one group or manager.", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("KEY_EMAIL_BODY_MESSAGE", binding.messageEditText.getText().toString());
                // Passes the adapter's own lists as Parcelable extras, so EmbedRecommendItem must
                // be Parcelable.
                intent.putParcelableArrayListExtra("KEY_GROUP_USER_LIST_TO_MAIL", adapter.getSelectedGroups());
                intent.putParcelableArrayListExtra("KEY_MANAGER_LIST_TO_MAIL", adapter.getSelectedManagers());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from this activity's speech request with RESULT_OK and non-null data are
        // used. Anything else is ignored.
        if (requestCode == 753 && resultCode == RESULT_OK && data != null) {
            ArrayList results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String message = binding.messageEditText.getText().toString();
            // Only the first recognition result is used, and it is appended after a space. For
            // example, "Check tyres" plus "today" gives "Check tyres today", while an empty field
            // becomes " today".
            message = message + " " + results.get(0);
            binding.messageEditText.setText(message);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count depends on the current orientation, so the grid is rebuilt whenever the
        // configuration changes.
        updateGridLayout();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_mail);

        binding.micButton.setOnClickListener(view -> onVoiceInputClick(view));
        binding.submitButton.setOnClickListener(view -> onSendClick(view));
        binding.mailUserCount.setText("" + selectedCount);
        updateGridLayout();

        // Larger screens are held in landscape and small screens in portrait, based on the static
        // flag in MainActivity.
        if (!MainActivity.isSmallScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on the first start only, so a return from voice input keeps the selection.
        if (adapter == null) new LoadRecipientsTask().execute();
    }

    public void updateGridLayout() {
        // Keeps only the screen-size bits of screenLayout so they can be compared with the
        // SCREENLAYOUT_SIZE constants.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int orientation = getResources().getConfiguration().orientation;
        // Two columns by default. Only large or xlarge screens in landscape get three; a large
        // screen in portrait keeps two.
        int columnCount = 2;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columnCount = 3;
            }
        }
        // A new GridLayoutManager is created on every call, because the column count may have
        // changed.
        GridLayoutManager layoutManager = new GridLayoutManager(RecommendationEmailActivity.this, columnCount, RecyclerView.VERTICAL, false);
        binding.recyclerView.setLayoutManager(layoutManager);
    }

    class LoadRecipientsTask extends AsyncTask<Void, Void, ArrayList<EmbedRecommendItem>> {

        @Override
        protected ArrayList<EmbedRecommendItem> doInBackground(Void... voids) {
            // Runs off the main thread. The cast requires the DAO to return an ArrayList.
            return (ArrayList<EmbedRecommendItem>) AppDatabase.getInstance().getDao().getEmbedRecommendItems();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<EmbedRecommendItem> list) {
            super.onPostExecute(list);
            // The adapter and its selection lists are created only here, once loading has
            // finished.
            adapter = new EmailRecipientAdapter(list);
            binding.recyclerView.setAdapter(adapter);
        }
    }

    class EmailRecipientAdapter extends RecyclerView.Adapter<EmailRecipientAdapter.RecipientViewHolder> implements FastScroller.SectionIndexer {

        ArrayList<EmbedRecommendItem> items;
        /**
         * Checked items of type "Group". Every other item type goes into selectedManagers.
         */
        ArrayList<EmbedRecommendItem> selectedGroups;
        ArrayList<EmbedRecommendItem> selectedManagers;

        EmailRecipientAdapter(ArrayList<EmbedRecommendItem> items) {
            this.items = items;
            this.selectedGroups = new ArrayList<>();
            this.selectedManagers = new ArrayList<>();
        }

        private void onItemCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // The tag set in onBindViewHolder tells the listener which item the checkbox belongs
            // to.
            EmbedRecommendItem item = (EmbedRecommendItem) checkBox.getTag();
            item.setChecked(isChecked);

            if (item.getType().equals("Group")) {
                // An item is removed only if it is already in the list and is being unchecked.
                // Every other change adds it. Checking an item adds it and raises the count by 1;
                // unchecking it removes it and lowers the count by 1.
                if (selectedGroups.contains(item) && !isChecked) {
                    selectedGroups.remove(item);
                    selectedCount--;
                } else {
                    selectedGroups.add(item);
                    selectedCount++;
                }
            } else {
                if (selectedManagers.contains(item) && !isChecked) {
                    selectedManagers.remove(item);
                    selectedCount--;
                } else {
                    selectedManagers.add(item);
                    selectedCount++;
                }
            }

            binding.mailUserCount.setText("" + selectedCount);
        }

        @Override
        public void onBindViewHolder(@NonNull RecipientViewHolder holder, int position) {
            EmbedRecommendItem item = items.get(position);

            holder.checkBox.setText(item.getName());
            // The tag must be set before the listener is attached so onItemCheckedChanged can find
            // the item.
            holder.checkBox.setTag(item);
            // Detach the recycled listener so restoring the state does not count as a selection change
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isChecked());
            holder.checkBox.setOnCheckedChangeListener((checkBox, isChecked) -> onItemCheckedChanged(checkBox, isChecked));
        }

        @NonNull
        @Override
        public RecipientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_email, parent, false);
            return (new RecipientViewHolder(view));
        }

        public ArrayList<EmbedRecommendItem> getSelectedGroups() {
            return selectedGroups;
        }

        public ArrayList<EmbedRecommendItem> getSelectedManagers() {
            return selectedManagers;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public CharSequence getSectionText(int position) {
            // FastScroller shows the first character of the item's name as its section label, so
            // every name must be non-empty.
            return String.valueOf(items.get(position).getName().charAt(0));
        }

        public class RecipientViewHolder extends RecyclerView.ViewHolder {

            CheckBox checkBox;

            public RecipientViewHolder(@NonNull View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.reportSendCheckBox);
                // Makes sure the checkbox in item_user_email is visible, whatever the layout
                // itself sets.
                checkBox.setVisibility(View.VISIBLE);
            }
        }
    }
}

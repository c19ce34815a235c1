/*
 * Builds the Android input views for one assessment question, reads the user's answers back out of
 * those views as Option objects, and stores them on the matching question of the activity's
 * current event session. renderQuestions draws the question screen with a footer, an optional
 * radio group and note dialogs. Those controls lead to onNextClicked, saveAnswers or jumpToAction,
 * which gather answers with collectViews and collectOptions, apply the type's mandatory rule and
 * move on through navigateNext or the activity. populateReport lists the stored answers of each
 * event session, and renderDialogContent redraws one of them for editing, saving through
 * collectReportOptions and isMissingMandatory. Every input view carries its Option as the view
 * tag, and the current question, input views and answer lists live in fields, so a render call
 * must come before any collect or navigation call.
 */
package app.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.LocationMapFragment;
import com.pelnerel.accident.softobiz.model.Address;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.DialogSelection;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.ui.DatePickerFragment;
import app.ui.SeatImageFragment;
import app.ui.TimePickerFragment;
import app.ui.ImageActionDialogFragment;

/**
 * Each render call rebinds the layout, question and answer-list fields, so one instance serves
 * whichever screen it rendered last. The listeners it attaches read several of those fields when
 * they fire rather than when they were made, so a later render on the same instance changes what
 * an earlier screen's listeners act on.
 */
public class AssessmentFormBuilder {
    /**
     * Holds the input views of the question on screen. collectViews walks it to read answers, so
     * any view added here with an Option tag is treated as an answer, while untagged views such as
     * the note text are passed over.
     */
    private LinearLayout leftLayout;
    /**
     * Report area. populateReport makes it visible and appends one block per event session of the
     * chosen group.
     */
    private LinearLayout rightLayout;
    /**
     * Question being answered. storeAnswers may swap it for the event session's own copy, and
     * every check that follows in the same call then reads and marks that copy.
     */
    private Question question;
    /**
     * Shared group for all single-choice options of one render. It is null when the question has
     * none, and that null is how both render methods decide whether to attach a listener and add
     * the group to the layout.
     */
    private RadioGroup radioGroup;
    /**
     * Set by renderQuestions and used for the toasts of the navigation methods, so those methods
     * need a render call first.
     */
    private Context context;
    /**
     * Starts true and is only ever set to false, by the seat and map cases of renderDialogContent.
     * While it is false, neither render method adds its footer or save button on this instance.
     */
    private boolean footerVisible = true;
    /**
     * Read by jumpToAction, which collects and navigates only while this is true. The
     * input-building cases of renderQuestions set it, and the radio listener clears it when the
     * question on screen is the last one.
     */
    private boolean hasInputs = true;
    /**
     * option is the loop variable of renderQuestions. Listeners copy it to a local when they are
     * made, since the field holds the option the loop assigned last by the time they fire.
     * contactOption and imageOption each merge many views into one answer. Each collect pass
     * starts them afresh, so no answer of an earlier pass joins a later one.
     */
    private Option option, contactOption = null, imageOption = null;
    /**
     * Answer list of the question screen, created by renderQuestions and emptied and refilled by
     * every collectOptions pass on that screen.
     */
    private ArrayList<Option> collectedOptions;
    /**
     * Answer list of the report edit dialog, created by renderDialogContent and emptied and
     * refilled by every collectReportOptions pass.
     */
    private ArrayList<Option> reportOptions;
    /**
     * True only while the view in hand is one of the contact or address fields. It is cleared
     * after every view, and while it is set no standalone option is added for that view, so such
     * fields reach the answers only through the merged contact option.
     */
    private boolean addressEdited = false;
    /**
     * The text, address-line and name inputs most recently built. The mandatory checks in
     * onNextClicked and jumpToAction read them, so they must belong to the question on screen when
     * those checks run.
     */
    private EditText textInput = null,addressLine1 = null, nameInput = null;
    /**
     * The host activity, holding the question counters, step count and sessions that navigation
     * reads and updates.
     */
    private AssessmentActivity activity;
    /**
     * True when an input option of the question carries action id 1000. The footer's next button
     * then shows the save-and-exit icon instead of the arrow or tick.
     */
    private boolean hasActionFlag = false;
    /**
     * Result of the last mandatory check run by the report dialog's save button; true means that
     * save was refused and nothing was stored.
     */
    private boolean saveBlocked;
    /**
     * The two date fields of a multi-text question, read by computeDayCount. Their click listeners
     * refer to these fields, so a later render that builds new date fields redirects the pickers
     * of earlier ones to the new views.
     */
    private TextView firstDateView,lastDateView;
    /**
     * Receives the computed day count. It is also an ordinary EditText answer, so collectOptions
     * stores whatever number it shows.
     */
    private EditText dayCountView;
    /**
     * Date format of the multi-text date fields and of computeDayCount. Locale.US keeps the month
     * abbreviations in English whatever the device language, so text written with it always parses
     * back with it.
     */
    private final static SimpleDateFormat monthDateFormat =
            new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    /**
     * Format for plain date questions only. parseDateToCalendar reads text with a dash in this
     * day-month-year pattern, so the picker reopens on the saved day.
     */
    private final static SimpleDateFormat dashDateFormat =
            new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    /**
     * The Address of the current collect pass, renewed at the start of each. A field is written
     * only when its view is non-empty.
     */
    private Address address = new Address();

    // Fills the day count field with the number of days between the two date fields.
    private void computeDayCount(Context context) {
        // Both texts parse to local midnight. Half a day is added to the millisecond difference
        // before TimeUnit.convert truncates it, so the count is rounded to whole days. Example: a
        // last date four days after the first gives 345,600,000 ms, which converts to 4. If a
        // daylight-saving change falls in between, one of those days has 23 or 25 hours, and the
        // count is still 4. A same-day pair gives 0 and counts as invalid, as does a last date
        // before the first. If either field is still empty, for example right after only the
        // first date is picked, parse throws and the count keeps its previous text.
        try {
            // Reading the field texts rather than keeping the picked dates lets a value restored
            // from a saved answer take part in the count too.
            Date firstDate = monthDateFormat.parse(firstDateView.getText().toString());
            Date lastDate = monthDateFormat.parse(lastDateView.getText().toString());
            long duration = lastDate.getTime() - firstDate.getTime() + TimeUnit.HOURS.toMillis(12);
            TimeUnit timeUnitDays = TimeUnit.DAYS;
            TimeUnit timeUnitMills = TimeUnit.MILLISECONDS;
            if (timeUnitDays.convert(duration, timeUnitMills) > 0) {
                dayCountView.setText(
                        String.valueOf(timeUnitDays.convert(duration, timeUnitMills)));
                // Clears an error left by an earlier invalid pick once the range becomes valid
                // again.
                lastDateView.setError(null);
            } else {
                // The count is emptied so that no stale number from an earlier valid range is
                // collected as the answer for an invalid one.
                dayCountView.setText("");
                lastDateView.setError("Invalid date");
                Toast.makeText(context, "Invalid date", Toast.LENGTH_LONG).show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every stored question of the session for an option with the same id as mOption and
     * returns the last one found, or null when the session is null or nothing matches. The render
     * methods use a non-null result to refill text, Address parts, ticks, checked buttons or
     * pictures from the saved answer.
     */
    private Option findSelectedOption(Option mOption, EventSession mEventSession) {
        Option subOption = null;
        if (mEventSession != null) {
            // The session's question list is read and cast again on every pass, so it must be an
            // ArrayList; any question with a null option list is skipped.
            for (int k = 0; k < mEventSession.getFormQuestions().size(); k++) {
                ArrayList<Question> questionCollection =
                        (ArrayList<Question>) mEventSession.getFormQuestions();
                if (questionCollection.get(k).getMformOption() != null) {
                    for (int l = 0; l < questionCollection.get(k).getMformOption().size(); l++) {
                        ArrayList<Option> optionCollection =
                                (ArrayList<Option>)
                                        questionCollection.get(k).getMformOption();
                        // There is no break, so when several stored options share the id, the one
                        // found last replaces earlier ones.
                        if (optionCollection.get(l).getId() == mOption.getId()) {
                            subOption = optionCollection.get(l);
                        }
                    }
                }
            }
        }
        return subOption;
    }

    /**
     * Works like findSelectedOption but keeps every match in session order and returns an empty
     * list rather than null. Multi-text answers need this: each field is stored as its own option
     * carrying the parent option's id, so one id maps to several answers, which restoreInputValue
     * then tells apart by field name.
     */
    private ArrayList<Option> findOptionsById(Option mOption, EventSession mEventSession) {
        ArrayList<Option> mSearchedOptions = new ArrayList<Option>();
        if (mEventSession != null) {
            for (int k = 0; k < mEventSession.getFormQuestions().size(); k++) {
                ArrayList<Question> questionCollection =
                        (ArrayList<Question>) mEventSession.getFormQuestions();
                if (questionCollection.get(k).getMformOption() != null) {
                    for (int l = 0; l < questionCollection.get(k).getMformOption().size(); l++) {
                        ArrayList<Option> optionCollection =
                                (ArrayList<Option>)
                                        questionCollection.get(k).getMformOption();
                        if (optionCollection.get(l).getId() == mOption.getId()) {
                            mSearchedOptions.add(optionCollection.get(l));
                        }
                    }
                }
            }
        }
        return mSearchedOptions;
    }

    /**
     * Returns the session's question with the same id as mQuestion, the last one if several match,
     * or null when the session is null or holds none. storeAnswers calls it only after
     * containsQuestion has found a match, so there the result is not null.
     */
    private Question findFormQuestion(Question mQuestion, EventSession mEventSession) {
        Question searchedQuestion = null;
        if (mEventSession != null) {
            ArrayList<Question> mQuestionCollection =
                    (ArrayList<Question>) mEventSession.getFormQuestions();
            for (int p = 0; p < mQuestionCollection.size(); p++) {
                if (mQuestion.getId() == mQuestionCollection.get(p).getId()) {
                    searchedQuestion = mQuestionCollection.get(p);
                }
            }
        }
        return searchedQuestion;
    }

    /**
     * Matches on the string question id, ignoring case. Returns -1 when nothing matches.
     */
    private int indexOfQuestion(ArrayList<Question> questions, Question question) {
        for (int i = 0; i < questions.size(); i++) {
            // Returns at the first match, so when question ids repeat the earlier position wins.
            if (questions.get(i).getQuestionId().equalsIgnoreCase(question.getQuestionId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the answers collected in the report edit dialog against the question's type and shows
     * a short toast when one is missing; the save button refuses to store anything while this
     * returns true. The mandatory flag is compared as text ignoring case. For the picture, address
     * and text types only the first option is inspected, since those types collect one merged or
     * typed answer.
     */
    private boolean isMissingMandatory(Context context, Question question, ArrayList<Option> options) {
        switch (question.getType()) {
            // A picture answer counts only if the merged image option holds at least one image; an
            // empty answer list fails a mandatory question too.
            case "picture":
                if (!options.isEmpty()) {
                    if (options.get(0).getImages_with_key().isEmpty() && question.getMandatory().equalsIgnoreCase("true")) {
                        Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else {
                    if (question.getMandatory().equalsIgnoreCase("true")) {
                        Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                break;
            // These types collect one contact option whose serialized Address must be present. An
            // empty answer list counts as missing here whatever the mandatory flag says.
            case "address":
            case "complete_address":
            case "complete_contact":
                if (!options.isEmpty()) {
                    if (options.get(0).getAddress() == null && question.getMandatory().equalsIgnoreCase("true")) {
                        Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else {
                    Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            // trim makes a value of spaces only count as empty. As with the address types, an
            // empty answer list counts as missing whatever the mandatory flag says.
            case "text_area":
            case "text":
            case "date":
            case "time":
                if (!options.isEmpty()) {
                    if (options.get(0).getInputValue().trim().isEmpty() && question.getMandatory().equalsIgnoreCase("true")) {
                        Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                } else {
                    Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            // Each ticked box gives one option, so an empty list means nothing was ticked; this
            // case does not read the mandatory flag.
            case "multi_select":
                if (options.size() == 0) {
                    Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            // Every multi-text field yields an option even when blank, so the question counts as
            // answered once any single field has text. An empty list passes this case.
            case "multi_text":
                if (!options.isEmpty()) {
                    boolean isAttempted = false;
                    for (Option option : options) {
                        if (!option.getInputValue().isEmpty()) {
                            isAttempted = true;
                            break;
                        }
                    }
                    if (!isAttempted && question.getMandatory().equalsIgnoreCase("true")) {
                        Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                break;
        }
        // single_choice, seat, map and any type without a case are never reported missing here.
        return false;
    }

    /**
     * Returns a calendar set to the day in a monthDateFormat or dashDateFormat string, so the date
     * picker opens on it. Null, empty or unparsable text leaves the calendar at the current date.
     * Only year, month and day are set, so the current hour and minute remain.
     */
    private Calendar parseDateToCalendar(String fieldText) {
        Calendar calendar = Calendar.getInstance();
        if (fieldText != null && !fieldText.isEmpty()) {
            try {
                // A dash in the text selects dashDateFormat, which is what plain date questions
                // write; any other text is tried with the multi-text month format.
                Date date = (fieldText.contains("-") ? dashDateFormat : monthDateFormat).parse(fieldText);
                // Date counts years from 1900, so 1900 is added back; its zero-based month already
                // matches Calendar's month field, so it is passed unchanged.
                calendar.set(
                        date.getYear() + 1900,
                        date.getMonth(),
                        date.getDate());
            } catch (ParseException e) {
                // A parse failure is reported and the calendar stays at today.
                FirebasePostException.POSTEXCEPTION(e);
            }
        }
        return calendar;
    }

    /**
     * Flattens a view tree depth first. A leaf gives just itself; a group adds itself before each
     * child's subtree, so a group with three children appears three times and a group with no
     * children not at all. Each leaf appears exactly once, which the collectors rely on so no
     * answer is read twice, and the layouts used here are neither TextViews nor ImageViews, so
     * their repeated entries yield nothing.
     */
    private ArrayList<View> collectViews(View v) {
        ArrayList<View> mainViewArray = new ArrayList<View>();
        // Recursion ends at any view that is not a group.
        if (!(v instanceof ViewGroup)) {
            mainViewArray.add(v);
            return mainViewArray;
        }
        ArrayList<View> modifiedViewArray;
        ViewGroup viewGroup=(ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            modifiedViewArray = new ArrayList<View>();
            modifiedViewArray.add(v);
            modifiedViewArray.addAll(collectViews(child));
            mainViewArray.addAll(modifiedViewArray);
        }
        return mainViewArray;
    }

    // Builds the answer options from the input views; contact and address fields are merged
    // into one option and all images into another, both appended after the last view.
    private ArrayList<Option> collectOptions(ArrayList<View> mView) {
        // The list object is kept and emptied, so one list serves every pass of a screen. It must
        // already exist, which renderQuestions ensures; a call before any render fails when the
        // first answer is added.
        if (collectedOptions != null && collectedOptions.size() > 0) {
            collectedOptions.clear();
        }
        address = new Address();
        contactOption = null;
        imageOption = null;
        // mLength counts the views handled so far. It equals the list size only on the last view,
        // which is where the merged contact and image options are appended after all standalone
        // answers.
        for (int index = 0, mLength = 0; index < mView.size(); index++) {
            View div = mView.get(index);
            mLength++;
            // A local that shadows the option field; it holds at most one standalone answer, the
            // one built from the current view.
            Option option = null;
            // The branches are exclusive, and CheckBox, RadioButton and EditText must be tested
            // before TextView because each of them is also a TextView; moving the TextView test up
            // would swallow them.
            if (div instanceof CheckBox) {
                CheckBox cb = (CheckBox) div;
                // Unchecked boxes produce nothing, so their flag stays false on this pass's
                // Address.
                if (cb.isChecked()) {
                    // The tag is the Option the box was built from, and its question must be set,
                    // since the question type decides between a merged contact flag and a
                    // standalone answer.
                    Option incomingOption = (Option) cb.getTag();
                    if (incomingOption.getQuestion().getType().equals("complete_contact")) {
                        // Only the four contact flags are handled. Inside this branch the box is
                        // checked, so each call sets its flag to true; an unticked flag is left at
                        // the fresh Address's value.
                        switch (cb.getId()) {
                            case R.id.witness:
                                address.setWitness(cb.isChecked());
                                break;
                            case R.id.onVehicle:
                                address.setOnVehicle(cb.isChecked());
                                break;
                            case R.id.offVehicle:
                                address.setOffVehicle(cb.isChecked());
                                break;
                            case R.id.claim:
                                address.setClaim(cb.isChecked());
                                break;
                        }
                        // Created lazily, so a contact question with nothing typed and nothing
                        // ticked yields no contact option at all, and the answer list stays
                        // without one.
                        if (contactOption == null) {
                            contactOption = new Option();
                        }
                        // All views of one contact question carry the same tag option, so
                        // repeating these copies for every filled view always leaves the same ids
                        // and type.
                        contactOption.setOption_ID(incomingOption.getOption_ID());
                        contactOption.setId(incomingOption.getId());
                        contactOption.setActionsid(incomingOption.getActionsid());
                        contactOption.setOptions(incomingOption.getOptions());
                        contactOption.setType(incomingOption.getType());
                    } else {
                        // A ticked multi-select box becomes one answer whose input value is the
                        // box's label text; the note is copied so the stored answer still has it.
                        option = new Option();
                        option.setOption_ID(incomingOption.getOption_ID());
                        option.setId(incomingOption.getId());
                        option.setInputValue(cb.getText().toString());
                        option.setActionsid(incomingOption.getActionsid());
                        option.setOptions(incomingOption.getOptions());
                        option.setType(incomingOption.getType());
                        if (incomingOption.getNote() != null) {
                            option.setNote(incomingOption.getNote());
                        }
                    }
                }
            } else if (div instanceof RadioButton) {
                // Only the checked button yields an answer; a radio group allows one checked
                // button, so a single-choice question collects at most one option.
                RadioButton rb = (RadioButton) div;
                if (rb.isChecked()) {
                    Option incomingOption = (Option) rb.getTag();
                    option = new Option();
                    option.setOption_ID(incomingOption.getOption_ID());
                    option.setId(incomingOption.getId());
                    option.setActionsid(incomingOption.getActionsid());
                    option.setOptions(incomingOption.getOptions());
                    option.setType(incomingOption.getType());
                    option.setInputValue(rb.getText().toString());
                    if (incomingOption.getNote() != null) {
                        option.setNote(incomingOption.getNote());
                    }
                }
            } else if (div instanceof EditText) {
                // Contact and address fields are recognised by their layout ids and merged into
                // the Address; any other EditText becomes a standalone answer in the default case.
                int viewId = div.getId();
                switch (viewId) {
                    // An empty field is skipped entirely: it leaves its Address value empty and
                    // does not touch the contact option.
                    case R.id.firstname: {
                        // Set before the empty check, so a blank contact field is kept out of the
                        // standalone answers as well as a filled one.
                        addressEdited = true;
                        EditText firstName = (EditText) div;
                        Option incomingOption;
                        if (firstName.getText().toString().length() != 0) {
                            incomingOption = (Option) firstName.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!firstName.getText().toString().equals("")) {
                                    address.setFirstName(firstName.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    // R.id.name is the complete-address layout's name field and R.id.firstname the
                    // contact layout's; both feed the same Address, so a screen can fill either.
                    case R.id.name: {
                        addressEdited = true;
                        EditText name = (EditText) div;
                        Option incomingOption;
                        if (name.getText().toString().length() != 0) {
                            incomingOption = (Option) name.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!name.getText().toString().equals("")) {
                                    address.setName(name.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.lastname: {
                        addressEdited = true;
                        EditText lastName = (EditText) div;
                        Option incomingOption;
                        if (lastName.getText().toString().length() != 0) {
                            incomingOption = (Option) lastName.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!lastName.getText().toString().equals("")) {
                                    address.setLastName(lastName.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    // address1 is also the field the address mandatory checks read through
                    // addressLine1; an empty one leaves the Address line unset and, if nothing
                    // else is filled, no contact option is made.
                    case R.id.address1: {
                        addressEdited = true;
                        EditText address1 = (EditText) div;
                        Option incomingOption;
                        if (address1.getText().toString().length() != 0) {
                            incomingOption = (Option) address1.getTag();
                            if (!address1.getText().toString().equals("")) {
                                address.setAddress1(address1.getText().toString());
                            }
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setId(incomingOption.getId());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.address2: {
                        addressEdited = true;
                        Option incomingOption;
                        EditText address2 = (EditText) div;
                        if (address2.getText().toString().length() != 0) {
                            incomingOption = (Option) address2.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!address2.getText().toString().equals("")) {
                                    address.setAddress2(address2.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.zip: {
                        addressEdited = true;
                        Option incomingOption;
                        EditText zip = (EditText) div;
                        if (zip.getText().toString().length() != 0) {
                            incomingOption = (Option) zip.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!zip.getText().toString().equals("")) {
                                    address.setZip(zip.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.city: {
                        addressEdited = true;
                        EditText city = (EditText) div;
                        Option incomingOption;
                        if (city.getText().toString().length() != 0) {
                            incomingOption = (Option) city.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!city.getText().toString().equals("")) {
                                    address.setCity(city.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.state: {
                        addressEdited = true;
                        EditText state = (EditText) div;
                        Option incomingOption;
                        if (state.getText().toString().length() != 0) {
                            incomingOption = (Option) state.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!state.getText().toString().equals("")) {
                                    address.setState(state.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.phone: {
                        addressEdited = true;
                        EditText phone = (EditText) div;
                        Option incomingOption;
                        if (phone.getText().toString().length() != 0) {
                            incomingOption = (Option) phone.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!phone.getText().toString().equals("")) {
                                    address.setPhone(phone.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.email: {
                        addressEdited = true;
                        EditText email = (EditText) div;
                        Option incomingOption;
                        if (email.getText().toString().length() != 0) {
                            incomingOption = (Option) email.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!email.getText().toString().equals("")) {
                                    address.setEmail(email.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    // The comment and location fields exist only in the contact layout, so for
                    // plain and complete addresses these Address parts stay unset.
                    case R.id.comment: {
                        addressEdited = true;
                        EditText comment = (EditText) div;
                        Option incomingOption;
                        if (comment.getText().toString().length() != 0) {
                            incomingOption = (Option) comment.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!comment.getText().toString().equals("")) {
                                    address.setComment(comment.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    case R.id.location: {
                        addressEdited = true;
                        EditText location = (EditText) div;
                        Option incomingOption;
                        if (location.getText().toString().length() != 0) {
                            incomingOption = (Option) location.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!location.getText().toString().equals("")) {
                                    address.setLocation(location.getText().toString());
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            contactOption.setId(incomingOption.getId());
                            contactOption.setOption_ID(incomingOption.getOption_ID());
                            contactOption.setActionsid(incomingOption.getActionsid());
                            contactOption.setOptions(incomingOption.getOptions());
                            contactOption.setType(incomingOption.getType());
                        }
                        break;
                    }
                    // Text, time, date, text-area and multi-text fields and the day-count field
                    // end here. Every EditText reaching this case must carry an Option tag, since
                    // the tag is read without a null check.
                    default:
                        EditText mEditText =
                                (EditText) div;
                        Option tempOption =
                                (Option) mEditText.getTag();
                        option = new Option();
                        option.setOption_ID(tempOption.getOption_ID());
                        option.setId(tempOption.getId());
                        // Blank text is still collected, giving an answer with an empty value; the
                        // mandatory checks then look at that value rather than at the list size.
                        option.setInputValue(mEditText.getText().toString());
                        option.setActionsid(tempOption.getActionsid());
                        option.setOptions(tempOption.getOptions());
                        option.setType(tempOption.getType());
                        if (tempOption.getNote() != null) {
                            option.setNote(tempOption.getNote());
                        }
                        // The hint is the field's name from the option's semicolon-separated
                        // label, saved so restoreInputValue can later put the value back into the
                        // field of the same name. The type was set to the question's type by the
                        // render method.
                        if (option.getType().equalsIgnoreCase("multi_text")) {
                            option.setOptionName(mEditText.getHint().toString());
                        }
                        break;
                }
            } else if (div instanceof ImageView) {
                // Untagged ImageViews, such as the add-picture button, are skipped, so they never
                // create an image option.
                ImageView mImageView = (ImageView) div;
                if (mImageView.getTag() != null) {
                    byte[] compressedImage = null;
                    // The bytes are looked up in the tag option's own map under this view's id.
                    // Restored pictures were given their map key as view id, so each finds its own
                    // image.
                    if (((Option) mImageView.getTag()).getImages_with_key().size() > 0) {
                        compressedImage =
                                ((Option) mImageView.getTag()).getImages_with_key().get(mImageView.getId());
                    }
                    Option incomingOption =
                            (Option) mImageView.getTag();
                    // All pictures of the question are gathered into one option whose map is keyed
                    // by view id.
                    if (imageOption == null) {
                        imageOption = new Option();
                    }
                    imageOption.setOption_ID(incomingOption.getOption_ID());
                    imageOption.setId(incomingOption.getId());
                    HashMap<Integer, byte[]> mImage_with_key =
                            imageOption.getImages_with_key();
                    // A tagged picture with no bytes under its id still creates the merged option
                    // but adds no entry to its map.
                    if (compressedImage != null) {
                        mImage_with_key.put(mImageView.getId(), compressedImage);
                    }
                    imageOption.setImages_with_key(mImage_with_key);
                    imageOption.setActionsid(incomingOption.getActionsid());
                    imageOption.setOptions(incomingOption.getOptions());
                    imageOption.setType(incomingOption.getType());
                }
            } else if (div instanceof TextView) {
                // Reached only by plain TextViews, such as the multi-text date fields; untagged
                // ones, like the question note, are skipped by the null check below.
                TextView textView = (TextView) div;
                Option incomingOption = (Option) textView.getTag();
                if (incomingOption != null) {
                    try {
                        option = new Option();
                        option.setOption_ID(incomingOption.getOption_ID());
                        option.setId(incomingOption.getId());
                        // The displayed date text is the answer value, empty until a date has been
                        // picked or restored.
                        option.setInputValue(textView.getText().toString());
                        option.setActionsid(incomingOption.getActionsid());
                        option.setOptions(incomingOption.getOptions());
                        option.setType(incomingOption.getType());
                        if (incomingOption.getNote() != null) {
                            option.setNote(incomingOption.getNote());
                        }
                        if (option.getType().equalsIgnoreCase("multi_text")) {
                            option.setOptionName(textView.getHint().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Contact fields never set option in this method, and addressEdited adds a second
            // guard so that changes to those cases cannot leak a standalone answer.
            if (option != null && !addressEdited) {
                collectedOptions.add(option);
            }
            if (mView.size() == mLength) {
                // The whole Address is serialized into the contact option here, so every field set
                // during this pass is included. Both appends share one try, so a
                // serialization failure also drops the image option from this pass.
                try {
                    if (contactOption != null) {
                        contactOption.setAddress(CommonClass.objectToBytes(address));
                        collectedOptions.add(contactOption);
                    }
                    if (imageOption != null) {
                        collectedOptions.add(imageOption);
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
            }
            addressEdited = false;
        }
        // Returns the field list itself, so the next pass on the same screen empties the list a
        // caller received from this one.
        return collectedOptions;
    }

    /**
     * Report-dialog counterpart of collectOptions, filling reportOptions, which
     * renderDialogContent must create first. Its type tests are separate if statements, not an
     * else-if chain, so an EditText passes through both the EditText block and the later TextView
     * block, and the option built last is the one kept.
     */
    private ArrayList<Option> collectReportOptions(List<View> mView) {
        // Cleared without a null check, so calling this before renderDialogContent has created the
        // list throws.
        reportOptions.clear();
        address = new Address();
        contactOption = null;
        imageOption = null;
        for (int index = 0, mLength = 0; index < mView.size(); index++) {
            View div = mView.get(index);
            mLength++;
            Option option = null;
            if (div instanceof CheckBox) {
                CheckBox cb = (CheckBox) div;
                if (cb.isChecked()) {
                    Option incomingOption =
                            (Option) cb.getTag();
                    // Unlike collectOptions, no note is copied onto a checkbox answer here, nor
                    // onto a radio answer below.
                    if (!incomingOption.getQuestion().getType().equals("complete_contact")) {
                        option = new Option();
                        option.setOption_ID(incomingOption.getOption_ID());
                        option.setId(incomingOption.getId());
                        option.setInputValue(cb.getText().toString());
                        option.setActionsid(incomingOption.getActionsid());
                        option.setOptions(incomingOption.getOptions());
                        option.setType(incomingOption.getType());
                    } else {
                        switch (cb.getId()) {
                            case R.id.witness:
                                address.setWitness(cb.isChecked());
                                break;
                            case R.id.onVehicle:
                                address.setOnVehicle(cb.isChecked());
                                break;
                            case R.id.offVehicle:
                                address.setOffVehicle(cb.isChecked());
                                break;
                            case R.id.claim:
                                address.setClaim(cb.isChecked());
                                break;
                        }
                        if (contactOption == null) {
                            contactOption = new Option();
                        }
                        contactOption.setOption_ID(incomingOption.getOption_ID());
                        contactOption.setId(incomingOption.getId());
                        contactOption.setActionsid(incomingOption.getActionsid());
                        contactOption.setOptions(incomingOption.getOptions());
                        contactOption.setType(incomingOption.getType());
                    }
                }
            }
            // Not chained to the CheckBox test, but no view is both, so at most one of the two
            // blocks builds an option.
            if (div instanceof RadioButton) {
                RadioButton rb = (RadioButton) div;
                if (rb.isChecked()) {
                    Option incomingOption =
                            (Option) rb.getTag();
                    option = new Option();
                    option.setOption_ID(incomingOption.getOption_ID());
                    option.setId(incomingOption.getId());
                    option.setActionsid(incomingOption.getActionsid());
                    option.setOptions(incomingOption.getOptions());
                    option.setType(incomingOption.getType());
                    option.setInputValue(rb.getText().toString());
                }
            }
            if (div instanceof EditText) {
                int viewId = div.getId();
                // The contact fields mirror collectOptions, except that the copy onto
                // contactOption sits inside the try, so a failure while setting one field skips
                // only that field's copy.
                switch (viewId) {
                    case R.id.firstname: {
                        addressEdited = true;
                        EditText firstName =
                                (EditText) div;
                        Option incomingOption;
                        if (firstName.getText().toString().length() != 0) {
                            incomingOption = (Option) firstName.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!firstName.getText().toString().equals("")) {
                                    address.setFirstName(firstName.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.name: {
                        addressEdited = true;
                        EditText name =
                                (EditText) div;
                        Option incomingOption;
                        if (name.getText().toString().length() != 0) {
                            incomingOption = (Option) name.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!name.getText().toString().equals("")) {
                                    address.setName(name.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.lastname: {
                        addressEdited = true;
                        EditText lastName =
                                (EditText) div;
                        Option incomingOption;
                        if (lastName.getText().toString().length() != 0) {
                            incomingOption = (Option) lastName.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!lastName.getText().toString().equals("")) {
                                    address.setLastName(lastName.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.address1: {
                        addressEdited = true;
                        EditText address1 =
                                (EditText) div;
                        Option incomingOption;
                        if (address1.getText().toString().length() != 0) {
                            incomingOption = (Option) address1.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!address1.getText().toString().equals("")) {
                                    address.setAddress1(address1.getText().toString());
                                }
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setId(incomingOption.getId());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.address2: {
                        addressEdited = true;
                        EditText address2 =
                                (EditText) div;
                        Option incomingOption;
                        if (address2.getText().toString().length() != 0) {
                            incomingOption = (Option) address2.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!address2.getText().toString().equals("")) {
                                    address.setAddress2(address2.getText().toString());
                                }
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setId(incomingOption.getId());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.zip: {
                        addressEdited = true;
                        EditText zip =
                                (EditText) div;
                        Option incomingOption;
                        if (zip.getText().toString().length() != 0) {
                            incomingOption = (Option) zip.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!zip.getText().toString().isEmpty()) {
                                    address.setZip(zip.getText().toString());
                                }
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setId(incomingOption.getId());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.city: {
                        addressEdited = true;
                        EditText city =
                                (EditText) div;
                        Option incomingOption;
                        if (city.getText().toString().length() != 0) {
                            incomingOption = (Option) city.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!city.getText().toString().equals("")) {
                                    address.setCity(city.getText().toString());
                                }
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setId(incomingOption.getId());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.state: {
                        addressEdited = true;
                        EditText state =
                                (EditText) div;
                        Option incomingOption;
                        if (state.getText().toString().length() != 0) {
                            incomingOption = (Option) state.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!state.getText().toString().equals("")) {
                                    address.setState(state.getText().toString());
                                }
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setId(incomingOption.getId());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.phone: {
                        addressEdited = true;
                        EditText phone =
                                (EditText) div;
                        Option incomingOption;
                        if (phone.getText().toString().length() != 0) {
                            incomingOption = (Option) phone.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!phone.getText().toString().equals("")) {
                                    address.setPhone(phone.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.email: {
                        addressEdited = true;
                        EditText email =
                                (EditText) div;
                        Option incomingOption;
                        if (email.getText().toString().length() != 0) {
                            incomingOption = (Option) email.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!email.getText().toString().equals("")) {
                                    address.setEmail(email.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.location: {
                        addressEdited = true;
                        EditText location =
                                (EditText) div;
                        Option incomingOption;
                        if (location.getText().toString().length() != 0) {
                            incomingOption = (Option) location.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!location.getText().toString().equals("")) {
                                    address.setLocation(location.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        break;
                    }
                    case R.id.comment: {
                        addressEdited = true;
                        EditText comment =
                                (EditText) div;
                        Option incomingOption;
                        if (comment.getText().toString().length() != 0) {
                            incomingOption = (Option) comment.getTag();
                            if (contactOption == null) {
                                contactOption = new Option();
                            }
                            try {
                                if (!comment.getText().toString().equals("")) {
                                    address.setComment(comment.getText().toString());
                                }
                                contactOption.setId(incomingOption.getId());
                                contactOption.setOption_ID(incomingOption.getOption_ID());
                                contactOption.setActionsid(incomingOption.getActionsid());
                                contactOption.setOptions(incomingOption.getOptions());
                                contactOption.setType(incomingOption.getType());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }

                        }
                        break;
                    }
                    // The type here comes from the tag's question, but every EditText then reaches
                    // the TextView block below, which rebuilds the option from the tag and takes
                    // the type from the tag itself.
                    default:
                        EditText mEditText =
                                (EditText) div;
                        Option tempOption =
                                (Option) mEditText.getTag();
                        option = new Option();
                        option.setOption_ID(tempOption.getOption_ID());
                        option.setId(tempOption.getId());
                        option.setInputValue(mEditText.getText().toString());
                        option.setActionsid(tempOption.getActionsid());
                        option.setOptions(tempOption.getOptions());
                        option.setType(tempOption.getQuestion().getType());
                        if (option.getType().equalsIgnoreCase("multi_text")) {
                            option.setOptionName(mEditText.getHint().toString());
                        }
                        break;
                }
            }
            // Pictures merge into one image option keyed by view id, exactly as in collectOptions.
            if (div instanceof ImageView) {
                ImageView mImageView = (ImageView) div;
                if (mImageView.getTag() != null) {
                    byte[] compressedImage = null;
                    if (((Option) mImageView.getTag()).getImages_with_key().size() > 0) {
                        compressedImage =
                                ((Option) mImageView.getTag()).getImages_with_key().get(mImageView.getId());
                    }
                    Option incomingOption =
                            (Option) mImageView.getTag();
                    if (imageOption == null) {
                        imageOption = new Option();
                    }
                    imageOption.setOption_ID(incomingOption.getOption_ID());
                    imageOption.setId(incomingOption.getId());
                    HashMap<Integer, byte[]> mImage_with_key =
                            imageOption.getImages_with_key();
                    if (compressedImage != null) {
                        mImage_with_key.put(mImageView.getId(), compressedImage);
                    }
                    imageOption.setImages_with_key(mImage_with_key);
                    imageOption.setActionsid(incomingOption.getActionsid());
                    imageOption.setOptions(incomingOption.getOptions());
                    imageOption.setType(incomingOption.getType());
                }
            }
            // EditTexts are TextViews too, so their option is rebuilt here from the tag
            if (!(div instanceof CheckBox) && !(div instanceof RadioButton)) {
                // EditTexts, including the contact fields, pass this test; for contact fields the
                // option built here is dropped by the guard that follows.
                if (div instanceof TextView) {
                    TextView textView = (TextView) div;
                    Option incomingOption =
                            (Option) textView.getTag();
                    if (incomingOption != null) {
                        try {
                            option = new Option();
                            option.setOption_ID(incomingOption.getOption_ID());
                            option.setId(incomingOption.getId());
                            option.setInputValue(textView.getText().toString());
                            option.setActionsid(incomingOption.getActionsid());
                            option.setOptions(incomingOption.getOptions());
                            option.setType(incomingOption.getType());
                            if (incomingOption.getNote() != null) {
                                option.setNote(incomingOption.getNote());
                            }
                            if (option.getType().equalsIgnoreCase("multi_text")) {
                                option.setOptionName(textView.getHint().toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // For contact and address fields the TextView block did build an option, so this guard
            // is what keeps them out; they reach the list only through contactOption.
            if (option != null && !addressEdited) {
                reportOptions.add(option);
            }
            // On the last view the merged contact and image options are appended after all
            // standalone answers, in that order.
            if (mView.size() == mLength) {
                try {
                    if (contactOption != null) {
                        contactOption.setAddress(CommonClass.objectToBytes(address));
                        reportOptions.add(contactOption);
                    }
                    if (imageOption != null) {
                        reportOptions.add(imageOption);
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
            }
            addressEdited = false;
        }
        // Returns the field list; the save button stores it on the question only once the
        // mandatory check passes.
        return reportOptions;
    }

    /**
     * True when the session already stores a question with the same id as mQuestion, false for a
     * null session. storeAnswers and saveAnswers use it to choose between updating that stored
     * copy and adding the current question.
     */
    private boolean containsQuestion(Question mQuestion, EventSession mEventSession) {
        if (mEventSession != null) {
            ArrayList<Question> searchCollection;
            searchCollection = (ArrayList<Question>)
                    mEventSession.getFormQuestions();
            for (int p = 0; p < searchCollection.size(); p++) {
                if (mQuestion.getId() == searchCollection.get(p).getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Puts the answers on the session's copy of the question, appending the question to mList,
     * and mList to the session, when the session holds no copy yet.
     */
    private void storeAnswers(Collection<Question> mList, ArrayList<Option> mCollectedOptions) {
        // When a copy is found, the field is repointed at it, so the answers land on the stored
        // question and later checks and flags in the same call act on it.
        if (containsQuestion(question, activity.currentEventSession)) {
            question = findFormQuestion(question, activity.currentEventSession);
        } else {
            // The current event session must not be null here, since its question list is replaced
            // with mList; containsQuestion also returns false for a null session.
            mList.add(question);
            activity.currentEventSession.setFormQuestions(mList);
        }
        // Runs in both branches, so the collected list always ends up on the question the field
        // holds after the branch.
        question.setMformOption(mCollectedOptions);
    }

    /**
     * Handles the footer's next button. Past the last question it closes the event; otherwise it
     * collects the answers, may hand over to jumpToAction for an action beyond the last question,
     * stores the answers, applies the type's mandatory check and moves on through navigateNext. A
     * refused check only shows a toast and, for typed fields, marks the field, leaving the user on
     * the question.
     */
    private void onNextClicked(Collection mList, Context context, View view) {
        // Once questionIndex has reached questionCount nothing is collected: the current event
        // session is appended to the assessment's list and the group screen is shown.
        if (activity.questionCount <= activity.questionIndex) {
            activity.highlightCurrentItem();
            ArrayList<EventSession> mEventSessions
                    = activity.session.getEventSessions();
            mEventSessions.add(activity.currentEventSession);
            activity.session.setEventSessions(mEventSessions);
            activity.newSession = false;
            activity.groupOpened = true;
            activity.showGroupFragment();
            return;
        }
        // The tree is read afresh on each press, so what is on screen is what gets stored.
        ArrayList<View> mViews = collectViews(leftLayout);
        ArrayList<Option> mCollectedOptions = collectOptions(mViews);
        if (mCollectedOptions != null) {
            // An action id greater than the question count points past the questions, so
            // jumpToAction takes over. Example: with 12 questions an id of 1000 gives 12 < 1000
            // and jumps, while an id of 5 stays here and navigateNext later shows question 5.
            // Null, empty text and the word null skip the jump; other text that is not a number
            // makes parseInt throw.
            if (mCollectedOptions.size() != 0 && mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty() && !mCollectedOptions.get(0).getActionsid().equals("null") && activity.questionCount < Integer.parseInt(mCollectedOptions.get(0).getActionsid())) {
                jumpToAction(mCollectedOptions.get(0), mList);
                return;
            }
            // Any collected option marks the question attempted, even a blank text answer, since
            // blank fields still yield an option; for a mandatory question the activity's
            // highlight is cleared.
            if (mCollectedOptions.size() > 0) {
                question.setAttempted("true");
                if (question.getMandatory().equalsIgnoreCase("true")) {
                    activity.clearItemHighlight();
                }
            }
            // stepCount 0 is the first pass. A question not yet in the session is appended to
            // mList, and the session's list is replaced by mList. Later passes do the same, then
            // count the step.
            storeAnswers(mList, mCollectedOptions);
            if (activity.stepCount != 0) {
                activity.stepCount++;
            }
            // Answers were stored before these checks, so a refused press still keeps what was
            // entered, and the step count has already moved.
            switch (question.getType()) {
                case "picture":
                case "multi_select":
                    // A picture question yields at most one merged image option and a multi-select
                    // one option per ticked box, so an empty list means nothing was given.
                    if (mCollectedOptions.size() == 0) {
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    } else {
                        navigateNext(mCollectedOptions);
                    }
                    break;
                case "complete_address":
                case "complete_contact":
                    if (question.getMandatory().equalsIgnoreCase("true")) {
                        // The name field is tested before the first address line, so one press
                        // marks at most one field, and focus moves to it.
                        if (nameInput.getText().toString().isEmpty()) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            nameInput.requestFocus();
                            nameInput.setError("Required Field");
                        } else if (addressLine1.getText().toString().isEmpty()) {
                            Toast.makeText(this.context, "This is a mandatory question", Toast.LENGTH_LONG).show();
                            addressLine1.requestFocus();
                            addressLine1.setError("Required Field");
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    } else {
                        navigateNext(mCollectedOptions);
                    }
                    break;
                case "address":
                    if (question.getMandatory().equalsIgnoreCase("true")) {
                        if (addressLine1.getText().toString().isEmpty()) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            addressLine1.requestFocus();
                            addressLine1.setError("Required Field");
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    } else {
                        navigateNext(mCollectedOptions);
                    }
                    break;
                case "text":
                case "text_area":
                case "date":
                case "time":
                    if (question.getMandatory().equalsIgnoreCase("true")) {
                        // The field text is read directly rather than the collected value; unlike
                        // the report dialog's check, spaces alone count as filled here.
                        if (textInput.getText().toString().isEmpty()) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            textInput.requestFocus();
                            textInput.setError("Required Field");
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    } else {
                        navigateNext(mCollectedOptions);
                    }
                    break;
                case "multi_text":
                    // Every field yields an option, so the list is empty only when the question
                    // has no fields, and then no toast and no navigation follow.
                    if (mCollectedOptions.size() > 0) {
                        boolean isAttempted = false;
                        for (Option option : mCollectedOptions) {
                            if (!option.getInputValue().isEmpty()) {
                                isAttempted = true;
                                break;
                            }
                        }
                        if (question.getMandatory().equalsIgnoreCase("true") && !isAttempted) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    }
                    break;
                case "single_choice":
                    // A chosen answer goes on to navigateNext, which reads its action id itself;
                    // only a missing choice on a mandatory question stops here.
                    if (mCollectedOptions.size() != 0) {
                        if (mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty() && !mCollectedOptions.get(0).getActionsid().equals("null")) {
                            if (activity.questionCount < Integer.valueOf(mCollectedOptions.get(0).getActionsid())) {
                                navigateNext(mCollectedOptions);
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    } else {
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            Toast.makeText(this.context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                    }
                    break;
            }
            // Runs after the navigation call above, so it sees questionIndex as that call left it;
            // when it equals the question count the event is closed as in the first branch.
            if (activity.questionCount == activity.questionIndex) {
                activity.highlightCurrentItem();
                ArrayList<EventSession> mEventSessions = activity.session.getEventSessions();
                mEventSessions.add(activity.currentEventSession);
                activity.session.setEventSessions(mEventSessions);
                activity.newSession = false;
                activity.groupOpened = true;
                activity.showGroupFragment();
            }
        }
    }

    /**
     * Opens a time picker through the hosting activity's framework fragment manager and writes the
     * chosen time into timeInput with CommonClass.setTimeonView. The dialog fragment must be
     * attached, since its activity is read here.
     */
    private static void showTimePicker(EditText timeInput, DialogFragment fragment, View v) {
        new TimePickerFragment((view, hourOfDay, minute) -> CommonClass.setTimeonView(timeInput, hourOfDay, minute))
                .show(fragment.getActivity().getFragmentManager(), "timePicker");
    }

    /**
     * Fills the report area with one block per stored event session of the group, each holding a
     * frame per stored question. A frame shows the question text and the stored answer in one of
     * its prepared answer views, and a tap opens ReportDialog for editing that answer. Sessions
     * without a matching group add nothing, so a group with no sessions leaves the area visible
     * but empty.
     */
    public void populateReport(Context context,
                               CategoryGroup mGroup,
                               View parentView,
                               LayoutInflater inflater) {
        LinearLayout leftChild;
        LinearLayout horizontal;
        int index = 0;
        rightLayout = parentView.findViewById(R.id.right);
        rightLayout.setVisibility(View.VISIBLE);
        final AssessmentActivity myActivity = (AssessmentActivity) context;
        // The assessment session is read from the activity class rather than through the context
        // instance.
        AssessmentSession mSession = AssessmentActivity.session;
        ArrayList<EventSession> mEventSessions = mSession.getEventSessions();
        if (mEventSessions != null) {
            for (int sessionIndex = 0; sessionIndex < mEventSessions.size(); sessionIndex++) {
                EventSession mEventSession = mEventSessions.get(sessionIndex);
                // Null entries and sessions of other groups are skipped, so the numbering below
                // counts only this group's sessions.
                if (mEventSession != null && mEventSession.getCategoryGroup().getId() == mGroup.getId()) {
                    // The header counter is incremented before use, so the first block is numbered
                    // 1, the next 2, and so on.
                    leftChild = (LinearLayout) inflater.inflate(R.layout.leftchildreport, null);
                    ((TextView) leftChild.findViewById(R.id.header)).
                            setText(mGroup.getTitle() + " " + ++index);
                    horizontal = leftChild.findViewById(R.id.horizontalview);
                    ArrayList<Question> questions =
                            (ArrayList<Question>) mEventSession.getFormQuestions();
                    for (int j = 0; j < questions.size(); j++) {
                        LinearLayout reportFrame = (LinearLayout)
                                inflater.inflate(R.layout.reportframe, null);
                        // Each frame gets its own selection object, captured by its listener and
                        // also set as its tag, so a tap always edits the question that frame
                        // shows.
                        DialogSelection mDialogSelection = new DialogSelection();
                        mDialogSelection.setMitem(myActivity.currentCategory);
                        // frameIndex is the question's position in this event session; the edit
                        // dialog's save button uses it to find the question to update. index is
                        // the position in the group's question list, which is -1 when no question
                        // id matches; such a frame opens no dialog.
                        mDialogSelection.setFrameIndex(j);
                        // A copy of the group's question list is searched, leaving the group's own
                        // collection untouched.
                        ArrayList<Question> mQuery =
                                new ArrayList<Question>(mGroup.getQuestionCollection());
                        mDialogSelection.setIndex(indexOfQuestion(mQuery, questions.get(j)));
                        mDialogSelection.setEventSession(mEventSession);
                        mDialogSelection.setSession(mSession);
                        reportFrame.setTag(mDialogSelection);
                        reportFrame.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mDialogSelection.getIndex() < 0) return;
                                LinearLayout frame = (LinearLayout) v;
                                DialogFragment mFragment =
                                        new ReportDialog(frame);
                                mFragment.show(myActivity.getSupportFragmentManager(),
                                        "dialog");
                            }
                        });
                        LinearLayout.LayoutParams layoutParams = new
                                LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(5, 5, 5, 5);
                        reportFrame.setLayoutParams(layoutParams);
                        TextView qstView = reportFrame.findViewById(R.id.question);
                        qstView.setText(questions.get(j).getText());
                        ArrayList<Option> options =
                                (ArrayList<Option>) questions.get(j).getMformOption();
                        LinearLayout answerGroup = reportFrame.findViewById(R.id.answer);
                        if (options != null) {
                            for (int k = 0; k < options.size(); k++) {
                                // The option takes its question's type before display, so the
                                // switch below follows the question rather than whatever the
                                // option stored.
                                options.get(k).setType(questions.get(j).getType());
                                if (options.get(k).getType() != null) {
                                    switch (options.get(k).getType()) {
                                        // The text-like answers share one answer view of the
                                        // frame, so with several options the last one's text is
                                        // what shows.
                                        case "text":
                                            TextView textView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            textView.setVisibility(View.VISIBLE);
                                            textView.setText(options.get(k).getInputValue());
                                            // Disabled so the answer is shown without in-place
                                            // editing; changes go through the dialog opened by
                                            // tapping the frame.
                                            textView.setEnabled(false);
                                            break;
                                        case "time":
                                            TextView timeView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            timeView.setVisibility(View.VISIBLE);
                                            timeView.setText(options.get(k).getInputValue());
                                            timeView.setEnabled(false);
                                            break;
                                        case "date":
                                            TextView dateView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            dateView.setVisibility(View.VISIBLE);
                                            dateView.setText(options.get(k).getInputValue());
                                            dateView.setEnabled(false);
                                            break;
                                        // The choice label is shown on a checked radio button, so
                                        // the single stored choice reads as selected.
                                        case "single_choice":
                                            RadioButton rb =
                                                    reportFrame.findViewById(R.id.radioanswer);
                                            rb.setVisibility(View.VISIBLE);
                                            rb.setText(options.get(k).getOptions());
                                            rb.setChecked(true);
                                            break;
                                        // Only a picture placeholder is shown and the frame's edit
                                        // button is hidden; the stored images are not decoded for
                                        // the report.
                                        case "picture":
                                            ImageView mImageView =
                                                    reportFrame.findViewById(R.id.editbutton);
                                            ImageView mPictureView =
                                                    reportFrame.findViewById(R.id.pictureimage);
                                            mImageView.setVisibility(View.GONE);
                                            mPictureView.setVisibility(View.VISIBLE);
                                            break;
                                        // All ticked choices write into the same check box, so its
                                        // label ends as the last stored choice.
                                        case "multi_select":
                                            CheckBox cb =
                                                    reportFrame.findViewById(R.id.checkboxanswer);
                                            cb.setText(options.get(k).getOptions());
                                            cb.setChecked(true);
                                            cb.setVisibility(View.VISIBLE);
                                            break;
                                        case "text_area":
                                            TextView areaView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            areaView.setVisibility(View.VISIBLE);
                                            areaView.setText(options.get(k).getInputValue());
                                            areaView.setEnabled(false);
                                            break;
                                        // The stored Address is deserialized and shown as its two
                                        // address lines; nothing is written when it cannot be read
                                        // or has no first line.
                                        case "address": {
                                            TextView addressView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            addressView.setVisibility(View.VISIBLE);
                                            Option mAddressOption = options.get(k);
                                            if (mAddressOption != null) {
                                                Address mAddress = null;
                                                try {
                                                    mAddress = (Address)
                                                            new CommonClass().bytesToObjectAddress(mAddressOption.getAddress());
                                                } catch (Exception e) {
                                                    FirebasePostException.POSTEXCEPTION(e);
                                                }
                                                if (mAddress != null && mAddress.getAddress1() != null) {
                                                    addressView.setText(mAddress.getAddress1()
                                                            + ", " + mAddress.getAddress2());
                                                }
                                            }
                                            break;
                                        }
                                        case "complete_address": {
                                            TextView completeAddressView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            completeAddressView.setVisibility(View.VISIBLE);
                                            Option mAddressOption =
                                                    options.get(k);
                                            if (mAddressOption != null) {
                                                Address mAddress = null;
                                                try {
                                                    mAddress = (Address) new
                                                            CommonClass().bytesToObjectAddress(mAddressOption.getAddress());
                                                } catch (Exception e) {
                                                    FirebasePostException.POSTEXCEPTION(e);
                                                }

                                                // Written only when both name and email are present,
                                                // so a partial complete address shows an empty
                                                // answer view.
                                                if (mAddress != null && mAddress.getName() != null
                                                        && mAddress.getEmail() != null) {
                                                    completeAddressView.setText(mAddress.getName()
                                                            + ", " + mAddress.getEmail());
                                                }
                                            }
                                            break;
                                        }
                                        case "complete_contact":
                                            TextView completeContactView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            completeContactView.setVisibility(View.VISIBLE);
                                            Option mContactOption =
                                                    options.get(k);
                                            if (mContactOption != null) {
                                                Address mContact = null;
                                                try {
                                                    mContact = (Address) new
                                                            CommonClass().bytesToObjectAddress(mContactOption.getAddress());
                                                } catch (Exception e) {
                                                    FirebasePostException.POSTEXCEPTION(e);
                                                }

                                                // Written only when both first and last name are
                                                // present.
                                                if (mContact != null && mContact.getFirstName() != null
                                                        && mContact.getLastName() != null) {
                                                    completeContactView.setText(mContact.getFirstName()
                                                            + " " + mContact.getLastName());
                                                }
                                            }
                                            break;
                                        case "multi_text":
                                            TextView multiTextView =
                                                    reportFrame.findViewById(R.id.textViewanswer);
                                            multiTextView.setVisibility(View.VISIBLE);
                                            // The first two field values are joined with a comma,
                                            // leaving out whichever is empty. Example: values 3
                                            // and empty show just 3, empty and 4 show 4, and two
                                            // empty values show nothing.
                                            if (options.size() >= 2) {
                                                if (!options.get(0).getInputValue().isEmpty() && !options.get(1).getInputValue().isEmpty()) {
                                                    multiTextView.setText(
                                                            options.get(0).getInputValue() + ", " +
                                                                    options.get(1).getInputValue());
                                                } else if (!options.get(0).getInputValue().isEmpty() && options.get(1).getInputValue().isEmpty()) {
                                                    multiTextView.setText(options.get(0).getInputValue());
                                                } else if (options.get(0).getInputValue().isEmpty() && !options.get(1).getInputValue().isEmpty()) {
                                                    multiTextView.setText(options.get(1).getInputValue());
                                                } else {
                                                    multiTextView.setText("");
                                                }
                                            } else {
                                                // With a single stored field its value is shown as
                                                // it is.
                                                multiTextView.setText(options.get(0).getInputValue());
                                            }
                                            multiTextView.setEnabled(false);
                                            break;
                                    }
                                }
                                // The multi-text case already read all fields at once, so the loop
                                // stops after the first option instead of redrawing the same text.
                                if (options.get(k).getType().equalsIgnoreCase("multi_text")) {
                                    break;
                                }
                            }
                        }
                        horizontal.addView(reportFrame);
                    }
                    rightLayout.addView(leftChild);
                }
            }
        }
    }

    /**
     * Builds the question screen: for each option it adds the input views of the question's type
     * to the left layout, refilled from any answer the current event session holds, then adds the
     * radio group, the question note and the footer. Every input view is tagged with its Option so
     * the collectors can turn it back into an answer. Seat and map questions instead replace the
     * detail container with their own fragment.
     */
    public void renderQuestions(View parentView,
                                ArrayList<Option> options,
                                Context context,
                                LayoutInflater inflater,
                                ViewGroup container,
                                AssessmentSession session,
                                Question mQuestion,
                                Collection<Question> mList) {
        leftLayout = parentView.findViewById(R.id.left);
        this.context = context;
        collectedOptions = new ArrayList<Option>();
        question = mQuestion;
        activity = (AssessmentActivity) context;
        // Reset on every render so a save-and-exit icon or a radio group does not carry over
        // from an earlier question. collectedOptions is also renewed above, so earlier answer
        // lists are not refilled by this screen.
        hasActionFlag = false;
        radioGroup = null;
        // mSingleChoice tells the first single-choice option, which creates the group, from the
        // rest; mIndex numbers multi-text fields across the whole render, not per option.
        int mSingleChoice = 0;
        int mIndex = 0;
        {
            for (int k = 0; k < options.size(); k++) {
                option = options.get(k);
                // Each option's image list starts empty on every render.
                option.setImages(new ArrayList<byte[]>());
                // Every option takes the question's type, so all options of one question take the
                // same case below and every view tagged with them reports that type to the
                // collectors.
                option.setType(question.getType());
                // Once any input option has action id 1000 the flag stays set for the rest of the
                // render; single_choice, date, time, multi_text and seat options are not
                // considered.
                if (option.getType() != null
                        && !hasActionFlag
                        && (option.getType().equals("multi_select")
                        || option.getType().equals("text_area")
                        || option.getType().equals("address")
                        || option.getType().equals("text")
                        || option.getType().equals("complete_address")
                        || option.getType().equals("picture") || option.getType().equals("map"))) {
                    if (option.getActionsid() != null && option.getActionsid().equals("1000")) {
                        hasActionFlag = true;
                    }
                }
                // Because every option carries the question's type, single-choice options all
                // reach the same case and share one group.
                switch (option.getType()) {
                    case "seat": {
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        byte[] imageBytes = null;
                        if (option.getOptions() != null) {
                            // The option label holds the seat image as Base64 text; a null label
                            // decodes nothing, so no fragment replaces the screen.
                            imageBytes = Base64.decode(option.getOptions(), Base64.DEFAULT);
                        }
                        if (imageBytes != null) {
                            // The decoded bitmap is stored in a static field of the activity
                            // before the seat fragment replaces the detail container.
                            AssessmentActivity.decodedImage =
                                    BitmapFactory.decodeByteArray(imageBytes, 0,
                                            imageBytes.length);
                            SeatImageFragment mFragment =
                                    new SeatImageFragment(activity,
                                            mList,
                                            mQuestion,
                                            option,
                                            session);
                            activity.getSupportFragmentManager()
                                    .beginTransaction().replace(R.id.item_detail_container,
                                    mFragment).commit();
                        }
                        break;
                    }
                    case "map": {
                        // A map question hands the whole screen to the map fragment with a slide
                        // animation; hasInputs is left as it was.
                        LocationMapFragment mFragment =
                                LocationMapFragment.newInstance(
                                        mList,
                                        mQuestion,
                                        option,
                                        session);
                        activity.getSupportFragmentManager()
                                .beginTransaction().setCustomAnimations(R.anim.enter_frm_right, R.anim.exit_to_left)
                                .replace(R.id.item_detail_container, mFragment).commit();
                        break;
                    }
                    case "text": {
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        textInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        Option textOption = option;
                        textInput.setTag(textOption);
                        // A saved answer with the same option id refills the field with its stored
                        // value.
                        Option selectedOption = findSelectedOption(option, activity.currentEventSession);
                        if (selectedOption != null) {
                            textInput.setText(selectedOption.getInputValue());
                        }
                        // The option label serves as the hint, which the user sees while the field
                        // is empty.
                        textInput.setHint(option.getOptions());
                        leftLayout.addView(textInput);
                        // The note dialog opens on tapping the field only when the option has a
                        // non-empty note.
                        if (option.getNote() != null && !option.getNote().isEmpty() && textInput != null) {
                            textInput.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNoteDialog(context, textOption, mList);
                                }
                            });
                        }
                        break;
                    }
                    case "time": {
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        textInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        textInput.setTag(option);
                        // Not focusable, so a tap opens the picker instead of the keyboard, and
                        // the text is only ever set through the picker or a restored answer.
                        textInput.setFocusable(false);
                        textInput.setClickable(true);
                        textInput.setCompoundDrawablePadding(16);
                        textInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
                        Option selectedOption = findSelectedOption(option, activity.currentEventSession);
                        if (selectedOption != null) {
                            textInput.setText(selectedOption.getInputValue());
                        }
                        textInput.setHint(option.getOptions());
                        leftLayout.addView(textInput);
                        textInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The callback reads the textInput field when the time is set, so
                                // it writes into whichever view that field holds then; with one
                                // time field per screen that is this view.
                                new TimePickerFragment((view, hourOfDay, minute)
                                        -> CommonClass.setTimeonView(textInput, hourOfDay, minute)).show(((Activity) context).getFragmentManager(), "timePicker");
                            }
                        });
                        break;
                    }
                    case "text_area":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        textInput = (EditText)
                                inflater.inflate(R.layout.edittext_layout, null);
                        textInput.setTag(option);
                        // A full-width box 200 pixels high, with a margin of 5 on each side and
                        // the bordered background set just below.
                        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 200);
                        mParams.setMargins(5, 5, 5, 5);
                        textInput.setBackgroundResource(R.drawable.layout_bg);
                        textInput.setLayoutParams(mParams);
                        Option selectedTextAreaOption =
                                findSelectedOption(option, activity.currentEventSession);
                        if (selectedTextAreaOption != null) {
                            textInput.setText(selectedTextAreaOption.getInputValue());
                        }
                        textInput.setHint(option.getOptions());
                        leftLayout.addView(textInput);
                        break;
                    case "address":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout addressBoxLayout = (LinearLayout)
                                inflater.inflate(R.layout.addressbox, null);
                        // addressLine1 is kept in the field for the address mandatory check of
                        // onNextClicked and jumpToAction.
                        addressLine1 = addressBoxLayout.findViewById(R.id.address1);
                        EditText address2Input = addressBoxLayout.findViewById(R.id.address2);
                        EditText zipInput = addressBoxLayout.findViewById(R.id.zip);
                        EditText cityInput = addressBoxLayout.findViewById(R.id.city);
                        EditText stateInput = addressBoxLayout.findViewById(R.id.state);
                        // A saved answer holds the Address in serialized form; each non-null part
                        // goes back into its field, and a read failure is reported and leaves the
                        // fields empty.
                        Option selectedAddressOption = findSelectedOption(option, activity.currentEventSession);
                        if (selectedAddressOption != null) {
                            try {
                                Address mAddress = (Address) new CommonClass().bytesToObjectAddress(selectedAddressOption.getAddress());
                                if (mAddress != null) {
                                    if (mAddress.getAddress1() != null) {
                                        addressLine1.setText(mAddress.getAddress1());
                                    }
                                    if (mAddress.getAddress2() != null) {
                                        address2Input.setText(mAddress.getAddress2());
                                    }
                                    if (mAddress.getZip() != null) {
                                        zipInput.setText(mAddress.getZip());
                                    }
                                    if (mAddress.getCity() != null) {
                                        cityInput.setText(mAddress.getCity());
                                    }
                                    if (mAddress.getState() != null) {
                                        stateInput.setText(mAddress.getState());
                                    }
                                }
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                        }
                        // Every field and the box share one option tag, so collectOptions merges
                        // them into one contact option.
                        addressLine1.setTag(option);
                        address2Input.setTag(option);
                        zipInput.setTag(option);
                        cityInput.setTag(option);
                        stateInput.setTag(option);
                        addressBoxLayout.setTag(option);
                        leftLayout.addView(addressBoxLayout);
                        break;
                    case "multi_text":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        View lineView;
                        HorizontalScrollView multiTextScrollView =
                                (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                        LinearLayout mainLinearLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams linearLayoutParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                        mainLinearLayout.setHorizontalScrollBarEnabled(true);
                        LinearLayout.LayoutParams mEditTextParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1);
                        LinearLayout.LayoutParams mDateParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams mCountParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        mainLinearLayout.setLayoutParams(linearLayoutParams);
                        // A one-pixel full-width view below the row, with 15 of margin above and
                        // below, acts as a divider; it is untagged and never collected.
                        lineView = new View(context);
                        lineView.setLayoutParams(mEditTextParams);
                        mEditTextParams.setMargins(0, 15, 0,
                                15);
                        // All saved field answers of this option, matched to the new fields by
                        // name as each is built.
                        ArrayList<Option> mSubOptions =
                                findOptionsById(option, activity.currentEventSession);
                        String[] fieldNames = null;
                        if (option.getOptions() != null) {
                            // The option label lists the field names separated by semicolons; a
                            // null label gives no fields and only the empty row and divider are
                            // added.
                            fieldNames = option.getOptions().split(";");
                        }
                        if (fieldNames != null) {
                            for (String fieldName : fieldNames) {
                                // Three names, matched ignoring case, get special views: two date
                                // fields that open pickers and update the day count, and the
                                // day-count field itself. Any other name becomes a plain text
                                // field.
                                if (fieldName.equalsIgnoreCase("First day off")) {
                                    firstDateView = (TextView) inflater.inflate(R.layout.textview_with_date, null);
                                    // Field ids are the option id plus the running index. Example:
                                    // an option with id 40 and three fields gives ids 40, 41 and
                                    // 42, and a second multi-text option in the same render
                                    // continues the index at 3.
                                    firstDateView.setId(option.getId() + mIndex);
                                    firstDateView.setTag(option);
                                    firstDateView.setHint(fieldName);
                                    mDateParams.setMarginStart(5);
                                    firstDateView.setLayoutParams(mDateParams);
                                    firstDateView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The picker opens on the date already shown, or on
                                            // today when the field is empty.
                                            Calendar calendar = parseDateToCalendar(firstDateView.getText().toString());
                                            new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                    // Date counts years from 1900 and months from zero,
                                                    // matching the picker's values, so the chosen day is
                                                    // rebuilt directly and formatted as text.
                                                    Date date = new Date(year - 1900, month, dayOfMonth);
                                                    String dateString = monthDateFormat.format(date);
                                                    firstDateView.setText(dateString);
                                                    // Recomputed after each pick; until both dates hold
                                                    // text the count is left as it was.
                                                    computeDayCount(context);
                                                }
                                            }).show(((Activity) context).getFragmentManager(), "DatePicker");
                                        }
                                    });
                                    mainLinearLayout.addView(firstDateView);
                                    ++mIndex;
                                    // With a null first argument restoreInputValue matches on the
                                    // date view's hint.
                                    restoreInputValue(mSubOptions, null, firstDateView);
                                } else if (fieldName.equalsIgnoreCase("Day returned")) {
                                    lastDateView = (TextView) inflater.inflate(R.layout.textview_with_date, null);
                                    lastDateView.setId(option.getId() + mIndex);
                                    lastDateView.setTag(option);
                                    lastDateView.setHint(fieldName);
                                    mDateParams.setMarginStart(5);
                                    lastDateView.setLayoutParams(mDateParams);
                                    lastDateView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Calendar calendar = parseDateToCalendar(lastDateView.getText().toString());
                                            new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                    Date date = new Date(year - 1900, month, dayOfMonth);
                                                    String dateString = monthDateFormat.format(date);
                                                    lastDateView.setText(dateString);
                                                    computeDayCount(context);
                                                }
                                            }).show(((Activity) context).getFragmentManager(), "DatePicker");
                                        }
                                    });
                                    mainLinearLayout.addView(lastDateView);
                                    ++mIndex;
                                    restoreInputValue(mSubOptions, null, lastDateView);
                                } else if (fieldName.equalsIgnoreCase("Number of calendar days off")) {
                                    dayCountView = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                                    dayCountView.setId(option.getId() + mIndex);
                                    dayCountView.setTag(option);
                                    dayCountView.setHint(fieldName);
                                    dayCountView.setMinimumWidth(200);
                                    dayCountView.setSingleLine(true);
                                    mCountParams.setMargins(5, 0, 5, 0);
                                    dayCountView.setLayoutParams(mCountParams);
                                    mainLinearLayout.addView(dayCountView);
                                    ++mIndex;
                                    // dayCountView is an EditText and so also a TextView, which
                                    // lets it use the same hint-matching path as the date views.
                                    restoreInputValue(mSubOptions, null, dayCountView);
                                } else {
                                    EditText otherView = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                                    otherView.setId(option.getId() + mIndex);
                                    otherView.setTag(option);
                                    otherView.setHint(fieldName);
                                    otherView.setMinimumWidth(200);
                                    otherView.setMaxWidth(400);
                                    otherView.setSingleLine(true);
                                    mCountParams.setMargins(5, 0, 5, 0);
                                    otherView.setLayoutParams(mCountParams);
                                    mainLinearLayout.addView(otherView);
                                    ++mIndex;
                                    // The same name matching as restoreInputValue, written inline:
                                    // the first saved answer whose name equals the hint, ignoring
                                    // case, supplies the text.
                                    if (mSubOptions != null) {
                                        for (int i = 0; i < mSubOptions.size(); i++) {
                                            if (otherView.getHint().toString().equalsIgnoreCase(mSubOptions.get(i).getOptionName())) {
                                                otherView.setText(mSubOptions.get(i).getInputValue());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        multiTextScrollView.addView(mainLinearLayout);
                        leftLayout.addView(multiTextScrollView);
                        leftLayout.addView(lineView);
                        break;
                    case "complete_address":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout completeAddressLayout =
                                (LinearLayout) inflater.inflate(R.layout.addressbox, null);
                        // In this layout the name field is R.id.name; it is kept in nameInput for
                        // the complete-address mandatory checks.
                        nameInput = completeAddressLayout.findViewById(R.id.name);
                        addressLine1 = completeAddressLayout.findViewById(R.id.address1);
                        EditText completeAddress2Input = completeAddressLayout.findViewById(R.id.address2);
                        EditText completeZipInput = completeAddressLayout.findViewById(R.id.zip);
                        EditText completeCityInput = completeAddressLayout.findViewById(R.id.city);
                        EditText completeStateInput = completeAddressLayout.findViewById(R.id.state);
                        EditText completePhoneInput = completeAddressLayout.findViewById(R.id.phone);
                        EditText completeEmailInput = completeAddressLayout.findViewById(R.id.email);
                        // Made visible for the complete variant; the plain address case leaves
                        // these three fields as the layout defines them.
                        nameInput.setVisibility(View.VISIBLE);
                        completePhoneInput.setVisibility(View.VISIBLE);
                        completeEmailInput.setVisibility(View.VISIBLE);
                        Option completeAddressOption = findSelectedOption(option, activity.currentEventSession);
                        if (completeAddressOption != null) {
                            Address mAddress;
                            try {
                                mAddress = (Address) new CommonClass().bytesToObjectAddress(completeAddressOption.getAddress());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                                mAddress = null;
                            }
                            if (mAddress != null) {
                                if (mAddress.getName() != null) {
                                    nameInput.setText(mAddress.getName());
                                }
                                if (mAddress.getAddress1() != null) {
                                    addressLine1.setText(mAddress.getAddress1());
                                }
                                if (mAddress.getAddress2() != null) {
                                    completeAddress2Input.setText(mAddress.getAddress2());
                                }
                                if (mAddress.getZip() != null) {
                                    completeZipInput.setText(mAddress.getZip());
                                }
                                if (mAddress.getCity() != null) {
                                    completeCityInput.setText(mAddress.getCity());
                                }
                                if (mAddress.getState() != null) {
                                    completeStateInput.setText(mAddress.getState());
                                }
                                if (mAddress.getPhone() != null) {
                                    completePhoneInput.setText(mAddress.getPhone());
                                }
                                if (mAddress.getEmail() != null) {
                                    completeEmailInput.setText(mAddress.getEmail());
                                }
                            }
                        }
                        nameInput.setTag(option);
                        addressLine1.setTag(option);
                        completeAddress2Input.setTag(option);
                        completeZipInput.setTag(option);
                        completeCityInput.setTag(option);
                        completeStateInput.setTag(option);
                        completePhoneInput.setTag(option);
                        completeEmailInput.setTag(option);
                        completeAddressLayout.setTag(option);
                        leftLayout.addView(completeAddressLayout);
                        break;
                    case "complete_contact":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout contactInfoLayout = (LinearLayout) inflater.inflate(R.layout.contact_info, null);
                        // Here nameInput is the first-name field, which the complete_contact check
                        // in onNextClicked reads.
                        nameInput = contactInfoLayout.findViewById(R.id.firstname);
                        EditText lastNameInput = contactInfoLayout.findViewById(R.id.lastname);
                        addressLine1 = contactInfoLayout.findViewById(R.id.address1);
                        EditText contactAddress2Input = contactInfoLayout.findViewById(R.id.address2);
                        EditText contactZipInput = contactInfoLayout.findViewById(R.id.zip);
                        EditText contactCityInput = contactInfoLayout.findViewById(R.id.city);
                        EditText contactStateInput = contactInfoLayout.findViewById(R.id.state);
                        EditText contactPhoneInput = contactInfoLayout.findViewById(R.id.phone);
                        EditText contactEmailInput = contactInfoLayout.findViewById(R.id.email);
                        EditText contactCommentInput = contactInfoLayout.findViewById(R.id.comment);
                        EditText locationInput = contactInfoLayout.findViewById(R.id.location);
                        CheckBox claimCheckBox = contactInfoLayout.findViewById(R.id.claim);
                        CheckBox onVehicleCheckBox = contactInfoLayout.findViewById(R.id.onVehicle);
                        CheckBox offVehicleCheckBox = contactInfoLayout.findViewById(R.id.offVehicle);
                        CheckBox witnessCheckBox = contactInfoLayout.findViewById(R.id.witness);
                        Option contactAddressOption = findSelectedOption(option, activity.currentEventSession);
                        if (contactAddressOption != null) {
                            Address mContactAddress;
                            try {
                                mContactAddress = (Address) new CommonClass().bytesToObjectAddress(contactAddressOption.getAddress());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                                mContactAddress = null;
                            }
                            if (mContactAddress != null) {
                                if (mContactAddress.getFirstName() != null) {
                                    nameInput.setText(mContactAddress.getFirstName());
                                }
                                if (mContactAddress.getLastName() != null) {
                                    lastNameInput.setText(mContactAddress.getLastName());
                                }
                                if (mContactAddress.getAddress1() != null) {
                                    addressLine1.setText(mContactAddress.getAddress1());
                                }
                                if (mContactAddress.getAddress2() != null) {
                                    contactAddress2Input.setText(mContactAddress.getAddress2());
                                }
                                if (mContactAddress.getZip() != null) {
                                    contactZipInput.setText(mContactAddress.getZip());
                                }
                                if (mContactAddress.getCity() != null) {
                                    contactCityInput.setText(mContactAddress.getCity());
                                }
                                if (mContactAddress.getState() != null) {
                                    contactStateInput.setText(mContactAddress.getState());
                                }
                                if (mContactAddress.getPhone() != null) {
                                    contactPhoneInput.setText(mContactAddress.getPhone());
                                }
                                if (mContactAddress.getEmail() != null) {
                                    contactEmailInput.setText(mContactAddress.getEmail());
                                }
                                if (mContactAddress.getComment() != null) {
                                    contactCommentInput.setText(mContactAddress.getComment());
                                }
                                if (mContactAddress.getLocation() != null) {
                                    locationInput.setText(mContactAddress.getLocation());
                                }
                                // All four flags are restored both ways here.
                                claimCheckBox.setChecked(mContactAddress.isClaim());
                                offVehicleCheckBox.setChecked(mContactAddress.isOffVehicle());
                                onVehicleCheckBox.setChecked(mContactAddress.isOnVehicle());
                                witnessCheckBox.setChecked(mContactAddress.isWitness());
                            }
                        }
                        nameInput.setTag(option);
                        lastNameInput.setTag(option);
                        addressLine1.setTag(option);
                        contactAddress2Input.setTag(option);
                        contactZipInput.setTag(option);
                        contactCityInput.setTag(option);
                        contactStateInput.setTag(option);
                        contactPhoneInput.setTag(option);
                        contactEmailInput.setTag(option);
                        contactCommentInput.setTag(option);
                        locationInput.setTag(option);
                        // The flag boxes carry the tag too, so a ticked box alone is enough to
                        // produce a contact option.
                        claimCheckBox.setTag(option);
                        offVehicleCheckBox.setTag(option);
                        onVehicleCheckBox.setTag(option);
                        witnessCheckBox.setTag(option);
                        contactInfoLayout.setTag(option);
                        leftLayout.addView(contactInfoLayout);
                        break;
                    case "multi_select":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        // Each multi-select option gets one box; a saved answer with the same id
                        // ticks it.
                        CheckBox multiSelectCheckBox =
                                (CheckBox) inflater.inflate(R.layout.check_box, null);
                        Option multiSelectOption = findSelectedOption(option, activity.currentEventSession);
                        if (multiSelectOption != null) {
                            // The tick is restored before the listener is attached, so restoring
                            // it does not open the note dialog.
                            multiSelectCheckBox.setChecked(true);
                        }
                        multiSelectCheckBox.setTag(option);
                        multiSelectCheckBox.setText(option.getOptions());
                        multiSelectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    // Reads the box's own tag rather than the option field, which
                                    // by the time the box is ticked holds the loop's last option.
                                    if (((Option) multiSelectCheckBox.getTag()).getNote() != null) {
                                        showNoteDialog(context, (Option) multiSelectCheckBox.getTag(), mList);
                                    }
                                }
                            }
                        });
                        leftLayout.addView(multiSelectCheckBox);
                        break;
                    case "picture":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        HorizontalScrollView pictureScrollView = (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                        LinearLayout pictureLinearLayout = (LinearLayout) inflater.inflate(R.layout.multiple_images, null);
                        Option selectedPictureOption = findSelectedOption(option, activity.currentEventSession);
                        if (selectedPictureOption != null) {
                            // The saved option's picture map; each key whose bytes are present
                            // becomes a thumbnail whose view id is that key.
                            HashMap<Integer, byte[]> imagesWithKeys = selectedPictureOption.getImages_with_key();
                            List<Integer> imageKeys = new ArrayList<>();
                            imageKeys.addAll(imagesWithKeys.keySet());
                            for (int i = 0; i < imageKeys.size(); i++) {
                                if (imagesWithKeys.get(imageKeys.get(i)) != null) {
                                    byte[] imageBytes = imagesWithKeys.get(imageKeys.get(i));
                                    // Each thumbnail is 200 by 200 pixels with a margin of 5 on
                                    // each side.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    ImageView imageView = (ImageView) inflater.inflate(R.layout.picture_view, null);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
                                    layoutParams.setMargins(5, 5, 5, 5);
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setImageBitmap(bitmap);
                                    // Restored thumbnails carry the saved option, so
                                    // collectOptions reads their bytes from that option's map.
                                    imageView.setTag(selectedPictureOption);
                                    imageView.setId(imageKeys.get(i));
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AssessmentActivity mActivity = (AssessmentActivity) context;
                                            DialogFragment newFragment =
                                                    new ImageActionDialogFragment(context,
                                                            imageView,
                                                            pictureLinearLayout,
                                                            inflater,
                                                            selectedPictureOption);
                                            newFragment.show(mActivity.getSupportFragmentManager(), null);
                                        }
                                    });
                                    pictureLinearLayout.addView(imageView);
                                }
                            }
                        }
                        ImageView addButton = (ImageView) inflater.inflate(R.layout.picture_view, null);
                        // Copied to a local so the add button's listener keeps this option after
                        // the loop has moved on.
                        Option pictureOption = option;
                        LinearLayout.LayoutParams addButtonLayoutParams = new LinearLayout.LayoutParams(200, 200);
                        addButtonLayoutParams.setMargins(5, 5, 5, 5);
                        addButton.setLayoutParams(addButtonLayoutParams);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AssessmentActivity mActivity = (AssessmentActivity) context;
                                mActivity.showPhotoChoiceDialogMultiple(mActivity,
                                        addButton, pictureLinearLayout, inflater, pictureOption, 0);
                            }
                        });
                        // the add button leads the saved pictures
                        if (selectedPictureOption != null) {
                            pictureLinearLayout.addView(addButton, 0);
                        } else {
                            pictureLinearLayout.addView(addButton);
                        }
                        pictureScrollView.addView(pictureLinearLayout);
                        leftLayout.addView(pictureScrollView);
                        break;
                    case "date":
                        hasInputs = true;
                        leftLayout.setVisibility(View.VISIBLE);
                        textInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        textInput.setTag(option);
                        textInput.setFocusable(false);
                        textInput.setClickable(true);
                        textInput.setCompoundDrawablePadding(16);
                        textInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0);
                        Option selectedDateOption = findSelectedOption(option, activity.currentEventSession);
                        if (selectedDateOption != null) {
                            textInput.setText(selectedDateOption.getInputValue());
                        }
                        textInput.setHint(option.getOptions());
                        leftLayout.addView(textInput);
                        textInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The picker opens on the field's date, parsed with dashDateFormat
                                // because the saved text contains dashes.
                                Calendar calendar = parseDateToCalendar(textInput.getText().toString());
                                new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int month, int day) {
                                        // Written with dashDateFormat, unlike the multi-text date
                                        // fields.
                                        String date = dashDateFormat.format(new Date(year - 1900, month, day));
                                        // Plain date questions store the dash-formatted text as
                                        // their answer value.
                                        textInput.setText(date);
                                    }
                                }).show(((Activity) context).getFragmentManager(), "DatePicker");
                            }
                        });
                        break;
                    case "single_choice":
                        // The first single-choice option creates the group and later ones join it.
                        // The group itself is added to the layout after the loop, below all other
                        // inputs.
                        if (mSingleChoice == 0) {
                            mSingleChoice++;
                            leftLayout.setVisibility(View.VISIBLE);
                            radioGroup = (RadioGroup) inflater.inflate(R.layout.radio_group, null);
                            RadioButton singleChoiceRadioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                            singleChoiceRadioButton.setTag(option);
                            singleChoiceRadioButton.setText(option.getOptions());
                            radioGroup.addView(singleChoiceRadioButton);
                            Option selectedSingleChoiceOption = findSelectedOption(option, activity.currentEventSession);
                            if (selectedSingleChoiceOption != null) {
                                // Restoring a checked button here happens before the group's
                                // listener exists, so it does not trigger storing or navigation.
                                singleChoiceRadioButton.setChecked(true);
                            }
                        } else {
                            RadioButton singleChoiceRadioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                            singleChoiceRadioButton.setTag(option);
                            singleChoiceRadioButton.setText(option.getOptions());
                            radioGroup.addView(singleChoiceRadioButton);
                            Option selectedSingleChoiceOption = findSelectedOption(option, activity.currentEventSession);
                            if (selectedSingleChoiceOption != null) {
                                singleChoiceRadioButton.setChecked(true);
                            }
                        }
                        break;
                    // Types without a case build nothing but still get the note and the footer
                    // below.
                    default:
                        break;
                }
            }
            if (radioGroup != null) {
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        //checking for last question
                        if (activity.questionCount == activity.questionIndex + 1) {
                            // On the last question hasInputs is cleared, which makes the
                            // jumpToAction call below do nothing; it stays false until a later
                            // render reaches an input case that sets it again.
                            hasInputs = false;
                        }
                        //store answer

                        AssessmentActivity myActivity = (AssessmentActivity) context;
                        // The checked button is looked up through the activity, so the group must
                        // already be on screen when the choice is made.
                        RadioButton rb = myActivity.findViewById(checkedId);
                        ArrayList<View> subViews = collectViews(leftLayout);

                        // Answers are collected and stored as soon as a choice is made, before any
                        // note dialog opens.
                        ArrayList<Option> mCollectedOptions = collectOptions(subViews);
                        if (mCollectedOptions.size() != 0) {
                            question.setAttempted("true");
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                myActivity.clearItemHighlight();
                            }
                        }
                        storeAnswers(mList, mCollectedOptions);
                        if (myActivity.stepCount != 0) {
                            myActivity.stepCount++;
                        }

                        // With a note, the dialog runs the option's action when it is closed;
                        // without one the action runs at once.
                        if (((Option) rb.getTag()).getNote() != null) {
                            showNoteDialog(context, (Option) rb.getTag(), mList);
                        } else {
                            jumpToAction((Option) rb.getTag(), mList);
                        }
                    }
                });
                leftLayout.addView(radioGroup);
            }
            // The question's note is added below the inputs without a tag, so it is never
            // collected.
            if (mQuestion.getNote() != null) {
                TextView textView = (TextView) inflater.inflate(R.layout.note, null);
                textView.setText(mQuestion.getNote());
                leftLayout.addView(textView);
            }
            // The footer is added last, so its buttons follow every input in leftLayout; this code
            // gives its image buttons no tag, so the collectors skip them.
            if (footerVisible) {
                LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.footer, null);
                ImageView nextButton, preButton;
                nextButton = footer.findViewById(R.id.next1);
                preButton = footer.findViewById(R.id.pre1);
                // On the last question the next button shows a tick; the save-and-exit icon set
                // just after takes precedence.
                if (activity.questionCount == activity.questionIndex + 1) {
                    nextButton.setImageResource(R.drawable.tick);
                }
                if (hasActionFlag) {
                    nextButton.setImageResource(R.drawable.ic_save_exit);
                }

                nextButton.setOnClickListener(view -> onNextClicked(mList, context, view));

                preButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When a map editor fragment is registered, back returns to it
                        // without storing answers. Otherwise the answers are stored first and the
                        // activity steps back.
                        if (AssessmentActivity.mapEditorFragment != null) {
                            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                            fragmentTransaction.replace(R.id.item_detail_container, AssessmentActivity.mapEditorFragment).commit();
                        } else {
                            // Answers are stored without any mandatory check before stepping back,
                            // so partly entered input survives going back.
                            saveAnswers(mList);
                            activity.goToPreviousQuestion(null);
                        }
                    }
                });

                leftLayout.addView(footer);
            }
        }
    }

    /**
     * Stores the current answers without any mandatory check, before going back. Does nothing on
     * the first question. On the first pass a question not yet stored is added only if it has been
     * attempted, now or earlier. Later passes do the same and count the step.
     */
    private void saveAnswers(Collection<Question> mList) {
        if (activity.questionIndex == 0) {
            return;
        }
        ArrayList<View> subViews = collectViews(leftLayout);

        ArrayList<Option> mCollectedOptions = collectOptions(subViews);

        if (mCollectedOptions.size() != 0) {
            question.setAttempted("true");
            if (question.getMandatory().equalsIgnoreCase("true")) {
                activity.clearItemHighlight();
            }
        }

        // A question already in the session is always updated, even to an empty answer list; a new
        // one is added only once it has been attempted.
        if (containsQuestion(question, activity.currentEventSession) || question.getAttempted().equalsIgnoreCase("true")) {
            storeAnswers(mList, mCollectedOptions);
        }
        if (activity.stepCount != 0) {
            activity.stepCount++;
        }

    }

    /**
     * Shows the option's note. Closing it through either button runs the option's action. When the
     * action id is above the question count the save-and-exit button replaces OK. Both buttons run
     * the same code, so only the icon differs. A null or empty id and the text "null" show OK;
     * other non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    private void showNoteDialog(final Context context, final Option mOption, final Collection<Question> mList) {
        // The dialog is built on each call and shown without a title.
        final Dialog dialog = new Dialog(context);
        //set up dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customdialog);
        //display checked option note
        TextView checkedOption = dialog.findViewById(R.id.text1);
        checkedOption.setText(mOption.getNote());
        Button ok = dialog.findViewById(R.id.dialogButtonOK);
        ImageButton saveAndExit = dialog.findViewById(R.id.saveAndExit);

        //choose which button to show
        if (mOption.getActionsid() != null && !mOption.getActionsid().isEmpty() && !mOption.getActionsid().equals("null") && activity.questionCount < Integer.valueOf(mOption.getActionsid())) {
            // Reached when the id is a number above the question count. Example: with 12 questions
            // an id of 1000 lands here, while an id of 5 takes the OK branch.
            saveAndExit.setVisibility(View.VISIBLE);
            ok.setVisibility(View.GONE);
        } else {
            saveAndExit.setVisibility(View.GONE);
            ok.setVisibility(View.VISIBLE);
        }

        saveAndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                jumpToAction(mOption, mList);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                jumpToAction(mOption, mList);
            }
        });

        dialog.show();
    }

    /**
     * Draws the edit view for one stored answer in the report dialog. For each option it builds
     * the inputs of the option's question type and refills them from the given event session; seat
     * and map answers are shown as pictures only and suppress the save button. The save button
     * collects with collectReportOptions, checks the answer with isMissingMandatory and, if
     * allowed, replaces the options of the question at the selection's frame index.
     */
    void renderDialogContent(DialogFragment mFragment,
                             View inflatedView,
                             ArrayList<Option> options,
                             Context context,
                             LayoutInflater inflater,
                             ViewGroup container,
                             AssessmentSession session,
                             final EventSession mEventSession,
                             final DialogSelection mDialogSelection) {
        leftLayout = inflatedView.findViewById(R.id.left);
        rightLayout = inflatedView.findViewById(R.id.right);
        // Created here because the save button's collectReportOptions clears and fills it.
        reportOptions = new ArrayList<Option>();
        // Reset so single-choice buttons of an earlier render do not join this dialog's group.
        radioGroup = null;
        int mSingleChoice = 0;
        int mIndex = 0;
        {
            for (int k = 0; k < options.size(); k++) {
                // A local option, unlike renderQuestions, so each listener sees the option of its
                // own iteration.
                Option option = options.get(k);
                option.setImages(new ArrayList<byte[]>());
                // The switch follows the option's question type, so every option passed in must
                // have its question set.
                switch (option.getQuestion().getType()) {
                    case "seat": {
                        leftLayout.setVisibility(View.VISIBLE);
                        ImageView seatView = (ImageView) inflater.inflate(R.layout.picture_view, null);
                        // footerVisible is never set back to true, so this instance adds no save
                        // button or footer from now on.
                        footerVisible = false;
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            ArrayList<byte[]> compressedImages = mOption.getImages();
                            // Every decodable image is set on the same view, so the last one in
                            // the list is what shows.
                            for (int index = 0; index < compressedImages.size(); index++) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(compressedImages.get(index), 0, compressedImages.get(index).length);
                                if (bitmap != null) {
                                    seatView.setImageBitmap(bitmap);
                                }
                            }
                        }
                        leftLayout.addView(seatView);
                        break;
                    }
                    case "map": {
                        ImageView mapView = (ImageView) inflater.inflate(R.layout.picture_view, null);
                        leftLayout.setVisibility(View.VISIBLE);
                        footerVisible = false;
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            ArrayList<byte[]> compressedImages = mOption.getImages();
                            for (int index = 0; index < compressedImages.size(); index++) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(compressedImages.get(index), 0, compressedImages.get(index).length);
                                if (bitmap != null) {
                                    option.setType("map");
                                    mapView.setTag(option);
                                    mapView.setImageBitmap(bitmap);
                                }
                            }
                        }
                        leftLayout.addView(mapView);
                        break;
                    }
                    case "text": {
                        leftLayout.setVisibility(View.VISIBLE);
                        final EditText textInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            textInput.setText(mOption.getInputValue());
                        }
                        textInput.setTag(option);
                        textInput.setHint(option.getOptions());
                        leftLayout.addView(textInput);
                        break;
                    }
                    case "time": {
                        leftLayout.setVisibility(View.VISIBLE);
                        final EditText timeInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            timeInput.setText(mOption.getInputValue());
                        }
                        timeInput.setCompoundDrawablePadding(16);
                        timeInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
                        timeInput.setTag(option);
                        timeInput.setHint(option.getOptions());
                        timeInput.setFocusable(false);
                        timeInput.setClickable(true);
                        timeInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the static helper, which opens the picker through the
                                // dialog fragment's activity.
                                showTimePicker(timeInput, mFragment, view);
                            }
                        });
                        leftLayout.addView(timeInput);
                        break;
                    }
                    case "date": {
                        leftLayout.setVisibility(View.VISIBLE);
                        final EditText dateInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            dateInput.setText(mOption.getInputValue());
                        }
                        dateInput.setTag(option);
                        dateInput.setCompoundDrawablePadding(16);
                        dateInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0);
                        dateInput.setHint(option.getOptions());
                        dateInput.setFocusable(false);
                        dateInput.setClickable(true);
                        dateInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Calendar calendar = parseDateToCalendar(dateInput.getText().toString());
                                new DatePickerFragment(calendar, (view1, year, month, day) ->
                                        dateInput.setText(dashDateFormat.format(new Date(year - 1900, month, day)))).show(mFragment.getActivity().getFragmentManager(), "DatePicker");
                                Toast.makeText(mFragment.getActivity(), "DatePicker", Toast.LENGTH_SHORT).show();
                            }
                        });
                        leftLayout.addView(dateInput);
                        break;
                    }
                    case "complete_address": {
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout completeAddressLayout = (LinearLayout) inflater.inflate(R.layout.addressbox, null);
                        EditText completeNameInput = completeAddressLayout.findViewById(R.id.name);
                        EditText completeAddressLine1 = completeAddressLayout.findViewById(R.id.address1);
                        EditText completeAddressLine2 = completeAddressLayout.findViewById(R.id.address2);
                        EditText completeZipInput = completeAddressLayout.findViewById(R.id.zip);
                        EditText completeCityInput = completeAddressLayout.findViewById(R.id.city);
                        EditText completeStateInput = completeAddressLayout.findViewById(R.id.state);
                        EditText completePhoneInput = completeAddressLayout.findViewById(R.id.phone);
                        EditText completeEmailInput = completeAddressLayout.findViewById(R.id.email);
                        completeNameInput.setVisibility(View.VISIBLE);
                        completePhoneInput.setVisibility(View.VISIBLE);
                        completeEmailInput.setVisibility(View.VISIBLE);
                        Option completeAddressOption = findSelectedOption(option, mEventSession);
                        if (completeAddressOption != null) {
                            Address mAddress;
                            try {
                                mAddress = (Address) new CommonClass().bytesToObjectAddress(completeAddressOption.getAddress());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                                mAddress = null;
                            }
                            if (mAddress != null) {
                                if (mAddress.getName() != null) {
                                    completeNameInput.setText(mAddress.getName());
                                }
                                if (mAddress.getAddress1() != null) {
                                    completeAddressLine1.setText(mAddress.getAddress1());
                                }
                                if (mAddress.getAddress2() != null) {
                                    completeAddressLine2.setText(mAddress.getAddress2());
                                }
                                if (mAddress.getZip() != null) {
                                    completeZipInput.setText(mAddress.getZip());
                                }
                                if (mAddress.getCity() != null) {
                                    completeCityInput.setText(mAddress.getCity());
                                }
                                if (mAddress.getState() != null) {
                                    completeStateInput.setText(mAddress.getState());
                                }
                                if (mAddress.getPhone() != null) {
                                    completePhoneInput.setText(mAddress.getPhone());
                                }
                                if (mAddress.getEmail() != null) {
                                    completeEmailInput.setText(mAddress.getEmail());
                                }
                            }
                        }
                        completeNameInput.setTag(option);
                        completeAddressLine1.setTag(option);
                        completeAddressLine2.setTag(option);
                        completeZipInput.setTag(option);
                        completeCityInput.setTag(option);
                        completeStateInput.setTag(option);
                        completePhoneInput.setTag(option);
                        completeEmailInput.setTag(option);
                        completeAddressLayout.setTag(option);
                        leftLayout.addView(completeAddressLayout);
                        break;
                    }
                    case "complete_contact": {
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout completeContactLayout = (LinearLayout) inflater.inflate(R.layout.contact_info, null);
                        // Only this case updates the nameInput and addressLine1 fields; the other
                        // address cases of this method use locals.
                        nameInput = completeContactLayout.findViewById(R.id.firstname);
                        EditText lastNameInput = completeContactLayout.findViewById(R.id.lastname);
                        addressLine1 = completeContactLayout.findViewById(R.id.address1);
                        EditText addressLine2 = completeContactLayout.findViewById(R.id.address2);
                        EditText zipInput = completeContactLayout.findViewById(R.id.zip);
                        EditText cityInput = completeContactLayout.findViewById(R.id.city);
                        EditText stateInput = completeContactLayout .findViewById(R.id.state);
                        EditText phoneInput = completeContactLayout.findViewById(R.id.phone);
                        EditText emailInput = completeContactLayout.findViewById(R.id.email);
                        EditText commentInput = completeContactLayout.findViewById(R.id.comment);
                        EditText locationInput = completeContactLayout.findViewById(R.id.location);
                        CheckBox claimCheckBox = completeContactLayout.findViewById(R.id.claim);
                        CheckBox onVehicleCheckBox = completeContactLayout.findViewById(R.id.onVehicle);
                        CheckBox offVehicleCheckBox = completeContactLayout.findViewById(R.id.offVehicle);
                        CheckBox witnessCheckBox = completeContactLayout.findViewById(R.id.witness);
                        Option completeContactOption = findSelectedOption(option, mEventSession);
                        if (completeContactOption != null) {
                            Address address;
                            try {
                                address = (Address) new CommonClass().bytesToObjectAddress(completeContactOption.getAddress());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                                address = null;
                            }
                            if (address != null) {
                                if (address.getFirstName() != null) {
                                    nameInput.setText(address.getFirstName());
                                }
                                if (address.getLastName() != null) {
                                    lastNameInput.setText(address.getLastName());
                                }
                                if (address.getAddress1() != null) {
                                    addressLine1.setText(address.getAddress1());
                                }
                                if (address.getAddress2() != null) {
                                    addressLine2.setText(address.getAddress2());
                                }
                                if (address.getZip() != null) {
                                    zipInput.setText(address.getZip());
                                }
                                if (address.getCity() != null) {
                                    cityInput.setText(address.getCity());
                                }
                                if (address.getState() != null) {
                                    stateInput.setText(address.getState());
                                }
                                if (address.getPhone() != null) {
                                    phoneInput.setText(address.getPhone());
                                }
                                if (address.getEmail() != null) {
                                    emailInput.setText(address.getEmail());
                                }
                                if (address.getComment() != null) {
                                    commentInput.setText(address.getComment());
                                }
                                if (address.getLocation() != null) {
                                    locationInput.setText(address.getLocation());
                                }
                                claimCheckBox.setChecked(address.isClaim());
                                offVehicleCheckBox.setChecked(address.isOffVehicle());
                                onVehicleCheckBox.setChecked(address.isOnVehicle());
                                witnessCheckBox.setChecked(address.isWitness());
                            }
                        }
                        nameInput.setTag(option);
                        lastNameInput.setTag(option);
                        addressLine1.setTag(option);
                        addressLine2.setTag(option);
                        zipInput.setTag(option);
                        cityInput.setTag(option);
                        stateInput.setTag(option);
                        phoneInput.setTag(option);
                        emailInput.setTag(option);
                        commentInput.setTag(option);
                        locationInput.setTag(option);
                        claimCheckBox.setTag(option);
                        offVehicleCheckBox.setTag(option);
                        onVehicleCheckBox.setTag(option);
                        witnessCheckBox.setTag(option);
                        completeContactLayout.setTag(option);
                        leftLayout.addView(completeContactLayout);
                        break;
                    }
                    case "address": {
                        leftLayout.setVisibility(View.VISIBLE);
                        LinearLayout addressBoxLayout = (LinearLayout) inflater.inflate(R.layout.addressbox, null);
                        EditText addressLine1 = addressBoxLayout.findViewById(R.id.address1);
                        EditText addressLine2 = addressBoxLayout.findViewById(R.id.address2);
                        EditText zipInput = addressBoxLayout.findViewById(R.id.zip);
                        EditText cityInput = addressBoxLayout.findViewById(R.id.city);
                        EditText stateInput = addressBoxLayout.findViewById(R.id.state);
                        Option mAddressOption = findSelectedOption(option, mEventSession);
                        if (mAddressOption != null) {
                            Address address = null;
                            try {
                                address = (Address) new CommonClass().bytesToObjectAddress(mAddressOption.getAddress());
                            } catch (Exception e) {
                                FirebasePostException.POSTEXCEPTION(e);
                            }
                            if (address != null) {
                                if (address.getAddress1() != null) {
                                    addressLine1.setText(address.getAddress1());
                                }
                                if (address.getAddress2() != null) {
                                    addressLine2.setText(address.getAddress2());
                                }
                                if (address.getZip() != null) {
                                    zipInput.setText(address.getZip());
                                }
                                if (address.getCity() != null) {
                                    cityInput.setText(address.getCity());
                                }
                                if (address.getState() != null) {
                                    stateInput.setText(address.getState());
                                }
                            }
                        }
                        addressLine1.setTag(option);
                        addressLine2.setTag(option);
                        zipInput.setTag(option);
                        cityInput.setTag(option);
                        stateInput.setTag(option);
                        addressBoxLayout.setTag(option);
                        leftLayout.addView(addressBoxLayout);
                        break;
                    }
                    case "text_area": {
                        leftLayout.setVisibility(View.VISIBLE);
                        EditText textArea = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                        Activity hostActivity = (AssessmentActivity) context;
                        LinearLayout.LayoutParams textAreaParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 200);
                        textArea.setMinWidth(270);
                        textArea.setBackground(hostActivity.getApplicationContext().getResources().getDrawable(R.drawable.layout_bg));
                        textArea.setLayoutParams(textAreaParams);
                        Option mTextAreaOption = findSelectedOption(option, mEventSession);
                        if (mTextAreaOption != null) {
                            textArea.setText(mTextAreaOption.getInputValue());
                        }
                        option.setType("text_area");
                        textArea.setTag(option);
                        textArea.setHint(option.getOptions());
                        leftLayout.addView(textArea);
                        break;
                    }
                    case "multi_select": {
                        leftLayout.setVisibility(View.VISIBLE);
                        final CheckBox mCheckBox =
                                (CheckBox) inflater.inflate(R.layout.check_box, null);
                        Option selectedOption =
                                findSelectedOption(option, mEventSession);
                        if (selectedOption != null) {
                            mCheckBox.setChecked(true);
                        }
                        option.setType("multi_select");
                        mCheckBox.setTag(option);
                        mCheckBox.setText(option.getOptions());

                        leftLayout.addView(mCheckBox);
                        break;
                    }
                    case "picture": {
                        leftLayout.setVisibility(View.VISIBLE);
                        // The dialog cannot be cancelled while a picture answer is being edited.
                        mFragment.setCancelable(false);
                        final HorizontalScrollView mScrollView = (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                        final LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.multiple_images, null);
                        Option mOption = findSelectedOption(option, mEventSession);
                        if (mOption != null) {
                            HashMap<Integer, byte[]> imageMap = mOption.getImages_with_key();
                            List<Integer> imageKeys = new ArrayList<Integer>();
                            imageKeys.addAll(imageMap.keySet());
                            for (int index = 0; index < imageKeys.size(); index++) {
                                // Keys mapped to null are skipped, as in renderQuestions.
                                if (imageMap.get(imageKeys.get(index)) == null) continue;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageMap.get(imageKeys.get(index)), 0, imageMap.get(imageKeys.get(index)).length);
                                final ImageView imageView = (ImageView) inflater.inflate(R.layout.picture_view, null);
                                // Thumbnails carry the saved option as their tag and are handed it
                                // on tap, so edits and collection both work on that one option.
                                final Option mSelectedOption = mOption;
                                imageView.setTag(mSelectedOption);
                                final LinearLayout.LayoutParams layoutParams =
                                        new LinearLayout.LayoutParams(200, 200);
                                layoutParams.setMargins(5, 5, 5, 5);
                                imageView.setLayoutParams(layoutParams);
                                imageView.setImageBitmap(bitmap);
                                imageView.setId(imageKeys.get(index));
                                imageView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        AssessmentActivity mActivity = (AssessmentActivity) context;
                                        DialogFragment newFragment =
                                                new ImageActionDialogFragment(context,
                                                        imageView,
                                                        mLinearLayout,
                                                        inflater,
                                                        mSelectedOption);
                                        newFragment.show(mActivity.getSupportFragmentManager(), null);
                                    }
                                });

                                mLinearLayout.addView(imageView);
                            }
                            // The add button then works on the saved option, so new photos join
                            // the existing ones rather than a fresh option.
                            option = mOption;
                        }
                        final ImageView mEditImageView = (ImageView) inflater.inflate(R.layout.picture_view, null);
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
                        layoutParams.setMargins(5, 5, 5, 5);
                        mEditImageView.setLayoutParams(layoutParams);
                        final Option finalOption = option;
                        mEditImageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AssessmentActivity mActivity = (AssessmentActivity) context;
                                mActivity.showPhotoChoiceDialogMultiple(mActivity,
                                        mEditImageView,
                                        mLinearLayout,
                                        inflater,
                                        finalOption,
                                        0);
                            }
                        });
                        // The add button leads the thumbnails in the row.
                        mLinearLayout.addView(mEditImageView, 0);
                        mScrollView.addView(mLinearLayout);
                        leftLayout.addView(mScrollView);
                        break;
                    }
                    case "multi_text": {
                        leftLayout.setVisibility(View.VISIBLE);
                        View divider;
                        final HorizontalScrollView mHorizontalScrollView = (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                        LinearLayout horizontalLayout = new LinearLayout(context);
                        LinearLayout.LayoutParams mLParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                        horizontalLayout.setHorizontalScrollBarEnabled(true);
                        LinearLayout.LayoutParams dividerParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        1);
                        final LinearLayout.LayoutParams mEditTextParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        final LinearLayout.LayoutParams mDateParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        {
                            horizontalLayout.setLayoutParams(mLParams);
                            divider = new View(context);
                            divider.setLayoutParams(dividerParams);
                            dividerParams.setMargins(0, 15, 0, 15);
                            ArrayList<Option> multiOptionFields = findOptionsById(option, mEventSession);
                            // A null label gives no fields, as in renderQuestions.
                            for (String field : option.getOptions() == null ? new String[0] : option.getOptions().split(";")) {
                                if (field.equalsIgnoreCase("First day off")) {
                                    firstDateView = (TextView) inflater.inflate(R.layout.textview_with_date, null);
                                    firstDateView.setId(option.getId() + mIndex);
                                    // Each field marks the option as multi-text so the collectors
                                    // store the field's hint as the answer's name.
                                    option.setType("multi_text");
                                    firstDateView.setTag(option);
                                    firstDateView.setHint(field);
                                    mDateParams.setMarginStart(5);
                                    firstDateView.setLayoutParams(mDateParams);
                                    firstDateView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Calendar calendar = parseDateToCalendar(firstDateView.getText().toString());
                                            new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                                                    firstDateView.setText(monthDateFormat.format(new Date(year - 1900, month, dayOfMonth)));
                                                    computeDayCount(context);
                                                }
                                            }).show(((Activity) context).getFragmentManager(), "DatePicker");
                                        }
                                    });
                                    horizontalLayout.addView(firstDateView);
                                    ++mIndex;
                                    restoreInputValue(multiOptionFields, null, firstDateView);
                                } else if (field.equalsIgnoreCase("Day returned")) {
                                    lastDateView = (TextView) inflater.inflate(R.layout.textview_with_date, null);
                                    lastDateView.setId(option.getId() + mIndex);
                                    option.setType("multi_text");
                                    lastDateView.setTag(option);
                                    lastDateView.setHint(field);
                                    mDateParams.setMarginStart(5);
                                    lastDateView.setLayoutParams(mDateParams);
                                    lastDateView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Calendar calendar = parseDateToCalendar(lastDateView.getText().toString());
                                            new DatePickerFragment(calendar, new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                                                    lastDateView.setText(monthDateFormat.format(new Date(year - 1900, month, dayOfMonth)));
                                                    computeDayCount(context);
                                                }
                                            }).show(((Activity) context).getFragmentManager(), "DatePicker");
                                        }
                                    });
                                    horizontalLayout.addView(lastDateView);
                                    ++mIndex;
                                    restoreInputValue(multiOptionFields, null, lastDateView);
                                } else if (field.equalsIgnoreCase("Number of calendar days off")) {
                                    dayCountView = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                                    dayCountView.setId(option.getId() + mIndex);
                                    option.setType("multi_text");
                                    dayCountView.setTag(option);
                                    dayCountView.setHint(field);
                                    dayCountView.setMinimumWidth(200);
                                    dayCountView.setMaxWidth(400);
                                    dayCountView.setSingleLine(true);
                                    mEditTextParams.setMargins(5, 0, 5, 0);
                                    dayCountView.setLayoutParams(mEditTextParams);
                                    horizontalLayout.addView(dayCountView);
                                    ++mIndex;
                                    // The day-count EditText is passed as the first argument here,
                                    // unlike renderQuestions; both paths match on the hint, so the
                                    // result is the same.
                                    restoreInputValue(multiOptionFields, dayCountView, null);
                                } else {
                                    EditText fieldInput = (EditText) inflater.inflate(R.layout.edittext_layout, null);
                                    fieldInput.setId(option.getId() + mIndex);
                                    option.setType("multi_text");
                                    fieldInput.setTag(option);
                                    fieldInput.setHint(field);
                                    fieldInput.setMinimumWidth(200);
                                    fieldInput.setMaxWidth(350);
                                    fieldInput.setSingleLine(true);
                                    fieldInput.setPadding(10, 7, 7, 10);
                                    mEditTextParams.setMargins(5, 0, 5, 0);
                                    fieldInput.setLayoutParams(mEditTextParams);
                                    horizontalLayout.addView(fieldInput);
                                    ++mIndex;
                                    restoreInputValue(multiOptionFields, fieldInput, null);
                                }
                            }
                        }
                        mHorizontalScrollView.addView(horizontalLayout);
                        leftLayout.addView(mHorizontalScrollView);
                        leftLayout.addView(divider);
                        break;
                    }
                    case "single_choice": {
                        // Mirrors renderQuestions, but the group gets no listener, so a choice
                        // here only changes what the save button collects.
                        if (mSingleChoice == 0) {
                            mSingleChoice++;
                            leftLayout.setVisibility(View.VISIBLE);
                            radioGroup = (RadioGroup) inflater.inflate(R.layout.radio_group, null);
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                            radioButton.setTag(option);
                            radioButton.setText(option.getOptions());
                            radioGroup.addView(radioButton);
                            Option selectedOption = findSelectedOption(option, mEventSession);
                            if (selectedOption != null) {
                                radioButton.setChecked(true);
                            }
                        } else {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.radio_button, null);
                            radioButton.setTag(option);
                            radioButton.setText(option.getOptions());
                            radioGroup.addView(radioButton);
                            Option selectedOption = findSelectedOption(option, mEventSession);
                            if (selectedOption != null) {
                                radioButton.setChecked(true);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (radioGroup != null) {
                leftLayout.addView(radioGroup);
            }

            if (footerVisible) {
                LinearLayout mLayout = (LinearLayout)
                        inflater.inflate(R.layout.savebutton, null);
                // The whole save layout is the click target.
                mLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ArrayList<View> mViews = collectViews(leftLayout);
                        ArrayList<Option> mCollectedOptions = collectReportOptions(mViews);
                        ArrayList<Question> questionCollection = (ArrayList<Question>) mEventSession.getFormQuestions();
                        // The question is picked by the frame index the report frame stored, so
                        // that index must still point into this session's question list.
                        saveBlocked = isMissingMandatory(context, questionCollection.get(mDialogSelection.getFrameIndex()), mCollectedOptions);
                        if (!saveBlocked) {
                            // Only when nothing mandatory is missing are the answers stored and
                            // the dialog closed; otherwise the check's toast is all that shows and
                            // the dialog stays open for correction.
                            questionCollection.get(mDialogSelection.getFrameIndex()).setMformOption(mCollectedOptions);
                            AssessmentActivity mActivity = (AssessmentActivity) context;
                            mActivity.groupOpened = true;
                            mActivity.editingReport = false;
                            mActivity.showGroupFragment();
                            mFragment.getDialog().dismiss();
                        }
                    }
                });
                leftLayout.addView(mLayout);
            }
        }
    }

    /**
     * Moves on from the first collected answer's action id. A numeric id below the question count
     * is a jump to that question; anything else, including no answers, null, empty text or the
     * word null, moves on in order with a flag saying whether the question being left is the last.
     * Example: with 12 questions an id of 5 shows question 5, while 12 or 1000 moves on in order.
     * Other text that is not a number makes parseInt throw.
     */
    public void navigateNext(ArrayList<Option> mCollectedOptions) {
        if (mCollectedOptions != null) {
            if (mCollectedOptions.size() > 0) {
                if (mCollectedOptions.get(0).getActionsid() != null
                        && !mCollectedOptions.get(0).getActionsid().equals("null")) {
                    if (mCollectedOptions.size() != 0 &&
                            mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty()) {
                        if (activity.questionCount > Integer.parseInt(mCollectedOptions.get(0).getActionsid())) {
                            // A jump is never flagged as leaving the last question.
                            activity.showQuestion(Integer.valueOf(mCollectedOptions.get(0).getActionsid()), true, false);
                        } else {
                            // Last means questionIndex plus one equals the count; example: index
                            // 11 of 12 questions gives true.
                            boolean lastQuestion = activity.questionCount == activity.questionIndex + 1;
                            activity.showQuestion(null, true, lastQuestion);
                        }
                    } else {
                        boolean lastQuestion = activity.questionCount == activity.questionIndex + 1;
                        activity.showQuestion(null, true, lastQuestion);
                    }
                } else {
                    boolean lastQuestion = activity.questionCount == activity.questionIndex + 1;
                    activity.showQuestion(null, true, lastQuestion);
                }
            } else {
                boolean lastQuestion = activity.questionCount == activity.questionIndex + 1;
                activity.showQuestion(null, true, lastQuestion);
            }
        } else {
            boolean lastQuestion = activity.questionCount == activity.questionIndex + 1;
            activity.showQuestion(null, true, lastQuestion);
        }
    }

    /**
     * Carries out an option's action: it collects and stores the current answers, then either
     * saves and closes the event or runs the checks and navigation of onNextClicked. Nothing at
     * all happens while hasInputs is false.
     */
    public void jumpToAction(Option mOption, Collection<Question> mList) {
        if (hasInputs) {
            ArrayList<View> mViews = collectViews(leftLayout);
            ArrayList<Option> mCollectedOptions = collectOptions(mViews);
            // The first branch needs the first collected answer's action id to be a number above
            // the question count. Example: with 12 questions and a first answer whose id is 1000,
            // this holds.
            if (mCollectedOptions.size() != 0 && mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty() && !mCollectedOptions.get(0).getActionsid().equals("null") && activity.questionCount < Integer.valueOf(mCollectedOptions.get(0).getActionsid())) {
                // The given option's id must also point past the questions for save-and-exit. Here
                // it must be numeric, since null or other text makes Integer.valueOf throw.
                if (activity.questionCount < Integer.valueOf(mOption.getActionsid())) {
                    if (mCollectedOptions.size() != 0) {
                        question.setAttempted("true");
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            activity.clearItemHighlight();
                        }
                    }
                    storeAnswers(mList, mCollectedOptions);
                    if (activity.stepCount != 0) {
                        activity.stepCount++;
                    }
                    // On save-and-exit the mandatory checks only warn: the toasts and field errors
                    // show, but the event is closed below whatever they find.
                    switch (question.getType()) {
                        case "picture":
                        case "multi_select":
                            // Warns whenever the question is mandatory, without looking at the
                            // answers.
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            }
                            break;
                        case "address":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (addressLine1.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    addressLine1.requestFocus();
                                    addressLine1.setError("Required Field");
                                }
                            }
                            break;
                        case "text_area":
                        case "text":
                        case "date":
                        case "time":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (textInput.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    textInput.requestFocus();
                                    textInput.setError("Required Field");
                                }
                            }
                            break;
                        case "complete_address":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (nameInput.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    nameInput.requestFocus();
                                    nameInput.setError("Required Field");
                                } else if (addressLine1.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_LONG).show();
                                    addressLine1.requestFocus();
                                    addressLine1.setError("Required Field");
                                }
                            }
                            break;
                        case "multi_text":
                            if (mCollectedOptions.size() > 0) {
                                boolean isAttempted = false;
                                for (Option mAOption : mCollectedOptions) {
                                    if (!mAOption.getInputValue().isEmpty()) {
                                        isAttempted = true;
                                        break;
                                    }
                                }
                                if (question.getMandatory().equalsIgnoreCase("true") && !isAttempted) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case "single_choice":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            }
                            break;
                    }

                    // Closes the event in every case of this branch, appending the current event
                    // session and returning to the group screen.
                    activity.highlightCurrentItem();
                    ArrayList<EventSession> mEventSessions = activity.session.getEventSessions();
                    mEventSessions.add(activity.currentEventSession);
                    activity.session.setEventSessions(mEventSessions);
                    activity.newSession = false;
                    activity.groupOpened = true;
                    activity.showGroupFragment();
                } else {
                    // The first answer points past the questions but the given option does not, so
                    // the answers are stored and the checks and navigation follow.
                    if (mCollectedOptions.size() != 0) {
                        question.setAttempted("true");
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            activity.clearItemHighlight();
                        }
                    }

                    storeAnswers(mList, mCollectedOptions);
                    if (activity.stepCount != 0) {
                        activity.stepCount++;
                    }
                    switch (question.getType()) {
                        case "picture":
                        case "multi_select":
                            if (mCollectedOptions.size() == 0) {
                                if (question.getMandatory().equalsIgnoreCase("true")) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                            break;
                        case "address":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (addressLine1.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    addressLine1.requestFocus();
                                    addressLine1.setError("Required Field");
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                            break;
                        case "complete_address":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (nameInput.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    nameInput.requestFocus();
                                    nameInput.setError("Required Field");
                                } else if (addressLine1.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_LONG).show();
                                    addressLine1.requestFocus();
                                    addressLine1.setError("Required Field");
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                            break;
                        case "text":
                        case "text_area":
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                if (textInput.getText().toString().isEmpty()) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                    textInput.requestFocus();
                                    textInput.setError("Required Field");
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                            break;
                        case "multi_text":
                            if (mCollectedOptions.size() > 0) {
                                boolean isAttempted = false;
                                for (Option mAOption : mCollectedOptions) {
                                    if (!mAOption.getInputValue().isEmpty()) {
                                        isAttempted = true;
                                        break;
                                    }
                                }
                                if (question.getMandatory().equalsIgnoreCase("true") && !isAttempted) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            }
                            break;
                        case "single_choice":
                            if (mCollectedOptions.size() != 0) {
                                if (mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty()) {
                                    // Within this branch the first answer's id already exceeds the
                                    // question count, so the flag passed here is true. Example:
                                    // with 12 questions and id 1000, showQuestion receives 1000
                                    // and true.
                                    activity.showQuestion(Integer.valueOf(mCollectedOptions.get(0).getActionsid()), true,
                                            activity.questionCount < Integer.valueOf(mCollectedOptions.get(0).getActionsid()));
                                } else {
                                    activity.showQuestion(null, true, false);
                                }
                            } else {
                                if (question.getMandatory().equalsIgnoreCase("true")) {
                                    Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                } else {
                                    activity.showQuestion(null, true, false);
                                }
                            }
                            break;
                    }
                    // Checked after navigation, as in onNextClicked, so it sees the index that
                    // navigation left.
                    if (activity.questionCount == activity.questionIndex) {
                        activity.highlightCurrentItem();
                        ArrayList<EventSession> mEventSessions = activity.session.getEventSessions();
                        mEventSessions.add(activity.currentEventSession);
                        activity.session.setEventSessions(mEventSessions);
                        activity.newSession = false;
                        activity.groupOpened = true;
                        activity.showGroupFragment();
                    }
                }
            } else {
                // Neither test pointed past the questions, so this path mirrors onNextClicked
                // after its jump test.
                if (mCollectedOptions.size() != 0) {
                    question.setAttempted("true");
                    if (question.getMandatory().equalsIgnoreCase("true")) {
                        activity.clearItemHighlight();
                    }
                }
                storeAnswers(mList, mCollectedOptions);
                if (activity.stepCount != 0) {
                    activity.stepCount++;
                }
                // Types without a case here lead to no navigation on this path.
                switch (question.getType()) {
                    case "picture":
                    case "multi_select":
                        if (mCollectedOptions.size() == 0) {
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                        break;
                    case "complete_address":
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            if (nameInput.getText().toString().isEmpty()) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                nameInput.requestFocus();
                                nameInput.setError("Required Field");
                            } else if (addressLine1.getText().toString().isEmpty()) {
                                Toast.makeText(context, "This is a mandatory question", Toast.LENGTH_LONG).show();
                                addressLine1.requestFocus();
                                addressLine1.setError("Required Field");
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                        break;
                    case "address":
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            if (addressLine1.getText().toString().isEmpty()) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                addressLine1.requestFocus();
                                addressLine1.setError("Required Field");
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                        break;
                    case "text_area":
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            if (textInput.getText().toString().isEmpty()) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                textInput.requestFocus();
                                textInput.setError("Required Field");
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                        break;
                    case "text":
                        if (question.getMandatory().equalsIgnoreCase("true")) {
                            if (textInput.getText().toString().isEmpty()) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                                textInput.requestFocus();
                                textInput.setError("Required Field");
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            navigateNext(mCollectedOptions);
                        }
                        break;
                    case "multi_text":
                        if (mCollectedOptions.size() > 0) {
                            boolean isAttempted = false;
                            for (Option mAOption : mCollectedOptions) {
                                if (!mAOption.getInputValue().isEmpty()) {
                                    isAttempted = true;
                                    break;
                                }
                            }
                            if (question.getMandatory().equalsIgnoreCase("true") && !isAttempted) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        }
                        break;
                    case "single_choice":
                        if (mCollectedOptions.size() != 0) {
                            if (mCollectedOptions.get(0).getActionsid() != null && !mCollectedOptions.get(0).getActionsid().isEmpty() && !mCollectedOptions.get(0).getActionsid().equals("null")) {
                                if (activity.questionCount < Integer.valueOf(mCollectedOptions.get(0).getActionsid())) {
                                    navigateNext(mCollectedOptions);
                                } else {
                                    navigateNext(mCollectedOptions);
                                }
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        } else {
                            if (question.getMandatory().equalsIgnoreCase("true")) {
                                Toast.makeText(context, "This is a mandatory question!", Toast.LENGTH_LONG).show();
                            } else {
                                navigateNext(mCollectedOptions);
                            }
                        }
                        break;
                }
                if (activity.questionCount == activity.questionIndex) {
                    activity.highlightCurrentItem();
                    ArrayList<EventSession> mEventSessions = activity.session.getEventSessions();
                    mEventSessions.add(activity.currentEventSession);
                    activity.session.setEventSessions(mEventSessions);
                    activity.newSession = false;
                    activity.groupOpened = true;
                    activity.showGroupFragment();
                }
            }
        }
    }

    // Restores a saved multi-text value into the field whose hint names it.
    void restoreInputValue(ArrayList<Option> options,
                           EditText mField,
                           TextView mDateView) {
        // A null list leaves the view unchanged.
        if (options != null) {
            for (int optionCount = 0; optionCount < options.size(); optionCount++) {
                // A non-null mField is matched by its hint; otherwise mDateView is used and must
                // not be null. The first option whose name equals the hint, ignoring case,
                // supplies the text, and later matches are ignored.
                if (mField != null) {
                    if (mField.getHint().toString().equalsIgnoreCase(options.get(optionCount).getOptionName())) {
                        mField.setText(options.get(optionCount).getInputValue());
                        break;
                    }
                } else {
                    if (mDateView.getHint().toString().equalsIgnoreCase(options.get(optionCount).getOptionName())) {
                        mDateView.setText(options.get(optionCount).getInputValue());
                        break;
                    }
                }
            }
        }
    }
}

/*
 * Shows one seat-marking question with the seat image held by AssessmentActivity, opens a marking
 * screen on edit, and on next stores a snapshot of the marked layout as the answer. The
 * constructor with arguments supplies the host, the session's question list, the question, its
 * option and the session. The empty constructor leaves these null, and onCreate then removes the
 * fragment. On next, layout l1 is captured as a JPEG and wrapped in a copy of the option, which is
 * attached to a new or already stored question. The event session then finishes, or the screen
 * moves to the question named by the option's action id.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.MarkSeatActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class SeatImageFragment extends Fragment {

	ImageView seatImageView;
	LinearLayout layout;
	/**
	 * Static, so it outlives this fragment; next marks the stored option as edited when it is set
	 * and then clears it.
	 */
	public static boolean seatEdited;
	AssessmentActivity activity;

	Collection<Question> formQuestions;
	Question question;
	Option option;
	AssessmentSession session;

	/**
	 * Lays the view out at 0,0 with the given size and draws it into a new ARGB_8888 bitmap; the
	 * view keeps those bounds afterwards, and a zero width or height makes createBitmap throw.
	 */
	public static Bitmap captureView(View view, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.layout(0, 0, width, height);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Leaves activity, question and option null, as when the system recreates the fragment after
	 * the process ended; such a fragment removes itself and shows nothing.
	 */
	public SeatImageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A retained instance keeps the constructor's fields through configuration changes; only a
		// rebuilt process comes through the empty constructor.
		setRetainInstance(true);
		if (activity == null) {
			// Allowing state loss lets the removal commit even if the host's state is already
			// saved.
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
									   Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_seat_image_edit, container, false);
		ImageView next = v.findViewById(R.id.next1);
		ImageView pre = v.findViewById(R.id.pre1);
		ImageView edit = v.findViewById(R.id.edit);
		TextView tvQues = v.findViewById(R.id.tv_Ques);
		TextView tvNote = v.findViewById(R.id.tv_Note);

		seatImageView = v.findViewById(R.id.seatImage);

		tvQues.setText(question.getText());
		tvNote.setText(question.getNote());

		layout = v.findViewById(R.id.l1);

		// AssessmentActivity.decodedImage is a static bitmap, so this shows whatever image the
		// activity currently holds.
		BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), AssessmentActivity.decodedImage);
		seatImageView.setVisibility(View.VISIBLE);
		seatImageView.setImageDrawable(drawable);

		// Example: with questionCount 5 and questionIndex 4 the previous arrow stays and next
		// shows the tick, since 5 equals 4 + 1.
		if (activity.questionIndex == 0) {
			pre.setVisibility(View.GONE);
		}
		if (activity.questionCount == activity.questionIndex + 1) {
			next.setImageResource(R.drawable.tick);
		}

		// Action id "1000" shows the save-and-exit icon; advance treats the same id as finishing
		// the session.
		if (option.getActionsid() != null && !option.getActionsid().equals("null") && option.getActionsid().equals("1000")) {
			next.setImageResource(R.drawable.ic_save_exit);
		}

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the index has reached the count, the session finishes without storing an
				// answer.
				if (activity.questionCount > activity.questionIndex) {

					//set the seat editied image to options
					ArrayList<Option> mformOption = new ArrayList<>();
					// The capture uses the layout's current size, so it must already be laid out
					// with a nonzero width and height.
					Bitmap bitmap = captureView(layout, layout.getWidth(), layout.getHeight());

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					ArrayList<byte[]> images = new ArrayList<>();
					images.add(byteArray);

					// A new Option receives the fields and the JPEG bytes, leaving the shown
					// option without images.
					Option seatOption = new Option();
					seatOption.setOption_ID(option.getOption_ID());
					seatOption.setId(option.getId());
					seatOption.setActionsid(option.getActionsid());
					seatOption.setOptions(option.getOptions());
					seatOption.setType(option.getType());
					seatOption.setImages(images);

					if (seatEdited == true) {
						seatOption.setEdited(true);
						seatEdited = false;
					}
					mformOption.add(seatOption);

					// With stepCount 0 a question not yet stored is appended to the session;
					// otherwise the stored question with the same id gets the new options.
					Question storedQuestion = findMatchingQuestion(question, session,
							activity.currentEventSession);
					if (activity.stepCount == 0 && storedQuestion == null) {
						question.setMformOption(mformOption);
						formQuestions.add(question);
						activity.currentEventSession.setFormQuestions(formQuestions);
					} else {
						// When a stored question is found, that object gets the options and the
						// field now points to it; with stepCount 0 the count stays 0.
						question = storedQuestion != null ? storedQuestion : question;
						question.setMformOption(mformOption);
						if (activity.stepCount != 0)
							activity.stepCount++;
					}

					// Example: with questionCount 5 and questionIndex 3, advance runs with the
					// copied option, whose action id picks the next screen.
					if (activity.questionCount == activity.questionIndex + 1) {
						completeSession();
					} else {
						advance(mformOption);
					}

				} else {
					completeSession();
				}
			}
		});

		pre.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// With a null argument the activity picks the previous question itself.
				activity.goToPreviousQuestion(null);
			}
		});

		edit.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {

				Intent intMarkLocation = new Intent(getActivity(), MarkSeatActivity.class);
				AssessmentActivity.imageStream = new ByteArrayOutputStream();
				// The current image is written at JPEG quality 100 into the shared imageStream
				// before MarkSeatActivity starts; the result under request code 7 goes to the
				// activity, not this fragment.
				AssessmentActivity.decodedImage.compress(Bitmap.CompressFormat.JPEG, 100, AssessmentActivity.imageStream);
				intMarkLocation.putExtra("detailType", "seat");
				getActivity().startActivityForResult(intMarkLocation, 7);

			}
		});

		return v;

	}

	@Override
	public void onResume() {
		// Reloading in onResume shows an image changed while MarkSeatActivity was open, but only
		// for options whose type is "seat", in any letter case.
		BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), AssessmentActivity.decodedImage);
		if (option.getType().equalsIgnoreCase("seat")) {
			seatImageView.setImageDrawable(drawable);
		}
		super.onResume();
	}

	/**
	 * Returns the last stored question whose id equals q's, or null when there is no event session
	 * or no match. The list must be an ArrayList or the cast throws.
	 */
	public Question findMatchingQuestion(Question q, AssessmentSession session,
										 EventSession currentEventSession) {

		Question matched = null;
		if (currentEventSession != null) {
			ArrayList<Question> questions = (ArrayList<Question>) currentEventSession.getFormQuestions();

			for (int i = 0; i < questions.size(); i++) {
				if (q.getId() == questions.get(i).getId())
					matched = questions.get(i);
			}

			return matched;
		}

		return matched;
	}

	/**
	 * Appends the current event session to the shared session's list and sets groupOpened, so
	 * ItemDetailFragment next shows the group report.
	 */
	void completeSession(){
		activity.highlightCurrentItem();
		ArrayList<EventSession> eventSessions = AssessmentActivity.session.getEventSessions();
		eventSessions.add(activity.currentEventSession);
		AssessmentActivity.session.setEventSessions(eventSessions);
		activity.newSession = false;
		activity.groupOpened=true;
		activity.showGroupFragment();
	}

	/**
	 * An action id below questionCount jumps to that question; for example "3" with 8 questions
	 * shows question 3. "1000" finishes the session only when questionCount is 1000 or less, and
	 * any other case shows the next question. Non-numeric text makes Integer.valueOf throw.
	 */
	public void advance(ArrayList<Option> options){

		if(options != null &&
				options.size() > 0 &&
				options.get(0).getActionsid() != null &&
				!options.get(0).getActionsid().equals("null") &&
				options.size() != 0 &&
				options.get(0).getActionsid() != null &&
				!options.get(0).getActionsid().isEmpty() &&
				activity.questionCount > Integer.valueOf(options.get(0).getActionsid())){
			activity.showQuestion(Integer.valueOf(options.get(0).getActionsid()),true,false);
		}else if(options != null &&
				options.size() > 0 &&
				options.get(0).getActionsid() != null &&
				!options.get(0).getActionsid().equals("null") &&
				options.size() != 0 &&
				options.get(0).getActionsid() != null &&
				!options.get(0).getActionsid().isEmpty() && 1000 == Integer.valueOf(options.get(0).getActionsid())){
			completeSession();
		}else{
			activity.showQuestion(null,true,false);
		}
	}

	@SuppressLint("ValidFragment") public SeatImageFragment(AssessmentActivity activity, Collection<Question> formQuestions, Question question, Option option, AssessmentSession session) {
		super();
		this.activity = activity;
		this.formQuestions = formQuestions;
		this.question = question;
		this.option = option;
		this.session = session;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}

/*
 * Runs an assessment one category group at a time: a list fragment picks a group, and the activity
 * swaps question or group fragments into the detail container, tracking questionIndex and a
 * history stack for going back. Picture answers come from the camera, a single gallery pick or a
 * multi pick. The request's targets are parked in the pending* fields, the image is encoded off
 * the UI thread, and its bytes are stored on the Option under a time-based key. Saving writes the
 * static session to a file and the database. Submitting checks unused and mandatory groups, the
 * connection and the device date against the server date, then saves on a worker thread and hands
 * the session to SubmitService.
 */
package com.pelnerel.accident;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.recommendationemail.RecommendationEmailActivity;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.AsynNdServices.checkPrivilegesAsyncTaskClass;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.CategoryModel;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;
import com.pelnerel.accident.softobiz.utilities.StoragePath;

import app.storage.AppDatabase;
import app.storage.CategoryStore;

import app.login.EmailDialogFragment;

import app.ui.ImageActionDialogFragment;
import app.ui.ItemDetailFragment;

import imagepicker.AddPicturesTask;
import imagepicker.ImageCompressor;

import gun0912.tedimagepicker.builder.TedImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class AssessmentActivity extends AppCompatActivity implements
		ItemListFragment.ItemSelectionListener, LocationMapFragment.FragmentInteractionListener, ServiceConnection, EmailDialogFragment.EmailDialogListener
{
	/**
	 * Target of the latest image request; launchCamera and onImagePicked set all six of these
	 * fields, while pickImagesFromGallery sets only pendingImageId. The camera result task (702)
	 * and addPickedImage read them later.
	 */
	private ImageView pendingImageView;
	private LinearLayout imageContainer;
	private LayoutInflater pendingInflater;
	private Option pendingOption;
	private Context pendingContext;
	private int pendingImageId;

	/**
	 * Passed to validateUnusedCategories, where any mode other than 1 only records the unused
	 * groups and returns false.
	 */
	private final int initialMode = 2;
	/**
	 * Zero-based position within the current group's questions; it is saved and restored with the
	 * instance state.
	 */
	public int questionIndex;
	/**
	 * Refreshed from the group's getNumberofQuestion, and used as the upper bound when showing a
	 * question.
	 */
	public int questionCount = 0;
	public boolean groupOpened;
	public boolean editingReport;
	/**
	 * Index into CategoryStore.categories, parsed from the list selection in onItemSelected.
	 */
	public int currentCategory;
	/**
	 * Set by onServiceConnected and cleared in onDestroy just before unbinding, so unbindService
	 * runs at most once.
	 */
	boolean serviceBound;
	/**
	 * Shared by the camera result task, showPreparingDialog and disableReceiver; ServerDateTask
	 * keeps its own dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read only by startSessionIfNeeded; while it is false, each fab start replaces
	 * currentEventSession with a new EventSession.
	 */
	public boolean newSession = false;
	/**
	 * Kept so that a result other than RESULT_OK can hand this URI to
	 * CommonClass.deleteUnWantedFile.
	 */
	private Uri cameraImageUri;
	public EventSession currentEventSession;
	public boolean animateTransitions = true;
	/**
	 * Absolute path of the file last made by createImageFile; the 702 task decodes the capture
	 * from here.
	 */
	private String imagePath;
	public FloatingActionButton fab;
	/**
	 * Stack of earlier question indices: showQuestion pushes, goToPreviousQuestion pops, and
	 * openCategory clears it.
	 */
	public List<Integer> questionHistory;
	private ItemDetailFragment questionFragment;
	/**
	 * While true, onPrepareOptionsMenu hides both save and submit.
	 */
	private boolean inQuestions;
	public int stepCount;
	/**
	 * Set once a group is picked; it gates the fab start and the question restore after
	 * recreation.
	 */
	public boolean sessionActive = false;
	/**
	 * Taken from MainActivity.currentSession in onCreate and read by every save, check and upload
	 * step here.
	 */
	public static AssessmentSession session;
	public static LatLng location;
	SubmitService submitService;
	/**
	 * Holds SubmitService.ACTION_DISABLE_PROGRESS; disableReceiver is registered with it in
	 * onResume.
	 */
	IntentFilter disableFilter = new IntentFilter();
	public static Fragment mapEditorFragment;
	public static Bitmap decodedImage;
	public static Bitmap markedMapBitmap;
	public static ByteArrayOutputStream imageStream;
	SharedPreferences prefs;
	/**
	 * Starts true, so save and submit stay hidden until the MANAGE extra arrives or
	 * showGroupFragment clears this.
	 */
	private boolean hideMenuItems = true;
	Handler handler;
	
	/**
	 * Makes an empty .jpg in the attachment folder for the camera to write into. createTempFile
	 * adds a unique suffix after the second-resolution time stamp, so two captures in the same
	 * second still get different files. The path is kept in imagePath for the result task.
	 */
	private File createImageFile() throws IOException
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = StoragePath.getAttachmentFolder();
		// Creates the folder on first use; if it still can't be written, createTempFile throws
		// IOException, and launchCamera then returns without starting a capture.
		if (!storageDir.exists())
			storageDir.mkdirs();

		File image = File.createTempFile(imageFileName, ".jpg", storageDir);


		imagePath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Enters a group at its first question: it hides the fab, hides the save and submit menu
	 * items, registers the group on the session, marks the list row and shows question 0 sliding
	 * in from the right.
	 */
	public void openCategory()
	{
		inQuestions = true;
		// Makes onPrepareOptionsMenu run again, which now sees inQuestions true and hides save and
		// submit.
		invalidateOptionsMenu();
		Bundle arguments = new Bundle();
		fab.setVisibility(View.GONE);
		questionIndex = 0;
		// Previous goes back within this group only.
		questionHistory.clear();
		// currentCategory must be a valid index into CategoryStore.categories here.
		CategoryGroup catGrp = CategoryStore.categories.get(currentCategory);
		addCategoryGroup(catGrp);
		ItemListFragment fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

		fragment.setActivatedPosition(currentCategory);
		arguments.putInt("item_id", currentCategory);
		// Set before any showQuestion call, because showQuestion compares the requested index with
		// this count.
		questionCount = catGrp.getNumberofQuestion();
		questionFragment = new ItemDetailFragment();
		arguments.putInt("fragmentid", questionIndex);
		questionFragment.setArguments(arguments);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter_frm_right, R.anim.exit_to_left);
		// commitAllowingStateLoss lets the swap run even after the state was saved; the change is
		// then lost if the activity is recreated.
		transaction.replace(R.id.item_detail_container, questionFragment).commitAllowingStateLoss();
			
	}
	
	/**
	 * i == null moves one question forward, and an i below questionCount jumps to i. A larger i
	 * leaves the index unchanged, but the old index is still pushed onto the history. Example: at
	 * index 2 with count 5, null gives 3 and 7 stays at 2. At index 4, null gives 5, which is not
	 * below 5, so no fragment is shown. With isEdit true, the index and history change but the
	 * view does not.
	 */
	public void showQuestion(Integer i, boolean showAnimation, boolean isEdit) {
		Bundle arguments = new Bundle();
		questionHistory.add(questionIndex);
		if (i == null)
			questionIndex++;
		else if(i<questionCount)
			questionIndex=i;

		// With an empty store, questionCount keeps its previous value.
		if(!CategoryStore.categories.isEmpty())
		{
			CategoryGroup catGrp = CategoryStore.categories.get(currentCategory);
			addCategoryGroup(catGrp);

			questionCount =  catGrp.getNumberofQuestion();
		}

		if (questionCount > questionIndex && !isEdit) {
			arguments.putInt("item_id", currentCategory);
			arguments.putInt("fragmentid", questionIndex);
			questionFragment = new ItemDetailFragment();
			questionFragment.setArguments(arguments);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (showAnimation)
				transaction.setCustomAnimations(R.anim.enter_frm_right, R.anim.exit_to_left);
			transaction.replace(R.id.item_detail_container, questionFragment).commit();
		}
	}
	
	/**
	 * Adds the group to the session's list only if no entry has the same getId, so calling this
	 * again for one group adds nothing.
	 */
	public void addCategoryGroup(CategoryGroup catGrp)
	{
		ArrayList<CategoryGroup> categoryGroups = session.getCategoryGroup();
		 boolean categoryExist=false;
		 for(int i =0;i<categoryGroups.size();i++)
		 {
			if(categoryGroups.get(i).getId() == catGrp.getId())
			{
				categoryExist = true;
				break;
			}
		 }
	 if(!categoryExist) {
		 categoryGroups.add(catGrp);
		 // Hands the same list object back to the session.
		 session.setCategoryGroup(categoryGroups);
	 }
	}

	/**
	 * Peeks at the last history entry, makes it the current question, decrements stepCount and
	 * shows it sliding in from the left, then pops it. Example: history [0,1,3] at index 4 gives
	 * index 3 and history [0,1]. An empty history or a negative entry changes nothing.
	 */
	public void goToPreviousQuestion(Integer index) {
		Bundle arguments = new Bundle();

		if(questionHistory.size()>0) {
			int prevId = questionHistory.get(questionHistory.size() - 1);
			if(prevId>=0) {
				questionIndex = prevId;
				stepCount--;
				CategoryGroup catGrp = CategoryStore.categories.get(currentCategory);
				addCategoryGroup(catGrp);
				if(catGrp!=null && catGrp.getNumberofQuestion() > questionIndex) {
					arguments.putInt("item_id", currentCategory);
					// A non-null index shows fragment 0 while questionIndex still holds the popped
					// value.
					if (index == null)
						arguments.putInt("fragmentid", questionIndex);
					else
						arguments.putInt("fragmentid", 0);
					questionFragment = new ItemDetailFragment();
					questionFragment.setArguments(arguments);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
					transaction.replace(R.id.item_detail_container, questionFragment).commit();
				}
				// The pop happens even when the popped index is out of range and no fragment was
				// replaced.
				if(questionHistory.size()>0)
					questionHistory.remove(questionHistory.size()-1);
			}
		}
	}
	
	/**
	 * Prepares a file, builds a capture intent that writes to it, records the pending targets and
	 * starts request 702. An IOException from createImageFile returns before any of this. A null
	 * opt is replaced with a new Option so the result task has somewhere to store the bytes.
	 */
	public void launchCamera(ImageView imageView, LinearLayout imageContainer, LayoutInflater inflater, Option opt, Context context, int imageId)
	{
		if (opt == null)
			opt = new Option();
		File f = null;
		try
		{
			f = createImageFile();
		}
		catch (IOException ex)
		{
			return;
		}
		catch (Exception e)
		{
			FirebasePostException.POSTEXCEPTION(e);
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			cameraImageUri = FileProvider.getUriForFile(this, "com.pelnerel.accident.provider", f);
		}
		else
		{
			cameraImageUri = Uri.fromFile(f);
		}

		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		// The pending state is saved for every capture: resolveActivity finds no camera app that
		// package visibility hides, and the capture is started all the same.
		pendingImageView = imageView;
		this.imageContainer = imageContainer;
		this.pendingInflater = inflater;
		pendingOption = opt;
		this.pendingContext = context;
		this.pendingImageId = imageId;

		// 702 is matched by the case of the same number in onActivityResult. Without a camera app
		// nothing is started.
		try
		{
			startActivityForResult(takePictureIntent, 702);
		}
		catch (ActivityNotFoundException e)
		{
			FirebasePostException.POSTEXCEPTION(e);
		}
	}

	/**
	 * The picker's callback forwards the caller's arguments and the chosen URI to onImagePicked,
	 * which records them as pending before adding the picture.
	 */
	public void pickSingleImage(ImageView imageView, LinearLayout imageContainer, LayoutInflater inflater, Option opt, Context context, int imageId) {
		TedImagePicker.with(this)
				.start(uri -> {
					onImagePicked(imageView, imageContainer, inflater, opt, context, imageId, uri);
				});
	}
	/**
	 * Allows up to 10 images and shows the singleTime string when more are chosen. Only imageId
	 * goes into the pending state; the other arguments go straight to AddPicturesTask.
	 */
	public void pickImagesFromGallery(ImageView imageView, LinearLayout imageContainer, LayoutInflater inflater, Option opt, Context context, int imageId) {
		pendingImageId = imageId;
		TedImagePicker.with(this)
				.max(10, getString(R.string.singleTime))
				.startMultiImage(uriList -> {
					startMultiImageProcessing(imageView, imageContainer, inflater, opt, uriList);
				});
	}
	/**
	 * The choice is matched on the label text, so renaming a label means changing its equals check
	 * as well. context must be an AssessmentActivity, since both actions cast it to one.
	 */
	public void showPhotoChoiceDialog(final AppCompatActivity context, final ImageView imageView, final LinearLayout imageContainer, final LayoutInflater inflater, final Option opt, final int imageId) {
		final CharSequence[] items = { "Take Photo", "Select from Gallery", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
					long size = CommonClass.getMemorySizeAvailable(dir);
					// Below 248, in the units that getMemorySizeAvailable returns, the memory
					// dialog is shown instead of the camera.
					if (size < 248) {
						CommonClass.showMemoryDialog(AssessmentActivity.this, size);
					} else {
						((AssessmentActivity) context).launchCamera(imageView, imageContainer, inflater, opt, context, imageId);
					}
				} else if (items[item].equals("Select from Gallery")) {
					((AssessmentActivity) context).pickSingleImage(imageView, imageContainer, inflater, opt, context, imageId);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	/**
	 * Same as showPhotoChoiceDialog, except that the gallery choice goes to the multi-image
	 * picker.
	 */
	public void showPhotoChoiceDialogMultiple(final AppCompatActivity context, final ImageView imageView, final LinearLayout imageContainer, final LayoutInflater inflater, final Option opt, final int imageId) {
		final CharSequence[] items = { "Take Photo", "Select from Gallery", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals("Take Photo")) {
					String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
					long size = CommonClass.getMemorySizeAvailable(dir);
					if (size < 248) {
						CommonClass.showMemoryDialog(AssessmentActivity.this, size);
					} else {
						((AssessmentActivity) context).launchCamera(imageView, imageContainer, inflater, opt, context, imageId);
					}
				} else if (items[item].equals("Select from Gallery")) {
					((AssessmentActivity) context).pickImagesFromGallery(imageView, imageContainer, inflater, opt, context, imageId);
				} else if (items[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	/**
	 * Shows the group-level detail for a group that already has event sessions. It re-enables the
	 * save and submit items, and shows the fab only when getMultipleSession equals "True" ignoring
	 * case; a null or other value hides it.
	 */
	public void showGroupFragment(){
		ItemListFragment fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);
		fragment.setActivatedPosition(currentCategory);
		inQuestions = false;
		hideMenuItems = false;
		invalidateOptionsMenu();
		CategoryGroup catGrp = CategoryStore.categories.get(currentCategory);
		if(catGrp.getMultipleSession()!=null) {
			if (catGrp.getMultipleSession().equalsIgnoreCase("True")) {
				fab.setVisibility(View.VISIBLE);
			}else{
				fab.setVisibility(View.GONE);
			}
		}
		else
		{
			fab.setVisibility(View.GONE);
		}
		// Unlike openCategory and showQuestion, no "fragmentid" argument is set here.
		Bundle arguments = new Bundle();
		arguments.putInt("item_id", currentCategory);
		questionFragment = new ItemDetailFragment();
		questionFragment.setArguments(arguments);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(animateTransitions)
			transaction.setCustomAnimations(R.anim.enter_frm_right, R.anim.exit_to_left);

		transaction.replace(R.id.item_detail_container, questionFragment).commit();
	}
	
	/**
	 * Scans the session's event sessions for one whose group id equals the current group's id; a
	 * null list counts as no session.
	 */
	public boolean hasSessionForCurrentGroup() {
		boolean hasSession = false;
		ArrayList<EventSession> events = session.getEventSessions();
		if(events!=null){
			for (int i = 0; i < events.size(); i++) {
				if (CategoryStore.categories.get(currentCategory).getId() == events.get(i).getCategoryGroup().getId()) {
					hasSession = true;
					break;
				}
			}
		}
		return hasSession;
	}
	
	/**
	 * Asks the list fragment to incrementAttemptCount for the current row.
	 */
	public void highlightCurrentItem() {
		ItemListFragment fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

		fragment.incrementAttemptCount(currentCategory);
	}
	/**
	 * Asks the list fragment to decrementMandatoryCount for the current row.
	 */
	public void clearItemHighlight() {
		ItemListFragment fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

		fragment.decrementMandatoryCount(currentCategory);
	}
	
	/**
	 * Casting epoch milliseconds to int keeps the low 32 bits, so keys wrap and can be negative;
	 * for example, 4,294,967,396 ms gives 100. Two keys made in the same millisecond are equal, so
	 * the later put replaces the earlier entry.
	 */
	int currentTimeKey() {

		return (int) new Date().getTime();
	}

	/**
	 * Runs the lookup on the caller's thread; ServerDateTask calls it from onPostExecute and from
	 * a dialog click, both on the UI thread.
	 */
	AccidentAssessmentForm getAccidentForm(int formId) {
		return AppDatabase.getInstance().getDao().findFormById(formId);
	}
	
	/**
	 * Acts by request code only on RESULT_OK. Any other result, for any request code, passes the
	 * last recorded camera URI to deleteUnWantedFile.
	 */
	@SuppressLint("StaticFieldLeak")
	@Override protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{



		 super.onActivityResult(requestCode, resultCode, data);
		 if (resultCode == RESULT_OK ) {
			 switch(requestCode){
				 		case 7:
							// Request 7 must carry data with an "imageData" byte array; it is
							// decoded into the static decodedImage.
							Log.e("ActivityResult", data.getStringExtra("detailType")+">>>>>>");
							byte[] arr = data.getByteArrayExtra("imageData");
							final BitmapFactory.Options options = new BitmapFactory.Options();
							decodedImage = BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
							
							break;
				 		case 800:
							if(data!=null) {
								final ArrayList selectedManagerList;
								final ArrayList selectedGroupUserList;
								selectedManagerList = data.getParcelableArrayListExtra("KEY_MANAGER_LIST_TO_MAIL");
								selectedGroupUserList = data.getParcelableArrayListExtra("KEY_GROUP_USER_LIST_TO_MAIL");
								
								// Either list is enough to go on. The upload starts 500 ms later
								// through the handler, and the early return skips the rest of this
								// method.
								if (selectedManagerList != null || selectedGroupUserList != null) {

									final String emailBodyMessage = data.getStringExtra("KEY_EMAIL_BODY_MESSAGE");
									handler.postDelayed(() -> submitWithRecipients(selectedGroupUserList, selectedManagerList, emailBodyMessage), 500);

									return;
								}
							}
				 			break;

				 		case 702:
				        	// Encodes the capture off the UI thread, then stores it on the Option
				        	// and updates the views in onPostExecute.
				        	new AsyncTask<Void, Void, Bitmap>()
				        	{
				        		Bitmap bmp = null;
				        		boolean hasTag = false;
								boolean fromCamera = false;
								ByteArrayOutputStream outStream = null;
								// The taps below act on this capture's option and row, not on a later request's.
								final Option option = pendingOption;
								final LinearLayout container = imageContainer;

				        		@Override
				        		protected Bitmap doInBackground(Void... params)
				        		{
				        			// If ImageCompressor fails, the full file is decoded and
				        			// scaled to exactly 1000x800, whatever its aspect ratio.
				        			try
				        			{
				        				bmp = ImageCompressor.compressImage(imagePath);
										fromCamera = true;
				        			}
				        			catch (Exception e)
				        			{
										FirebasePostException.POSTEXCEPTION(e);
				        				fromCamera = false;
				        				BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

				        				bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

				        				Bitmap optionalBitmap = BitmapFactory.decodeFile(imagePath, bmpFactoryOptions);

				        				bmp = Bitmap.createScaledBitmap(optionalBitmap, 1000, 800, true);
				        			}
				        			finally
				        			{
				        				// The finally step always makes a fresh stream; it stays
				        				// empty when no bitmap was produced. For PNG the quality
				        				// value 88 is ignored, since PNG is lossless.
				        				outStream = new ByteArrayOutputStream();
										if (bmp != null)
										bmp.compress(Bitmap.CompressFormat.PNG, 88, outStream);
				        			}
									return bmp;
				        		}

								@Override
								protected void onPostExecute(Bitmap result)
				        		{
				        			super.onPostExecute(result);
				        			if (result != null)
				        			{
				        				ImageView imView = pendingImageView;
										// The 200x200 thumbnail is only for display; the map
										// stores the full encoded bytes.
										Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bmp, 200, 200);

				        				HashMap<Integer, byte[]> images_with_tag = new HashMap<Integer, byte[]>();

				        				// The bytes are stored under a new time key, which also
				        				// becomes the view's id, so a later tap on this view can
				        				// pass that id as the image to replace.
				        				if (pendingOption != null)
										{
										images_with_tag = pendingOption.getImages_with_key();
				        				int key = currentTimeKey();
				        				images_with_tag.put(key, outStream.toByteArray());
					        			pendingOption.setImages_with_key(images_with_tag);
										
					        			pendingOption.setType("picture");
										
						        		imView.setImageBitmap(thumbImage);
						        		// The tap opens the image action dialog with the option
						        		// and container captured when the task was built.
						        		imView.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ImageView clickView = (ImageView) v;
												AssessmentActivity activity = (AssessmentActivity) pendingContext;
												ImageActionDialogFragment imageActionDialogFragment = new ImageActionDialogFragment(pendingContext, clickView, container, pendingInflater, option);
												imageActionDialogFragment.show(activity.getSupportFragmentManager(), null);
												
											}
						        		});
						        		// A view already carrying a tag held a picture, so this
						        		// capture replaces it. An untagged view was the empty
						        		// slot, so a new empty slot is added at the front of the
						        		// row.
						        		hasTag = !(imView.getTag() == null);
						        		imView.setTag(pendingOption);
					        			imView.setId(key);
					        			if (!hasTag)
					        			{
					        				final ImageView stubView = (ImageView) pendingInflater.inflate(R.layout.picture_view, null);
					        				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, 200);
					                		layoutParams.setMargins(5, 5, 5, 5);
					        				stubView.setLayoutParams(layoutParams);
						        			imageContainer.addView(stubView, 0);
						        			stubView.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													// The new slot passes imageId 0, so a picture taken
													// from it is added rather than replacing one.
													showPhotoChoiceDialogMultiple(AssessmentActivity.this, stubView, container, pendingInflater, option, 0);
												}
											});

										}
					        			else if(pendingImageId!=0)
                                        {
                                            HashMap<Integer, byte[]> imagesMap = pendingOption.getImages_with_key();
                                            imagesMap.remove(pendingImageId);
                                        }
										}
				        			} 
				        			if(progressDialog!=null)
				        				progressDialog.dismiss();
				        		}

								// Shows a spinner that can't be dismissed by the user;
								// onPostExecute closes it.
								@Override protected void onPreExecute()
				        		{
				        			super.onPreExecute();
				        			progressDialog = new ProgressDialog(AssessmentActivity.this);
				        			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        			progressDialog.setMessage("Preparing Image for submission Please Wait...");
				        			progressDialog.setCancelable(false);
				        			progressDialog.setCanceledOnTouchOutside(false);
				        			progressDialog.show();
				        		}
				        	}.execute();
				        	break;
					// Result for request 103 goes to the detail fragment, and only if it is a
					// LocationMapFragment.
					case 103:
						forwardActivityResult(requestCode, resultCode, data);
						break;
			 }
         }

		else {
			if (cameraImageUri != null && cameraImageUri.toString().length() > 0) {
				CommonClass.deleteUnWantedFile(cameraImageUri);// if can't able
				// to capture
				// image
			}

		}
	}
	
	/**
	 * Looks up whichever fragment fills the detail container when the result arrives, so a result
	 * for a view the user has since left is dropped.
	 */
	public void forwardActivityResult(int requestCode, int resultCode, Intent data)
	{
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
		if (frag instanceof LocationMapFragment)
		{
				frag.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sets up the screen, takes the shared session from MainActivity, and binds to SubmitService
	 * if it is already running so that a submit can call it directly. In the two-pane layout,
	 * where item_detail_container exists, the list gets choice mode.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_app_bar);
		handler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The receiver itself is registered in onResume with this filter.
		disableFilter.addAction(SubmitService.ACTION_DISABLE_PROGRESS);


		session = MainActivity.currentSession;
		
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> onFabClicked(view));
		try {
				// Any failure while checking or binding is reported, and the activity goes on
				// without a bound service.
				if (SubmitService.isSubmitServiceRunning()) {
				Intent bindIntent = new Intent(this, SubmitService.class);
				bindService(bindIntent, this, BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			FirebasePostException.POSTEXCEPTION(e);
		}

		if (findViewById(R.id.item_detail_container) != null)
		{
			ItemListFragment fragment = (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list);

			fragment.setChoiceModeEnabled(true);
		}
		if(getIntent()!=null && getIntent().hasExtra("MANAGE")) {
			inQuestions = false;
			hideMenuItems = false;
		}

		// Created last, but before any selection or restore can call showQuestion, openCategory or
		// goToPreviousQuestion.
		questionHistory = new ArrayList<>();
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.assesment_menu, menu);
		return true;
	}
	
	@Override protected void onDestroy()
	{
		// Undoes the registration made in onResume; the service is unbound only if
		// onServiceConnected ran.
		unregisterReceiver(disableReceiver);
		if (serviceBound)
		{
			serviceBound = false;
			unbindService(this);
		}
		super.onDestroy();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){

			case R.id.save_exit:
				// Saving needs WRITE_EXTERNAL_STORAGE. Without it, permission request 0 is made
				// and onRequestPermissionsResult does the save and finish.
				if (ContextCompat.checkSelfPermission(AssessmentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(AssessmentActivity.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							0);
				} else {
					saveAssessment("COMPLETED");
					AssessmentActivity.this.finish();
				}
				break;

			case R.id.submit:
				// Mode 1 shows the NA alert and returns false when an unused group needs marking;
				// the later checks run only when this passes.
				boolean isAllCategoriesUsed= validateUnusedCategories(1);
				if(isAllCategoriesUsed)
				{
					boolean isMandatoryCovered=allMandatoryCategoriesCovered();
					if(isMandatoryCovered)
					{
						if( CommonClass.checkInternet(this) && CommonClass.isInternetWorking())
						{
							// ServerDateTask carries the submission on once the dates are
							// compared.
							new ServerDateTask(AssessmentActivity.this).execute() ;
						}
						else
						{
							CommonClass.DisplayToast(AssessmentActivity.this, "Check Internet Connection");
						}

					}
				}
					break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Records unused groups, sets the status, writes the session to a file and then to the
	 * database. The first save names the file by epoch seconds; for example, 1,234,567 ms gives
	 * "1234". Later saves rewrite the stored path with the flag set to true. It runs on the UI
	 * thread from the menu and dialog, and on the upload thread from finalizeAndSubmit.
	 */
	public void saveAssessment(String status)
	{
		validateUnusedCategories(initialMode);
		session.setAssessmentStatus(status);
		String objectPath="";

		String path = Long.toString(System.currentTimeMillis()/1000);

		if(session.getObject_path()== null){
			objectPath = SaveAssessmentObjectToMemory.saveData(this, session, path, false);
			session.setObject_path(objectPath);
		}else{
			objectPath = SaveAssessmentObjectToMemory.saveData(this, session, session.getObject_path(), true);
			session.setObject_path(objectPath);
		}
		AppDatabase.getInstance().getDao().saveSession(session);
	}
	
	@Override protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Shows again the group and question of the instance before, once a group was opened.
		currentCategory = savedInstanceState.getInt("currentCategory");
		questionIndex = savedInstanceState.getInt("questionIndex");
		sessionActive = savedInstanceState.getBoolean("sessionActive");
		if (sessionActive)
			showQuestion(questionIndex, false, false);
	}
	
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These three keys must match the ones read in onRestoreInstanceState.
		outState.putInt("currentCategory", currentCategory);
		outState.putInt("questionIndex", questionIndex);
		outState.putBoolean("sessionActive", sessionActive);
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		registerReceiver(disableReceiver, disableFilter);
	}

	/**
	 * Back never leaves directly; only the dialog's positive button saves and finishes.
	 */
	@Override public void onBackPressed()
	{
		showExitConfirmation("Are you sure to submit session and exit?");
	}
	
	public void showExitConfirmation(String message)
	{

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

		alertDialog.setMessage(message);
		// The positive button saves with status "COMPLETED" before finishing.
		alertDialog.setPositiveButton("Save Session and Exit", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
				saveAssessment("COMPLETED");
				dialog.dismiss();
				AssessmentActivity.this.finish();
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		alertDialog.show();
	}

	/**
	 * Adds one gallery picture to the pending option and row. The work mirrors the 702 camera
	 * task, but the bytes are JPEG at quality 100 and view changes are posted with runOnUiThread.
	 */
	@SuppressLint("StaticFieldLeak")
	public void addPickedImage(Uri pickedImage)
	{
		new AsyncTask<Void, Void, Void>()
		{
			boolean isTagged = false;
			ImageView imageView = null;
			// The taps below act on this pick's option and row, not on a later request's.
			final Option option = pendingOption;
			final LinearLayout container = imageContainer;

			// Opens the multi chooser with imageId 0, so a picture chosen from an empty slot is
			// added rather than replacing one.
			private void showImageOptions(ImageView imageView, View v) {

					showPhotoChoiceDialogMultiple((AppCompatActivity) pendingContext, imageView, container, pendingInflater, option, 0);
			}
			private void displayBitmap(Bitmap bitmap){
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ImageView clickView = (ImageView) v;
						AssessmentActivity activity = (AssessmentActivity) pendingContext;
						ImageActionDialogFragment imageActionDialogFragment = new ImageActionDialogFragment(pendingContext, clickView, container, pendingInflater, option);
						imageActionDialogFragment.show(activity.getSupportFragmentManager(), null);
					}
				});
			}
			// Inserts a new 200x200 empty slot, with 5 px margins, at the front of the row.
			private void addPlaceholderView(){
				final ImageView newPictureView = (ImageView) pendingInflater.inflate(R.layout.picture_view, null);
				LinearLayout.LayoutParams pictureLayoutParams = new LinearLayout.LayoutParams(200, 200);
				pictureLayoutParams.setMargins(5, 5, 5, 5);
				newPictureView.setLayoutParams(pictureLayoutParams);
				imageContainer.addView(newPictureView, 0);
				newPictureView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOptions(newPictureView, v);
					}
				});
			}
			
			@Override protected Void doInBackground(Void... params)
			{
				Bitmap bitmap = ImageCompressor.getInstance(AssessmentActivity.this).compressToBitmap(pickedImage);
				
				imageView = pendingImageView;
				if (bitmap != null)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] data = baos.toByteArray();
					HashMap<Integer, byte[]> images_with_tag = new HashMap<Integer, byte[]>();
					if (pendingOption != null)
					{
						images_with_tag = pendingOption.getImages_with_key();
						
						int key = currentTimeKey();
						images_with_tag.put(key, data);
						pendingOption.setImages_with_key(images_with_tag);
						pendingOption.setType("picture");
						imageView.setTag(pendingOption);
						imageView.setId(key);
					}
				}
				// The drawable must be a BitmapDrawable. It is read before displayBitmap is
				// posted, so it still shows the earlier picture or the plus placeholder.
				Bitmap icon = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
				Bitmap plusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plus);

				runOnUiThread(() -> displayBitmap(bitmap));

				// the view still shows the "plus" placeholder only when no picture was set before
				if(!icon.sameAs(plusBitmap)) isTagged = true;
				// isTagged chooses as in the camera task: an empty slot gets a new placeholder,
				// while a replaced picture has its old key removed.
				if(!isTagged)
						runOnUiThread(() -> addPlaceholderView());
				else if(pendingImageId!=0)
				{
					HashMap<Integer, byte[]> imagesMap = pendingOption.getImages_with_key();
					imagesMap.remove(pendingImageId);
				}
				return null;
			}

		}.execute();
	}
	
	/**
	 * position must parse as an int. A group without event sessions opens at its first question;
	 * otherwise its group view is shown.
	 */
	@Override public void onItemSelected(String position)
	{
		sessionActive = true;
		stepCount = 0;
		currentCategory = Integer.parseInt(position);
		if (!hasSessionForCurrentGroup())
		{
			openCategory();
		}
		else
		{
			showGroupFragment();
			groupOpened = true;
		}
	}
	
	/**
	 * Collects the ids of groups whose hasMandatoryQuestion is "true", then checks that each
	 * appears, ignoring case, among the groups of MainActivity.currentSession's event sessions. It
	 * stops at the first one missing and alerts. Example: mandatory A and B, with sessions only
	 * for A, fails at B. With no mandatory groups it returns true.
	 */
	boolean allMandatoryCategoriesCovered()
	{
		List<String> mandatoryCategories = new ArrayList<String>();
		for (int i = 0; i < CategoryStore.categories.size(); i++)
		{
			String isCategoryMandatory = CategoryStore.categories.get(i).getHasMandatoryQuestion();
			if (isCategoryMandatory.equalsIgnoreCase("true"))
				mandatoryCategories.add(CategoryStore.categories.get(i).getCategoryGroupId());
		}

		Iterator<String> it = mandatoryCategories.iterator();
		boolean isValid = true;
		while (it.hasNext())
		{
			String mandatoryId = it.next();

			isValid = false;
			for (int i = 0; i < MainActivity.currentSession.getEventSessions().size(); i++)
			{

				if (MainActivity.currentSession.getEventSessions().get(i).getCategoryGroup().getCategoryGroupId().equalsIgnoreCase(mandatoryId))
				{
					isValid = true;
					break;

				}
			}
			if (!isValid)
				break;

		}
		if (!isValid)
		{
			showMandatoryAlert();
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public void showMandatoryAlert()
	{

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

		alertDialog.setTitle("Alert Message");
		alertDialog.setMessage("Please review assessment for mandatory questions");

		alertDialog.setNegativeButton("ok", new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});
		alertDialog.show();

	}

	public void showNotApplicableAlert(String message) {

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

		alertDialog.setTitle("Mark Categories Not Applicable (NA)");
		alertDialog.setMessage(message);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override public void onItemNotApplicable(Integer newPosition)
	{
	}

	/**
	 * Keeps the service so that startSubmission can call startUploading on it directly.
	 */
	@Override public void onServiceConnected(ComponentName componentName, IBinder binder)
	{
		SubmitService.ServiceBinder myServiceBinder = (SubmitService.ServiceBinder) binder;
		submitService = myServiceBinder.getService();
		serviceBound = true;
	}
	
	@Override public void onServiceDisconnected(ComponentName componentName)
	{

	}
	
	/**
	 * Passes the pendingImageId that pickImagesFromGallery just recorded.
	 */
	private void startMultiImageProcessing(ImageView imageView, LinearLayout imageContainer, LayoutInflater inflater, Option opt, List<Uri> imageUri){
		new AddPicturesTask(AssessmentActivity.this, session, imageUri, imageView, imageContainer, inflater, opt, pendingImageId).execute();
	}
	/**
	 * Copies the chosen recipients and message body onto the session before the upload.
	 */
	private void submitWithRecipients(ArrayList groupUserList, ArrayList managerList, String emailBodyMessage) {
		session.setGroupCheckedList(groupUserList);
		session.setManagerCheckedList(managerList);
		session.setEmailBodyMessage(emailBodyMessage);
		startUpload(session);
	}
	/**
	 * Reuses an existing dialog if there is one; disableReceiver closes it and finishes the
	 * activity when the service broadcasts.
	 */
	private void showPreparingDialog() {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Preparing Assessment for submission Please Wait...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
	}
	/**
	 * The dialog is shown on the UI thread first; the save runs on a new thread so file and
	 * database writes don't block the UI.
	 */
	public void startUpload(AssessmentSession session) {
		showPreparingDialog();
		Thread uploadThread = new Thread(() -> finalizeAndSubmit(session));
		uploadThread.start();
	}
	/**
	 * Builds the upload intent from the session's id, video flag, recipients and body. A bound
	 * service receives it directly. Otherwise the service is started, as a foreground service from
	 * Android O on, and bound so a later submission can use the binder.
	 */
	private void startSubmission(AssessmentSession session) {
		Intent newIntent = new Intent();
		newIntent.putExtra(SubmitService.KEY_ID, session.getId());
		newIntent.putExtra(SubmitService.VideoReq, session.isVideoRequested());
		newIntent.putParcelableArrayListExtra("KEY_MANAGER_LIST_TO_MAIL", session.getManagerCheckedList());
		newIntent.putParcelableArrayListExtra("KEY_GROUP_USER_LIST_TO_MAIL", session.getGroupCheckedList());
		newIntent.putExtra("KEY_EMAIL_BODY_MESSAGE", AssessmentActivity.session.getEmailBodyMessage());
		if (submitService != null) {
			submitService.startUploading(newIntent);
		} else {
			newIntent.setClass(this, SubmitService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(newIntent);
			} else {
				startService(newIntent);
			}
			Intent bindIntent = new Intent(this, SubmitService.class);
			bindService(bindIntent, this, BIND_AUTO_CREATE);
		}
	}

	/**
	 * The save runs on the worker thread; the hand-off to the service is posted back to the UI
	 * thread.
	 */
	private void finalizeAndSubmit(AssessmentSession session) {
		saveAssessment("COMPLETED");
		runOnUiThread(() -> startSubmission(session));
	}

	/**
	 * Gathers the distinct group ids used by event sessions, then builds a CategoryModel for every
	 * store group not among them. Each model holds the group id and its NA flag, and the first one
	 * also gets the full id list. Example: A used, B unused and NA, C unused, not NA and with
	 * "false" mandatory gives models B and C, ids [B, C], and an alert for C. Modes other than 1
	 * return false.
	 */
	private boolean validateUnusedCategories(int mode){
		boolean isSaveEnable=false;
		List<String> usedGroupCategoriesId=new ArrayList<String>();
		for(int i=0;i<session.getEventSessions().size(); i++){
			if(!usedGroupCategoriesId.contains(session.getEventSessions().get(i).getCategoryGroup().getCategoryGroupId()))
			usedGroupCategoriesId.add(session.getEventSessions().get(i).getCategoryGroup().getCategoryGroupId());
		}

		ArrayList<CategoryModel> unusedCategoryGroups = new ArrayList<>();
		List<String> ids=new ArrayList<String>();
		List<String> mandatoryUnused=new ArrayList<String>();
		for(int i=0; i<CategoryStore.categories.size(); i++){
			if(!usedGroupCategoriesId.contains(CategoryStore.categories.get(i).getCategoryGroupId()))
			{
				// Groups whose hasMandatoryQuestion is "true" are left to
				// allMandatoryCategoriesCovered instead of this list.
				if(!CategoryStore.categories.get(i).isNotApplicable() && CategoryStore.categories.get(i).getHasMandatoryQuestion().equalsIgnoreCase("false")){
					mandatoryUnused.add(CategoryStore.categories.get(i).getCategoryGroupId());
				}
			}
			if(!usedGroupCategoriesId.contains(CategoryStore.categories.get(i).getCategoryGroupId())){
				CategoryModel catModel=new CategoryModel();
				catModel.setNotApplicable(false);
				if(CategoryStore.categories.get(i).isNotApplicable()){
					catModel.setNotApplicable(true);
				}
				catModel.setCategoryId(CategoryStore.categories.get(i).getCategoryGroupId());
				unusedCategoryGroups.add(catModel);
					ids.add(CategoryStore.categories.get(i).getCategoryGroupId());
			}
		}
		if(unusedCategoryGroups.size()>0) unusedCategoryGroups.get(0).setIds(ids);

		// Replaces the session's unused list on every call, whatever the mode.
		session.setUnusedGroups(unusedCategoryGroups);
		if(mode==1) {
			if (mandatoryUnused.size() > 0) {
				showNotApplicableAlert("Please mark all unused categories as NA before submitting assessment");
			} else {
				isSaveEnable = true;
			}
		}


		return isSaveEnable;
	}
	
	/**
	 * Records the pending targets before addPickedImage, whose task copies the option and
	 * container when it is built.
	 */
	public void onImagePicked(ImageView imageView, LinearLayout imageContainer, LayoutInflater inflater, Option opt, Context context, int imageId, Uri uri)
	{

			pendingImageView = imageView;
			this.imageContainer = imageContainer;
			this.pendingInflater = inflater;
			pendingOption = opt;
			pendingContext = context;
			pendingImageId = imageId;
			addPickedImage(uri);
			
	}

	/** Checks the device date against the server date before the assessment is submitted. */
	private class ServerDateTask extends AsyncTask<Void,Void,String>{

		ProgressDialog progressDialog;
		String serverDate,datePart, dateParts[];
		Context context;
		CheckBox reportCheckBox = null, videoReqCheckBox = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
		private Exception fetchError = null;


		private ServerDateTask(Context context){
			this.context = context;
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// A failure is stored in fetchError and the task returns null; onPostExecute then
				// only closes the dialog.
				serverDate = fetchServerDate(context);
			} catch (Exception e) {
				FirebasePostException.POSTEXCEPTION(e);
				fetchError = e;
			}
			return serverDate;
		}


		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			progressDialog.dismiss();
			if (fetchError == null) {
				// Takes the text before the first space as the server's date and parses both it
				// and the device's formatted date with the same dd-MMM-yyyy pattern. Only the day
				// is compared.
				dateParts = s.split(" ");
				datePart =  dateParts[0];

				Calendar currentDate = Calendar.getInstance();
				String currentDateVal = dateFormat.format(currentDate.getTime());

				Date currentDateObj = null, objToCompare = null;
				try {
					currentDateObj = dateFormat.parse(currentDateVal);
					objToCompare = dateFormat.parse(datePart);
				} catch (ParseException e) {
					FirebasePostException.POSTEXCEPTION(e);
				}

				if (currentDateObj != null && objToCompare != null) {

					if (currentDateObj.equals(objToCompare)) {

						// A missing isAssessor preference counts as "False". Such users either get
						// the email dialog, whose confirm leads to onConfirmSubmit, or an
						// immediate upload.
						if (prefs.getString("isAssessor", "False").equalsIgnoreCase("False")) {

							if ("True".equalsIgnoreCase(getAccidentForm(session.getFormId()).getmEmployeeEmail())) {
								EmailDialogFragment emailDialogFragment = new EmailDialogFragment();
								emailDialogFragment.show(getSupportFragmentManager(), "dialog");
							} else {
								startUpload(session);
							}

						} else {

							// The listener is handed the report and video checkboxes through the
							// two getters, and reads them when the dialog is confirmed. A checked
							// report box leads to an email step before the upload: the email
							// dialog, or the recipient screen with request 800.
							checkPrivilegesAsyncTaskClass privilegesTask = new checkPrivilegesAsyncTaskClass(AssessmentActivity.this, prefs, new checkPrivilegesAsyncTaskClass.CheckBoxListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (videoReqCheckBox != null) {
										if (videoReqCheckBox.isChecked()) {
											session.setVideoRequested(true);
										}
									}

									if (reportCheckBox != null && reportCheckBox.isChecked()) {
										if ("True".equalsIgnoreCase(getAccidentForm(session.getFormId()).getmEmployeeEmail())) {
											new EmailDialogFragment().show(getSupportFragmentManager(), "dialog");
										} else {

											Intent emailUserListActivity = new Intent(AssessmentActivity.this, RecommendationEmailActivity.class);
											startActivityForResult(emailUserListActivity, 800);
										}

									} else
										startUpload(session);
								}

								@Override
								public void getReportCheckBox(CheckBox reportCheckBox) {
									ServerDateTask.this.reportCheckBox = reportCheckBox;
								}

								@Override
								public void getVideoReqCheckBox(CheckBox videoReqCheckBox) {
									ServerDateTask.this.videoReqCheckBox = videoReqCheckBox;
								}
							});
							privilegesTask.execute();
						}
					} else {
						// When the days differ, nothing is submitted and the date settings screen
						// opens.
						Toast.makeText(context, "Please reset your device date and then try for form updates!", Toast.LENGTH_LONG).show();
						Intent dateTimeSettingIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
						startActivityForResult(dateTimeSettingIntent, 0);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...checking your device date");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		/**
		 * Makes a SOAP call for GetDate with no parameters; it runs on the background thread from
		 * doInBackground.
		 */
		public String fetchServerDate(Context context) throws IOException, XmlPullParserException {
			String method = "GetDate";
			String soapAction = "http://service.example/GetDate";
			SoapHandler soapHandler = new SoapHandler(context);
			return soapHandler.callSoapMethod(soapAction, method, null);
		}
	}




	BroadcastReceiver disableReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The activity finishes only if the shared dialog is showing, so a broadcast with no
			// dialog open leaves the screen as it is.
			if(intent.getAction().equals(SubmitService.ACTION_DISABLE_PROGRESS)){
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
					AssessmentActivity.this.finish();
				}
			}
		}
	};

	/**
	 * While answering questions both items are hidden; otherwise hideMenuItems decides. For
	 * example, showGroupFragment sets inQuestions and hideMenuItems false, so both items show. The
	 * clear item is looked up but left as it is.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem endItem = menu.findItem(R.id.save_exit);
		MenuItem submitItem = menu.findItem(R.id.submit);
		MenuItem clearItem = menu.findItem(R.id.clear);

		if(!inQuestions){
			if(hideMenuItems){
				endItem.setVisible(false);
				submitItem.setVisible(false);
			}else{
				endItem.setVisible(true);
				submitItem.setVisible(true);
			}
		}else{
			endItem.setVisible(false);
			submitItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Code 0 is the request made by the save_exit menu item; a grant completes that save
			// and finish.
			case 0: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAssessment("COMPLETED");
					AssessmentActivity.this.finish();


				} else {
					Toast.makeText(AssessmentActivity.this, "Storage permission not granted!!", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	public void onConfirmSubmit() {
		// EmailDialogFragment's confirm path uploads the shared session.
		startUpload(session);

	}
	/**
	 * Clears the static map editor fragment before starting a session.
	 */
	private void onFabClicked(View v) {
		if(mapEditorFragment!=null)
			mapEditorFragment=null;
		startSessionIfNeeded();
	}
	/**
	 * Does nothing until a group has been picked. While newSession is false, a new EventSession is
	 * made before the current group reopens at its first question.
	 */
	public void startSessionIfNeeded() {
		if(sessionActive) {
			if (!newSession) {
				currentEventSession = new EventSession();
			}
			openCategory();
		}
	}
}

/*
 * Runs a foreground update pass: it asks a SOAP service for the latest app version, downloads the
 * APK when that version is newer, then refreshes forms, vehicles, routes and users in the local
 * database. Control moves along a chain of AsyncTasks, each started from the previous one's
 * onPostExecute. The chain ends in showCompletion, notifyDownloadComplete and finishUpdate on the
 * main looper, which stop the service. The tasks share the service's fields: one notification
 * builder that each task rebuilds, failure text gathered in messages, the fetched version code,
 * the downloaded file and the forms flag.
 */
package com.pelnerel.accident.autoupdate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.amazon_s3.AWSUploader;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.model.AccidentForm;
import com.pelnerel.accident.softobiz.model.ManagerGroups;
import com.pelnerel.accident.softobiz.model.PersonDetails;
import com.pelnerel.accident.softobiz.model.Routes;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.Parser;

import app.notification.NotificationChannels;
import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.simpleframework.xml.core.Persister;

import util.AlarmScheduler;

/**
 * Started only, never bound; each start command begins a new pass, which ends by stopping the
 * service.
 */
public class AutoUpdateService extends Service
{
	/**
	 * Version code returned by the server; written on a pool thread by AppVersionCheckTask and
	 * read by AppDownloadTask to build the APK object key.
	 */
	int latestVersionCode;
	private NotificationManager notificationManager;
	/**
	 * Shared progress builder; the download, form and sync tasks each replace it in onPreExecute,
	 * so whichever task is current updates the same notification id.
	 */
	NotificationCompat.Builder notificationBuilder;
	private SharedPreferences preferences;
	/**
	 * Static, so getRunning reports the state without a service instance; true from onStartCommand
	 * until broadcastStopped.
	 */
	private static boolean running;
	/**
	 * Result of Parser.SaveModelToDb; it picks the form text in FormDownloadTask's last
	 * notification and in finishUpdate's summary.
	 */
	boolean formsUpdated;
	/**
	 * Gathers one line per failed step; an empty buffer at the end means every step succeeded and
	 * selects the success branch of finishUpdate.
	 */
	StringBuilder messages = new StringBuilder();
	/**
	 * APK written by AppDownloadTask, or null when no download ran or it failed; a non-null value
	 * triggers the install notification.
	 */
	File downloadedFile;
	/**
	 * Bound to the main looper so the completion steps run on the UI thread whichever task posts
	 * them.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	private CommonClass commonClass;
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null makes binding fail; the service is driven only through start commands.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Manager, preferences and builder are set here because onStartCommand needs the builder
		// for startForeground and every task uses all three.
		notificationManager =
				(NotificationManager) getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		notificationBuilder = NotificationChannels.buildAccidentNotification(getString(R.string.FormUpdate),
				"Please wait!!", "", getApplicationContext(), notificationManager);
		// Max priority, vibration and progress category apply only to this first builder; later
		// tasks replace it with the low-priority variant.
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
		this.commonClass = new CommonClass(getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			
			// Enters the foreground at once with the progress notification; the same id is reused
			// by every later progress update and cancelled at the end.
			startForeground(5320205, notificationBuilder.build());
			setRunning(true);
			// Local broadcast tells in-process listeners a pass has begun; broadcastStopped sends
			// the matching stop action.
			Intent startedIntent = new Intent(AlarmScheduler.ACTION_SERVICE_STARTED);
			LocalBroadcastManager.getInstance(this).sendBroadcast(startedIntent);
			// Without a connection the pass ends immediately through showDownloadFailure, which
			// stops the service.
			if (CommonClass.checkInternet(getApplicationContext()))
			{
				AppVersionCheckTask appVersionCheckTask = new AppVersionCheckTask();
				appVersionCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				showDownloadFailure("please check your network settings.");
			}
		}
		catch(Exception e)
		{
			// Any exception while starting is reported and ends the pass the same way as a missing
			// connection.
			FirebasePostException.POSTEXCEPTION(e);
			showDownloadFailure(e.getMessage());
		}
		// START_STICKY asks the system to recreate the service if it is killed; a restart runs a
		// new pass, and the intent is never read here.
		return START_STICKY;
	}
	
	public static boolean getRunning()
	{
		return running;
	}
	
	public static void setRunning(boolean sRunning)
	{
		running = sRunning;
	}
	
	/**
	 * Sends the client name and app type as the two SOAP parameters and returns the raw string
	 * reply, which the caller parses as an integer version code.
	 */
	private String fetchLatestAppVersion(Context context, String clientName, String appName)
	{
		final String SOAP_ACTION_GET_APP_VERSION = "http://soapservice.example/GetLatestAppVersion";
		final String OPERATION_NAME_GET_APP_VERSION = "GetLatestAppVersion";
		List<PropertyInfo> propertyInfoList = new ArrayList<PropertyInfo>();
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName("clientName");
		propertyInfo.setValue(clientName);
		propertyInfoList.add(propertyInfo);
		
		propertyInfo = new PropertyInfo();
		propertyInfo.setName("appType");
		propertyInfo.setValue(appName);
		propertyInfoList.add(propertyInfo);
		
		SoapHandler soapHandler = new SoapHandler(context);
		
		return soapHandler.callSoapMethodAppUpdate(SOAP_ACTION_GET_APP_VERSION,
				OPERATION_NAME_GET_APP_VERSION, propertyInfoList);
	}
	
	/**
	 * Decides whether a newer APK exists; onPostExecute then starts either AppDownloadTask or
	 * FormDownloadTask, so exactly one of them follows.
	 */
	private class AppVersionCheckTask extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Set when the check throws; doInBackground then returns false, and onPostExecute adds a
		 * failure line but still moves on to the form download.
		 */
		private Exception error = null;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The check time is stored before the request, so it is recorded even when the request
			// fails.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("lastUpdateCheckDate", String.valueOf(new Date().getTime()));
			editor.apply();
			String clientName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("WebSiteURL", "");
			
			try
			{
			// extract the client name from the website URL
			if (clientName.trim().length() != 0)
			{
				// The client name is cut from the stored website URL, starting at index 32 when
				// the URL contains "fleetportal2" and at 31 otherwise, and ending one character
				// before "website". Without "website" the end index is -2, substring throws and
				// the catch skips the download. An empty URL skips the cut and sends an empty
				// name.
				if (clientName.contains("fleetportal2"))
					clientName = clientName.toLowerCase(Locale.ENGLISH)
							.substring(32, clientName.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
				else
					clientName = clientName.toLowerCase(Locale.ENGLISH)
							.substring(31, clientName.toLowerCase(Locale.ENGLISH).indexOf("website") - 1);
			}
			
				String appType = "AccidentApp";
				String latestVersionCodeStr =
						fetchLatestAppVersion(getApplicationContext(), clientName.toUpperCase(), appType);
				// A null or non-numeric reply makes Integer.valueOf throw NumberFormatException,
				// which the catch treats as a failed check.
				latestVersionCode = Integer.valueOf(latestVersionCodeStr);
				
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				// Only a strictly larger server code counts as an update: server 42 against
				// installed 41 gives true, while equal codes go straight to forms.
				return latestVersionCode > pInfo.versionCode;
			}
			catch (Exception e)
			{
				// Only IOExceptions are reported remotely; every failure is kept in error.
				if (e instanceof IOException)
					FirebasePostException.POSTEXCEPTION(e);
				error = e;
			}
			return false;
		}
		
		@Override
		protected void onPreExecute()
		{
			notificationBuilder.setContentTitle("Check App Update")
					.setContentText("please wait!!");
			notificationManager.notify(5320205, notificationBuilder.build());
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (error != null)
			{
				messages.append("Getting issue while check app update.");
			}
			
			// result is never null here, because doInBackground returns a Boolean on every path.
			if (result)
			{
				AppDownloadTask appDownloadTask = new AppDownloadTask();
				appDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				FormDownloadTask formDownloadTask = new FormDownloadTask(getApplicationContext());
				formDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			Log.e("Check App", "Post App update Check");
		}
	}
	
	/**
	 * Streams the APK for latestVersionCode from a pre-signed storage URL into the app's external
	 * Downloads folder, updating a percentage bar as bytes arrive.
	 */
	private class AppDownloadTask extends AsyncTask<Void, Integer, File>
	{
		
		private Exception error = null;
		
		@Override
		protected File doInBackground(Void... params)
		{
			File file = null;
			try
			{
				// The key carries the version code, so code 42 gives
				// "AppManagement/AccidentApp/42/Accident.apk".
				String objectKey = "AppManagement/AccidentApp/" + latestVersionCode + "/" + "Accident.apk";
				// The URL is signed from stored preferences before the network check, so a signing
				// failure also lands in the catch.
				URL url = new AWSUploader().getPreSignedUrl(preferences, objectKey);
				
				if (commonClass.checkInternetConnection() && commonClass.isInternetAccessible())
				{
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.connect();
					
					ContextWrapper cw = new ContextWrapper(getApplicationContext());
					File directory = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					
					if (!directory.isDirectory())
					{
						directory.mkdir();
					}
					// A fixed file name means each download overwrites the previous APK.
					file = new File(directory, "Accident.apk");
					Uri uri = null;
					// From API 24 file URIs may not be shared, so a FileProvider content URI under
					// the app's provider authority is used; older versions write through a plain
					// file URI, and both are opened by the content resolver.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						uri = FileProvider.getUriForFile(getApplicationContext(),
								"com.pelnerel.accident.provider", file);
					}
					else
					{
						uri = Uri.fromFile(file);
					}
					
					OutputStream fileOutput = getContentResolver().openOutputStream(uri);
					InputStream input = c.getInputStream();
					
					int totalSize = c.getContentLength();
					int downloadedSize = 0;
					
					byte[] buffer = new byte[1024];
					int bufferLength;
					
					// Reads 1 KB chunks until read returns -1 at the end of the stream.
					while ((bufferLength = input.read(buffer)) > 0)
					{
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						
						// Percentage of bytes written so far: 512 of 2048 bytes gives 0.25 × 100 =
						// 25; the notification is rebuilt after every chunk.
						notificationBuilder.setProgress(100,
								(int) ((downloadedSize / (float) totalSize) * 100), false)
								.setContentText("please wait!!");
						notificationManager.notify(5320205, notificationBuilder.build());
					}
					fileOutput.close();
				}
				else
				{
					// A missing connection is handled like any other download failure.
					throw new Exception("please check your network settings.");
				}
			}
			catch (Exception e)
			{
				// On failure the task returns null, so downloadedFile stays null and no install
				// prompt appears.
				FirebasePostException.POSTEXCEPTION(e);
				file = null;
				error = e;
			}
			return file;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Switches to the low-priority builder with an indeterminate bar and download icon
			// until the first chunk arrives.
			notificationBuilder = NotificationChannels.buildAccidentNotificationLowPriority(getString(R.string.FormUpdate),
					"Please wait!!", "", getApplicationContext(), notificationManager);
			notificationBuilder.setContentTitle("Downloading latest App")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setProgress(100, 0, true)
					.setContentText("please wait!!");
			
			notificationManager.notify(5320205, notificationBuilder.build());
		}
		
		@Override
		protected void onPostExecute(File file)
		{
			notificationBuilder = NotificationChannels.buildAccidentNotification(getString(R.string.FormUpdate), "Please wait!!", "",
					getApplicationContext(), notificationManager);
			if (error != null)
				messages.append("\nDownload the latest app  stopped.");
			
			// Stores the result, null after a failure, for notifyDownloadComplete.
			downloadedFile = file;
			notificationBuilder.setContentTitle("App Download completed").setContentText("Latest app downloading has been completed.");
			notificationManager.notify(5320205, notificationBuilder.build());
			
			// Forms are fetched only when a web service user name is saved; otherwise the pass
			// ends here, cancelling the progress notification and reporting the collected
			// messages.
			if (!preferences.getString("WebServiceUsername", "").isEmpty())
			{
				FormDownloadTask formDownloadTask = new FormDownloadTask(getApplicationContext());
				formDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				broadcastStopped();
				notificationManager.cancel(5320205);
				showCompletion(messages.toString());
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
	
	/**
	 * Fetches the accident form XML, maps it into AccidentForm and saves it through Parser, whose
	 * count callbacks drive the notification bar; onPostExecute hands over to DataSyncTask.
	 */
	private class FormDownloadTask extends AsyncTask<String, Integer, AccidentForm>
	{
		
		Context context;
		AccidentForm form;
		String accidentFormXml;
		
		private FormDownloadTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected AccidentForm doInBackground(String... urls)
		{
			try
			{
				if (commonClass.checkInternetConnection() && commonClass.isInternetAccessible())
				{
					SoapHandler soapHandler = new SoapHandler(context);
					accidentFormXml = soapHandler.callSoapMethod("http://soapservice.example/GetAccidentData",
							"GetAccidentData", null);
					
					Persister persister = new Persister();
					// The false argument turns off Simple XML's strict mode, so XML elements
					// without a matching field are ignored instead of failing the read.
					form = persister.read(AccidentForm.class, new StringReader(accidentFormXml), false);
					Parser parser = new Parser(context);
					// Parser calls back with (totalCount, completedCount); the lambda swaps them
					// into reportProgress(completed, total) to match the order onProgressUpdate
					// expects.
					formsUpdated = parser.SaveModelToDb(form, (totalCount, completedCount) ->
						FormDownloadTask.this.reportProgress(completedCount, totalCount));
					
					// Records whether this step last succeeded; the catch stores false.
					preferences.edit().putBoolean("KEY_SERVICE_FORM_UPDATE", true).apply();
				}
				else
				{
					throw new Exception("please check your network settings.");
				}
			}
			catch (Exception e)
			{
				FirebasePostException.POSTEXCEPTION(e);
				preferences.edit().putBoolean("KEY_SERVICE_FORM_UPDATE", false).apply();
				messages.append("\nForms  not updated.");
			}
			return form;
		}
		
		/**
		 * values[0] is completed and values[1] total, so 3 of 10 sets the bar to 3 of a maximum of
		 * 10 and shows "please wait.. 3/10".
		 */
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			notificationBuilder.setContentTitle("Downloading Forms").setProgress(values[1], values[0], false)
					.setContentText("please wait.. " + values[0] + "/" + values[1]);
			
			notificationManager.notify(5320205, notificationBuilder.build());
		}
		
		/**
		 * Lets the lambda in doInBackground reach the protected publishProgress, which delivers
		 * the counts to onProgressUpdate on the main thread.
		 */
		private void reportProgress(int completed, int total)
		{
			publishProgress(completed, total);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			notificationBuilder = NotificationChannels.buildAccidentNotificationLowPriority(getString(R.string.FormUpdate),
					"Please wait!!", "", getApplicationContext(), notificationManager);
			// Zero maximum with indeterminate set shows a busy bar until the first count arrives.
			notificationBuilder.setProgress(0, 0, true);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setContentTitle("Downloading Forms").setContentText("please wait!!");
			notificationManager.notify(5320205, notificationBuilder.build());
		}
		
		@Override
		protected void onPostExecute(AccidentForm accidentForm)
		{
			super.onPostExecute(accidentForm);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("DataSaved", true).apply();
			editor.putString("oldWebsite", preferences.getString("", "")).apply();
			// The text depends only on formsUpdated; after a failure it stays false and reads "No
			// form updates".
			if (formsUpdated)
			{
				notificationBuilder.setContentTitle("Forms updated ").setContentText("Forms updated successfully");
				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
			}
			else
				notificationBuilder.setContentTitle("Forms updated ").setContentText("No form updates");
			
			notificationManager.notify(5320205, notificationBuilder.build());
			
			// DataSyncTask follows whether or not the forms were saved.
			new DataSyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}
		
	}
	
	/**
	 * Clears the running flag and sends the stop action; every path that ends a pass calls it.
	 */
	void broadcastStopped()
	{
		setRunning(false);
		Intent stoppedIntent = new Intent(AlarmScheduler.ACTION_SERVICE_STOPPED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(stoppedIntent);
	}
	
	/**
	 * Refreshes vehicles, routes, and persons with manager groups in three separate try blocks, so
	 * a failure in one records its own preference flag and message line without skipping the
	 * others.
	 */
	private class DataSyncTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<VehicleDataModel> vehicles;
		Context context;
		/**
		 * Taken in onPreExecute on the main thread before doInBackground uses it.
		 */
		private AccidentDbHelper dataStore;
		
		
		public DataSyncTask(Context context)
		{
			vehicles = new ArrayList<VehicleDataModel>();
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				// These updates run on the pool thread, using the builder that onPreExecute
				// created.
				notificationBuilder.setContentTitle("Fetching App resources..")
						.setProgress(100, 0, true)
						.setContentText("Fetching vehicle data");
				notificationManager.notify(5320205, notificationBuilder.build());
				if (commonClass.checkInternetConnection() && commonClass.isInternetAccessible())
				{
					SoapHandler soapHandler = new SoapHandler(context);
					SoapObject responseVehicle = (SoapObject) soapHandler.callSoapMethod1("http://soapservice.example/GetVehicle", "GetVehicle", null);
					// The vehicle list sits in the first property of the reply; each child that is
					// a SoapObject becomes one VehicleDataModel, and other children are skipped.
					responseVehicle = (SoapObject) responseVehicle.getProperty(0);
					for (int i = 0; i < responseVehicle.getPropertyCount(); i++)
					{
						Object property = responseVehicle.getProperty(i);
						
						//Checking to make sure the return value is of SoapObject type
						if (property instanceof SoapObject)
						{
							SoapObject soapObject = (SoapObject) property;
							
							VehicleDataModel vehicleDataModel = new VehicleDataModel();
							// A missing Id or Name leaves that field unset, while a missing Type
							// or DivisionName ends up as an empty string.
							if (soapObject.hasProperty("Id"))
								vehicleDataModel.setVehicleUNIQUEID(soapObject.getProperty("Id").toString());
							if (soapObject.hasProperty("Name"))
								vehicleDataModel.setVehicleName(soapObject.getProperty("Name").toString());
							String vType = "";
							if (soapObject.hasProperty("Type"))
								vType = soapObject.getProperty("Type").toString();
							String divisionName = "";
							if (soapObject.hasProperty("DivisionName"))
								divisionName = soapObject.getProperty("DivisionName").toString();
							// ksoap2 renders an empty element as "anyType{}", so that text is
							// stored as an empty string instead.
							if (!vType.equalsIgnoreCase("anyType{}"))
							{
								vehicleDataModel.setVehicleType(vType);
							}
							else
							{
								vehicleDataModel.setVehicleType("");
							}
							if (!divisionName.equalsIgnoreCase("anyType{}"))
							{
								vehicleDataModel.setVehicleDivision(divisionName);
							}
							else
							{
								vehicleDataModel.setVehicleDivision("");
							}
							vehicles.add(vehicleDataModel);
						}
					}
					// Replaces the stored vehicles with the new list, even when it is empty.
					if (vehicles != null)
						dataStore.replaceVehicles(vehicles);
					preferences.edit().putBoolean("KEY_SERVICE_VEHICLE_UPDATE", true).apply();
				}
				else
				{
					throw new Exception("please check your network settings.");
				}
			}
			catch (Exception e)
			{
				FirebasePostException.POSTEXCEPTION(e);
				preferences.edit().putBoolean("KEY_SERVICE_VEHICLE_UPDATE", false).apply();
				messages.append("\nVehicle data not updated.");
			}
			try
			{
				notificationBuilder.setContentTitle("Fetching App resources..")
						.setProgress(100, 0, true)
						.setContentText("Fetching Route data");
				notificationManager.notify(5320205, notificationBuilder.build());
				if (commonClass.checkInternetConnection() && commonClass.isInternetAccessible())
				{
					SoapHandler soapHandler = new SoapHandler(context);
					String routeListXml = soapHandler.callSoapMethod("http://soapservice.example/GetRoutesForAccident",
							"GetRoutesForAccident", null);
					Log.d("Routes response", routeListXml);
					
					// A null reply skips the update without touching the route flag, so its
					// previous value stays.
					if (routeListXml != null)
					{
						Persister persister = new Persister();
						// Non-strict read of the route list, which then replaces the stored routes
						// as a whole.
						Routes routes = persister.read(Routes.class, new StringReader(routeListXml), false);
						dataStore.replaceRoutes((ArrayList) routes.getRouteList());
						
						preferences.edit().putBoolean("KEY_SERVICE_ROUTE_UPDATE", true).apply();
					}
					else
					{
						System.out.println("Response >>> Null");
					}
				}
				else
				{
					throw new Exception("please check your network settings.");
				}
				
			}
			catch (Exception e)
			{
				FirebasePostException.POSTEXCEPTION(e);
				preferences.edit().putBoolean("KEY_SERVICE_ROUTE_UPDATE", false).apply();
				messages.append("\nRoutes not updated.");
			}
			try
			{
				notificationBuilder.setContentTitle("Fetching App resources..")
						.setProgress(100, 0, true)
						.setContentText("Fetching user data");
				notificationManager.notify(5320205, notificationBuilder.build());
				if (commonClass.checkInternetConnection() && commonClass.isInternetAccessible())
				{
					List<PropertyInfo> propertyInfoList = new ArrayList<PropertyInfo>();
					PropertyInfo propertyInfo = new PropertyInfo();
					propertyInfo.setName("assessorid");  //Parameter Name
					// The assessor id comes from the stored supervisorId, empty if none; the same
					// parameter list is reused for the manager group call.
					propertyInfo.setValue(preferences.getString("supervisorId", ""));  //Value
					propertyInfoList.add(propertyInfo);
					SoapHandler soapHandler = new SoapHandler(context);
					String personListXml = soapHandler.callSoapMethod("http://soapservice.example/GetUserDetailsForAccident",
							"GetUserDetailsForAccident", propertyInfoList);
					Log.d("Person response", personListXml);
					if (personListXml != null)
					{
						Persister persister = new Persister();
						PersonDetails personDetails = persister.read(PersonDetails.class,
								new StringReader(personListXml), false);
						AppDatabase.getInstance().getDbHelper().replacePersons((ArrayList) personDetails.getPersonList());
						//RecommendationsManagerGroups
						soapHandler = new SoapHandler(context);
						SoapObject response = (SoapObject) soapHandler.callSoapMethod1("http://soapservice.example/GetAppEmailManagerGroups",
								"GetAppEmailManagerGroups", propertyInfoList);
						// Groups are cleared before the reply is checked, so a null reply leaves
						// the table empty.
						AppDatabase.getInstance().getDbHelper().clearTable(ManagerGroups.class);
						if (response != null)
						{
							// Each SoapObject child of RecommendationsManagerGroups is saved as
							// one row with its groupid and groupname.
							SoapObject responseObj = (SoapObject) response.getProperty("RecommendationsManagerGroups");
							//ManagerGroups
							for (int i = 0; i < responseObj.getPropertyCount(); i++)
							{
								Object property = responseObj.getProperty(i);
								//Checking to make sure the return value is of SoapObject type
								if (property instanceof SoapObject)
								{
									SoapObject soapObject = (SoapObject) property;
									ManagerGroups managerGroup = new ManagerGroups();
									managerGroup.setGroupId(soapObject.getPropertyAsString("groupid"));
									managerGroup.setGroupName(soapObject.getPropertyAsString("groupname"));
									AppDatabase.getInstance().getDbHelper().saveManagerGroups(managerGroup);
								}
							}
						}
						
						// Set true only after persons and groups are stored; a null person reply
						// leaves the flag unchanged.
						preferences.edit().putBoolean("KEY_SERVICE_USER_UPDATE", true).apply();
					}
					else
					{
						System.err.println("Response >>> Null");
					}
				}
				else
				{
					throw new Exception("please check your network settings.");
				}
			}
			catch (Exception e)
			{
				FirebasePostException.POSTEXCEPTION(e);
				preferences.edit().putBoolean("KEY_SERVICE_USER_UPDATE", false).apply();
				messages.append("\nPerson detail not updated.");
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dataStore = AppDatabase.getInstance().getDbHelper();
			notificationBuilder = NotificationChannels.buildAccidentNotificationLowPriority(getString(R.string.FormUpdate),
					"Please wait!!", "", getApplicationContext(), notificationManager);
			notificationBuilder.setContentTitle("Fetching App resources..")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setProgress(100, 0, true)
					.setContentText("please wait!!");
			notificationManager.notify(5320205, notificationBuilder.build());
		}
		
		/**
		 * Ends the pass: clears the running state, removes the progress notification and hands the
		 * collected messages to showCompletion.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			broadcastStopped();
			notificationManager.cancel(5320205);
			showCompletion(messages.toString());
		}
	}
	
	/**
	 * Failure path used from onStartCommand: marks the pass stopped, posts a dismissible
	 * notification with the message under id 8, leaves the foreground and stops the service.
	 */
	public void showDownloadFailure(String message)
	{
		broadcastStopped();
		notificationBuilder = NotificationChannels
				.buildAccidentNotification(getString(R.string.app_name), "Download Failed", "Failed", getApplicationContext(), notificationManager)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setOngoing(false);
		notificationManager.notify(8, notificationBuilder.build());
		stopForeground(true);
		stopSelf();
	}
	
	public void showCompletion(String message)
	{
		// Posted to the front of the main queue so completion runs before other pending
		// main-thread work.
		handler.postAtFrontOfQueue(() -> notifyDownloadComplete(message));
	}
	
	/**
	 * Shows an install prompt when an APK was downloaded, then schedules finishUpdate three
	 * seconds later.
	 */
	private void notifyDownloadComplete(String message)
	{
		if (downloadedFile != null)
		{
			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			// MainActivity receives the APK path under KEY_DOWNLOADED_PATH when the prompt is
			// tapped.
			notificationIntent.putExtra("KEY_DOWNLOADED_PATH", downloadedFile.getAbsolutePath());
			// One-shot and immutable: the intent fires once and its extras cannot be filled in by
			// whoever sends it.
			PendingIntent contentIntent =
					PendingIntent.getActivity(getApplicationContext(), 23, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder notificationBuilder =
					NotificationChannels.buildAccidentNotification("App Download", "File Completed", "", getApplicationContext(), notificationManager);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setContentTitle("Accident App update available");
			notificationBuilder.setContentText("Please click on to install the application.");
			notificationBuilder.setProgress(0, 0, false);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			// Its own id keeps the prompt visible after the progress notification is cancelled and
			// the summary is posted.
			notificationManager.notify(56, notificationBuilder.build());
		}
		// The delay lets the install prompt appear before the service stops.
		handler.postDelayed(() -> finishUpdate(message), 3000);
	}
	
	/**
	 * Posts the final summary and stops the service; an empty message means every step succeeded.
	 */
	private void finishUpdate(String message)
	{
		NotificationCompat.Builder notificationBuilder;
		if (message.length() == 0)
		{
			// Joins the forms state and the app state, e.g. "Forms are updated.No App update is
			// available." when forms were saved and no APK was fetched.
			StringBuilder fileUpdated = new StringBuilder();
			if (formsUpdated)
				fileUpdated.append("Forms are updated.");
			else fileUpdated.append("No Form update is available.");
			if (downloadedFile != null)
				fileUpdated.append("App update is available.");
			else fileUpdated.append("No App update is available.");
			// The last update time is stored only after a fully successful pass; any failure
			// resets it to 0.
			preferences.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).apply();
			notificationBuilder = NotificationChannels
					.buildAccidentNotification(
							getString(R.string.FormUpdate), fileUpdated.toString(), "", getApplicationContext(), notificationManager)
					.setSmallIcon(R.drawable.notify_tick);
		}
		else
		{
			preferences.edit().putLong("KEY_LAST_UPDATE_TIME", 0).apply();
			notificationBuilder = NotificationChannels
					.buildAccidentNotification(getString(R.string.FormUpdate), "Error :" + message, "", getApplicationContext(), notificationManager)
					.setSmallIcon(android.R.drawable.stat_notify_error);
		}
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message));
		notificationBuilder.setOngoing(false);
		// Uses id 8, as showDownloadFailure does, so the newest result replaces an earlier one.
		notificationManager.notify(8, notificationBuilder.build());
		stopForeground(true);
		stopSelf();
	}
}

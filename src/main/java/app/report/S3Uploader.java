/*
 * Uploads one file to Amazon S3 through TransferUtility and passes progress to a caller-supplied
 * TransferListener. The constructor loads the default shared preferences and then builds the
 * client, so credentials and endpoint are fixed once per instance. uploadFile later derives the
 * target from the stored web site URL.
 */
package app.report;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.File;

public class S3Uploader
{

    File file;
    Activity activity;
    TransferListener listener;

    private SharedPreferences prefs;
    private BasicAWSCredentials credentials;
    AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    private TransferObserver transferObserver;


    public S3Uploader(Activity activity, File file, TransferListener listener)
    {
        this.activity = activity;
        this.file = file;
        this.listener = listener;
        // Preferences must be loaded before initClient, which reads the key and secret from them;
        // missing keys become empty strings.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        initClient();
    }

    // The sub folder is named after the second to last path segment of the stored web site URL.
    public String buildFolderPath()
    {
        try
        {
            String url = prefs.getString("WebSiteURL", "");
            String[] segments = url.split("/");

            String insuranceName = segments[segments.length - 2];

            return ("accidentfailedassessments" + File.separator + insuranceName.toUpperCase());
        }
        catch (Exception e)
        {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return "";
    }

    public void initClient()
    {
        // Runs before the TransferUtility is built so transfers can react to network loss.
        TransferNetworkLossHandler.getInstance(activity);
        credentials = new BasicAWSCredentials(prefs.getString("awsKey", ""), prefs.getString("secretKey", ""));
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxErrorRetry(6);
        clientConfiguration.setMaxConnections(20);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        // Milliseconds: 200 s to connect, 55 s of socket inactivity.
        clientConfiguration.setConnectionTimeout(200000);
        clientConfiguration.setSocketTimeout(55000);
        s3Client = new AmazonS3Client(credentials,clientConfiguration);
        // The accident.s3.endpoint system property overrides the public S3 host.
        s3Client.setEndpoint(System.getProperty("accident.s3.endpoint", "s3.amazonaws.com"));
        transferUtility = TransferUtility.builder().context(activity).s3Client(s3Client).build();
    }


    public void uploadFile()
    {
        if (file == null || !file.exists())
            return;

        // The folder path is the bucket argument and the file name the key; the listener is
        // attached only after the transfer is started.
        transferObserver = transferUtility.upload(buildFolderPath(), file.getName(), file, CannedAccessControlList.Private);
        if (transferObserver != null)
            transferObserver.setTransferListener(listener);
    }
}

package app.report;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.XmlConverter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportTask extends AsyncTask<Void, Void, File> {

    Activity activity;
    AssessmentSession session;

    File imageFile, signatureFile, archiveFile, videoFile, locationFile, dataFile, notesFile, logFile, dbFile;
    ArrayList<File> attachments;
    File archiveFile2;

    CommonClass commonHelper;

    private final String filePrefix = "xxx_";

    private ProgressDialog progressDialog;
    // XML
    XmlConverter xmlConverter;

    public ReportTask(Activity activity, AssessmentSession session) {
        this.activity = activity;
        this.session = session;
        imageFile = null;
        signatureFile = null;
        archiveFile = null;
        videoFile = null;
        locationFile = null;
        dataFile = null;
        notesFile = null;
        logFile = null;
        dbFile = null;
        archiveFile2 = null;
        commonHelper = new CommonClass(activity);
        attachments = new ArrayList<>();
    }

    public void appendLine( String str, File notesFile) throws IOException
    {
        if ( null == notesFile )
            return;
        if (!notesFile.exists()) {
            notesFile.createNewFile();
        }

        // Opened in append mode, so each call adds exactly one line after the existing content.
        BufferedWriter for_write = new BufferedWriter(new FileWriter(notesFile, true));
        for_write.write(str);
        for_write.newLine();
        for_write.close();

    }

    public File zipFiles(List<File> filesList, File outputFolder) throws ParseException
    {
        int BUFFER = 4096;
        Date dd = null;
        SimpleDateFormat sdFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        // The pattern uses a 12-hour clock with an AM/PM marker read in the default locale. A
        // start time that does not match throws ParseException before any file is created.
        dd= sdFormat.parse(session.getStartTime());
        // The hour stays on the 12-hour clock, so 02:30:15 PM becomes "023015" in the name and
        // same-day morning and afternoon runs can share a name.
        String zipFileName = (new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.getDefault()).format(dd)) + "_" +session.getFormName() + "_Assessment.zip";

        File outZipFile = new File(outputFolder, zipFileName);
        FileOutputStream dest = null;
        try {

            // If the zip already exists, the stream below truncates and rewrites it.
            outZipFile.createNewFile();
            dest = new FileOutputStream(outZipFile);


            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            for (File s : filesList) {
                // Null, empty and missing files (length 0) are left out of the archive.
                if ( null != s && s.length() > 0) {

                    FileInputStream fi = new FileInputStream(s);

                    // Only the bare file name is stored, so two inputs with the same name make the
                    // second putNextEntry throw. The catch below then ends the archive early.
                    ZipEntry entry = new ZipEntry(s.getName());
                    System.out.println("Zipping the file: " + s.getName());
                    out.putNextEntry(entry);

                    int count;

                    byte data[] = new byte[BUFFER];
                    while ((count = fi.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }

                    out.flush();

                    fi.close();
                }

            }
            out.close();
            System.out.println("Done... Zipped the files...");

            return outZipFile;
        } catch (Throwable e) {
            FirebasePostException.POSTEXCEPTION(e);
        } finally {
            // Must always close the stream
            if (dest != null) {
                try {
                    dest.close();
                } catch (Throwable closeError) {
                    FirebasePostException.POSTEXCEPTION(closeError);
                }
            }
        }
        // Reached after any failure. The path is still returned, so the file may be partial or
        // empty.
        return outZipFile;
    }

    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // Overwrites any existing destination file.
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


}

/*
 * Shared constants for storage bucket names, the database file name, date formats, backup and
 * report folder paths, the notification channel, and preference and service keys. As interface
 * fields, every value is implicitly public, static and final.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.os.Environment;

import java.io.File;

public interface Constant {

    String AWS_BUCKET = "accident-unprocessed-assessments";
    String AWS_BUCKET_FAILED_ASSESSMENT = "accidentfailedassessments";
    String AWS_APP_BUCKET = "trackitmanager";

    String DB_NAME = "AccidentDB.sqlite";

    /**
     * This format is month-first, while the next one is day-first; both use a 12-hour clock, so
     * "hh" runs from 01 to 12 and "aaa" adds the AM/PM marker.
     */
    String DATE_TIME_XML_FORMAT = "MM/dd/yyyy hh:mm:ss aaa";
    String DATE_TIME_FORMAT = "dd/MM/yyyy hh:mm:ss aaa";
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in an int before it is
     * widened to long.
     */
    long MIN_WINDOW_TIME = (24 * 60 * 60 * 1000);

    String DIR_NAME = "AccidentAppBackup";
    String DIR_DB = "Database";
    String DIR_ATTACH = "Attachments";
    /**
     * This path is built once, when the interface is first loaded, by joining the public Downloads
     * folder with DIR_NAME.
     */
    String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
            File.separator + DIR_NAME;
    String BACKUP = "BackUpFiles";

    String CHANNEL_NAME = "NotificationHelper_Channel";
    String CHANNEL_ID = "com.example.softobiz.accidentform.softobiz.NotificationHelper";

    long REQ_SIZE = 248;
    String KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME";
    String KEY_HOUR = "KEY_HOUR";
    String KEY_MINUTE = "KEY_MINUTE";
    String KEY_AM_PM = "KEY_AM_PM";

    // For Service
    String KEY_SERVICE_USER_UPDATE = "KEY_SERVICE_USER_UPDATE";
    String KEY_SERVICE_FORM_UPDATE = "KEY_SERVICE_FORM_UPDATE";
    String KEY_SERVICE_VEHICLE_UPDATE = "KEY_SERVICE_VEHICLE_UPDATE";
    String KEY_SERVICE_ROUTE_UPDATE = "KEY_SERVICE_ROUTE_UPDATE";

    String ZIP_PATH = "AccidentAssessment/ZIP/";
    String WRITE_XML = "AccidentAssessment/writexml";
    String REPORT_PATHS = "AccidentAssessment/report/";
    /**
     * REPORT_PATHS ends with a slash, so each child path joins cleanly, for example
     * "AccidentAssessment/report/ZIP".
     */
    String REPORT_PATHS_ZIP = REPORT_PATHS + "ZIP";
    String REPORT_PATHS_ASSESSMENT_LOG = REPORT_PATHS + "LOGS";
    String REPORT_PATHS_ASSESSMENT_DATABASE = REPORT_PATHS + "DATABASE";
    String REPORT_PATHS_ASSESSMENT_XML = REPORT_PATHS + "XML";

    String VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION =
            "uploading files over server";


    /**
     * Groups the preference key names apart from the other constants.
     */
    interface Pref
    {

        String KEY_LOGGER_PID = "newLoggedPId";
        String PREF_IS_ASSESSOR = "isAssessor";

        String KEY_USER_EMAIL = "userEmail";
        String KEY_USER_PHONE = "userPhone";
        String KEY_USER_SUPERVISOR = "supervisorName";
        String KEY_USER_COMPANY = "companyName";
        String DEPARTMENTS = "departments";

        String PREF_SEND_EMAIL = "SendEmail";
        String PREF_ONETIME_UPDATES ="OneTimeUpdate";
        String PREF_AWS_KEY = "awsKey";

    }

    String AWS_SAFETY_SUGGEST_BUCKET = "pelnerel-safety-suggestion";
}

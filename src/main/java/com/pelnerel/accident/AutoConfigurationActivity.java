/*
 * Configures the app's web service connection from a scanned code. onCreate starts a barcode scan
 * through ZXing, and onActivityResult passes the scanned text to a passcode dialog. The dialog
 * turns the passcode into a DES key, decrypts the payload, and writes the site URL, service URL,
 * username and password to the default preferences. encryptedString is kept across recreation, so
 * a restored activity reopens the dialog instead of scanning again.
 */
package com.pelnerel.accident;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.PreferenceConnector;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AutoConfigurationActivity extends Activity {

    private SharedPreferences preferences;
    private String encryptedString;

    /**
     * Returns the MD5 digest of the string's bytes as lowercase hex, two characters per byte, or
     * "" if MD5 is unavailable. Each byte is masked to 0..255 before conversion: byte -1 becomes
     * 255 and then "ff", and byte 10 becomes "a", which is padded to "0a".
     */
    private static final String md5Hex(String source)
    {

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xFF & digest[i]);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        return "";
    }

    private void showPasscodeDialog(final String strMsg) {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setTitle("Passcode")
                .setMessage("Enter the passcode")
                .setView(editText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The key material is the hex MD5 of the typed passcode. DESKeySpec
                            // reads only its first 8 bytes.
                            String strPasswordHex = md5Hex(editText.getText().toString());
                            DESKeySpec keySpec = new DESKeySpec(strPasswordHex.getBytes("UTF8"));
                            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

                            // The scanned text has the form "flag|payload". Only flag 1 decrypts
                            // and saves; any other flag just closes the activity without changing
                            // preferences.
                            String[] strDescript = strMsg.split("\\|");
                            int intEncrypted = Integer.parseInt(strDescript[0]);
                            if (intEncrypted==1)
                            {
                                byte[] encryptedMsg = Base64.decode(strDescript[1].getBytes(),Base64.DEFAULT);
                                Cipher cipher = Cipher.getInstance("DES");
                                cipher.init(Cipher.DECRYPT_MODE, key);

                                byte[] output = cipher.doFinal(encryptedMsg);
                                String decryptedMsg = new String(output);
                                // The decrypted text must hold at least four "|"-separated fields,
                                // in order: site URL, service URL, username and password.
                                strDescript = decryptedMsg.split("\\|");
                                //Save the previous company name
                                if (preferences.getString("WebSiteURL", "").trim().length() != 0)
                                    PreferenceConnector.writeString(AutoConfigurationActivity.this, "old_companyName",preferences.getString("WebSiteURL", ""));
                                SharedPreferences.Editor editor = preferences.edit();
                                Log.e("WebsiteUrl", strDescript[0]);
                                Log.e("WebsiteServiceUrl", strDescript[1]);
                                editor.putString("WebSiteURL", strDescript[0]);
                                editor.putString("WebServiceURL", strDescript[1]);
                                editor.putString("WebServiceUsername", strDescript[2]);
                                editor.putString("WebServicePassword", strDescript[3]);
                                editor.apply();
                                //Save the new company name
                                PreferenceConnector.writeString(AutoConfigurationActivity.this, "new_companyName",preferences.getString("WebSiteURL", ""));
                            }
                            finish();
                        } catch (Exception e) {
                            // A wrong passcode, a malformed payload or too few fields all end up
                            // here. The error is posted and the dialog opens again with the same
                            // scanned text, so the user can retry until they cancel.
                            FirebasePostException.POSTEXCEPTION(e);
                            Toast.makeText(AutoConfigurationActivity.this, "Incorrect Passcode", Toast.LENGTH_LONG).show();
                            showPasscodeDialog(strMsg);
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for other request codes, and the contents are null when
        // the scan was cancelled. In either case the activity closes.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            showPasscodeDialog(encryptedString = scanResult.getContents());
        } else finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A restored activity with saved text goes straight to the passcode dialog. Otherwise a
        // new scan starts.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mEncryptedString")) {
                encryptedString = savedInstanceState.getString("mEncryptedString");
            } else encryptedString = null;
        } else encryptedString = null;
        if (encryptedString == null) new IntentIntegrator(this).initiateScan();
        else showPasscodeDialog(encryptedString);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved only after a scan has produced text, so recreation before that starts a fresh
        // scan.
        if (encryptedString != null)
            outState.putString("mEncryptedString", encryptedString);
        super.onSaveInstanceState(outState);
    }
}

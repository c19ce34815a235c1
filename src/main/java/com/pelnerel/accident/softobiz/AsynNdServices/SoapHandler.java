/*
 * Sends SOAP requests through ksoap2 and hands the replies back as strings or ksoap2 objects. Each
 * public call builds a fresh envelope and adds its parameters. Except for callWebServiceMethod,
 * each also adds an AuthHeader made from the username and password in default shared preferences
 * and posts to the WebServiceURL preference. The reply is kept in the shared result field.
 * ValidateWebserviceData writes those preferences after a successful login, so the authenticated
 * calls depend on that login having run. Failures are posted through FirebasePostException, and
 * depending on the method the caller then gets the exception message, null, or the exception
 * itself.
 */
package com.pelnerel.accident.softobiz.AsynNdServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import model.SafetySuggestionData;

import com.pelnerel.accident.amazon_s3.AccidentAssessmentModel;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapHandler {

    /**
     * Re-fetched at the start of every call, so credentials and a URL saved by a later login are
     * used without creating a new SoapHandler.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Namespace for the request body and the AuthHeader elements. SOAP actions are formed by
     * appending the method name, for example NAMESPACE + "SafetySuggestionType".
     */
    static final String NAMESPACE = "http://webservice.example/";
    // The latest call's response; each call clears it first, so a failed call never returns an earlier one.
    Object result;
    /**
     * Used only to reach the default shared preferences.
     */
    Context context;

    public SoapHandler(Context context) {
        this.context = context;
    }

    // Builds the AuthHeader element carrying the stored web service credentials.
    private static Element buildAuthHeader(String username, String password)
    {
        // The header and both child elements share NAMESPACE. The text comes straight from
        // preferences, which default to empty when no login has been stored.
        Element header = new Element().createElement(NAMESPACE, "AuthHeader");

        Node user = new Element().createElement(NAMESPACE, "Username");
        user.addChild(Node.TEXT, username);
        header.addChild(Node.ELEMENT, user);

        Node pass = new Element().createElement(NAMESPACE, "Password");
        pass.addChild(Node.TEXT, password);
        header.addChild(Node.ELEMENT, pass);

        return header;
    }

    /**
     * Returns the reply's toString. If the transport call throws anything, it returns the
     * exception's message instead. It returns null when the reply was a SOAP fault or carried no
     * usable body.
     */
    public String callSoapMethod(String soapAction, String methodName, List<PropertyInfo> propertyArray) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = mSharedPreferences.getString("WebServiceUsername", "");
        String password = mSharedPreferences.getString("WebServicePassword", "");

        // 110 selects SOAP 1.1. dotNet qualifies body parameters with the namespace, implicitTypes
        // leaves out xsi:type attributes, and disabling adornments leaves out id and root
        // attributes.
        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);

        // A one-element array, so the AuthHeader is the only SOAP header sent.
        envelope.headerOut = new Element[1];

        envelope.headerOut[0] = buildAuthHeader(username, password);

        request = new SoapObject(NAMESPACE, methodName);

        // A null list sends the method with no parameters. Any property named thisDoc, in any
        // letter case, is first written to a file by writeToSDFile and is still added to the
        // request afterwards.
        if (propertyArray != null) {
            for (PropertyInfo property : propertyArray) {
                if (property.getName().equalsIgnoreCase("thisDoc")){
                    writeToSDFile(String.valueOf(property.getValue()));
                }
                request.addProperty(property);
            }
        }
        envelope.bodyOut = request;
        httpTransport = getHttpTransportSE(mSharedPreferences);
        // Cleared just before the call, so a reply can only come from the finally block below.
        this.result = null;
        try {
            httpTransport.call(soapAction, envelope);
        } catch (Exception exception) {
            FirebasePostException.POSTEXCEPTION(exception);
            return exception.getMessage();
        } finally {
            // This finally also runs after the catch has returned. It then only sets the field;
            // the message already chosen is what the caller receives.
            try {
                // getResponse throws SoapFault when the server answered with a fault; that fault
                // is posted and result stays null. Replies that are neither SoapPrimitive nor
                // SoapObject are ignored, which also leaves result null.
                if (envelope.getResponse() != null) {
                    if (envelope.getResponse() instanceof SoapPrimitive) {
                        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                        this.result = response;
                    } else if (envelope.getResponse() instanceof SoapObject) {
                        SoapObject response = (SoapObject) envelope.getResponse();
                        this.result = response;
                    }
                }
            } catch (SoapFault exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }
        if (result != null)
            return result.toString();
        else
            return null;
    }

    /**
     * Builds the same request as callSoapMethod but returns the raw SoapPrimitive or SoapObject,
     * so callers can read structured fields. IO and XML parse errors from the transport give null.
     * Other runtime exceptions still propagate once the finally block has run.
     */
    public Object callSoapMethod1(String soapAction, String methodName, List<PropertyInfo> propertyArray) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = mSharedPreferences.getString("WebServiceUsername", "");
        String password = mSharedPreferences.getString("WebServicePassword", "");

        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);

        envelope.headerOut = new Element[1];

        envelope.headerOut[0] = buildAuthHeader(username, password);

        request = new SoapObject(NAMESPACE, methodName);

        if (propertyArray != null) {
            for (PropertyInfo property : propertyArray) {
                if (property.getName().equalsIgnoreCase("thisDoc")){
                    writeToSDFile(String.valueOf(property.getValue()));
                }
                request.addProperty(property);
            }
        }
        envelope.bodyOut = request;
        httpTransport = getHttpTransportSE(mSharedPreferences);
        this.result = null;
        try {
            httpTransport.call(soapAction, envelope);
        } catch (IOException | XmlPullParserException e) {
            FirebasePostException.POSTEXCEPTION(e);
            return null;
        }  finally {
            try {
                if (envelope.getResponse() != null) {
                    if (envelope.getResponse() instanceof SoapPrimitive) {
                        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                        this.result = response;
                    } else if (envelope.getResponse() instanceof SoapObject) {
                        SoapObject response = (SoapObject) envelope.getResponse();
                        this.result = response;
                    }
                }
            } catch (SoapFault exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }
        // Null when the call failed, the server returned a fault, or the reply was of another
        // type. Callers cast it to the type they expect.
        return result;
    }

    /**
     * Keeps whatever getResponse returns without checking its type, and returns it as a
     * SoapObject. On any transport error it returns the exception message as a String instead.
     */
    public Object callSoapMethodAWSUpdate(String soapAction, String methodName, List<PropertyInfo> propertyArray){
        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = mSharedPreferences.getString("WebServiceUsername", "");
        String password = mSharedPreferences.getString("WebServicePassword", "");

        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(username, password);

        request = new SoapObject(NAMESPACE, methodName);

        if (propertyArray != null) {
            for (PropertyInfo property : propertyArray) {
                if (property.getName().equalsIgnoreCase("thisDoc")){
                    writeToSDFile(String.valueOf(property.getValue()));
                }
                request.addProperty(property);
            }
        }
        envelope.bodyOut = request;
        httpTransport = getHttpTransportSE(mSharedPreferences);
        this.result = null;
        try {
            httpTransport.call(soapAction, envelope);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            return  e.getMessage();
        }  finally {
            try {
                if (envelope.getResponse() != null) {
                    this.result = envelope.getResponse();
                }
            } catch (SoapFault exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }
        if (result != null){
            return (SoapObject) this.result;
        } else
            return null;
    }

    /**
     * Reads the AppVersion child of the reply object and returns its text; for example, a reply
     * whose AppVersion is 3.2 returns "3.2". Transport errors return the exception message, while
     * a fault or an empty reply returns null.
     */
    public String callSoapMethodAppUpdate(String soapAction, String methodName, List<PropertyInfo> propertyArray){
        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = mSharedPreferences.getString("WebServiceUsername", "");
        String password = mSharedPreferences.getString("WebServicePassword", "");

        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(username, password);

        request = new SoapObject(NAMESPACE, methodName);

        if (propertyArray != null) {
            for (PropertyInfo property : propertyArray) {
                if (property.getName().equalsIgnoreCase("thisDoc")){
                    writeToSDFile(String.valueOf(property.getValue()));
                }
                request.addProperty(property);
            }
        }
        envelope.bodyOut = request;
        httpTransport = getHttpTransportSE(mSharedPreferences);
        this.result = null;
        try {
            httpTransport.call(soapAction, envelope);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
            return  e.getMessage();
        }  finally {
            try {
                if (envelope.getResponse() != null) {
                    this.result = envelope.getResponse();
                }
            } catch (SoapFault exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }
        if (result != null){
            SoapObject  response  = (SoapObject) this.result;
            SoapPrimitive  res = (SoapPrimitive) response.getProperty("AppVersion");
            return res.toString();
        } else
            return null;
    }

    /**
     * Targets the WebServiceURL preference, which is empty until a login stores it. The timeout is
     * 300000 ms, which is five minutes.
     */
    private static HttpTransportSE getHttpTransportSE(SharedPreferences mSharedPreferences) {
        return new HttpTransportSE(mSharedPreferences.getString("WebServiceURL", ""), 300000);
    }

    /**
     * Unlike the other calls, it uses the caller's URL, a 60000 ms (one minute) timeout and no
     * AuthHeader. Its caller, the login check in ValidateWebserviceData, is what supplies the
     * credentials the other calls send.
     */
    public String callWebServiceMethod(String url,String soapAction,
                                       String methodName, List<PropertyInfo> propertyArray) throws IOException, XmlPullParserException {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;

        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);

        // request the method and its namespace
        request = new SoapObject(NAMESPACE, methodName);

        // create parameters of your method
        if (propertyArray != null) {
            for (PropertyInfo property : propertyArray) {
                // Logs only the property names, never their values.
                Log.e("tag",property.getName());
                if (property.getName().equalsIgnoreCase("thisDoc")){
                    writeToSDFile(String.valueOf(property.getValue()));
                }

                request.addProperty(property);
            }
        }

        envelope.bodyOut = request;

        // this is the actual part that will call the method
        httpTransport = new HttpTransportSE(url, 60000);
        this.result = null;
        try {
            httpTransport.call(soapAction,envelope);
        } catch (HttpResponseException httpResponseException) {
            FirebasePostException.POSTEXCEPTION(httpResponseException);
            return "Http Respose Exception";
        } catch (IOException | XmlPullParserException exception) {
            FirebasePostException.POSTEXCEPTION(exception);
            throw exception;
        } finally {
            try {
                if (envelope.getResponse() != null) {
                    if (envelope.getResponse() instanceof SoapPrimitive) {
                        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                        this.result = response;
                    } else if (envelope.getResponse() instanceof SoapObject) {
                        SoapObject response = (SoapObject) envelope.getResponse();
                        this.result = response;
                    }
                }
            } catch (SoapFault exception) {
                FirebasePostException.POSTEXCEPTION(exception);
            }
        }
     // The login replies carry web service credentials, so only the size is logged
     Log.e("result.toString()", "received " + result.toString().length() + " chars");
        return result.toString();

    }

    /**
     * Calls SafetySuggestionType with no parameters and reads property 0 of the reply as a table.
     * Each SoapObject child becomes one entry: its TypeName text, or "" if it has none. Non-object
     * children are skipped. For rows {TypeName=A}, {}, {TypeName=B} the list is [A, "", B]. A
     * failed call gives an empty list.
     */
    public List<String> getSuggestionTypes() throws IOException, XmlPullParserException {
        List<String> suggestion = new ArrayList<String>();
        SoapObject response = (SoapObject) callSoapMethod1(NAMESPACE +"SafetySuggestionType", "SafetySuggestionType", null);
        Log.e("Response==", "" + response);
        if (response == null)
            return suggestion;

        SoapObject suggestionTypes = (SoapObject) response.getProperty(0);
        int propertyCount = suggestionTypes.getPropertyCount();
        int i = 0;
        for(i=0; i < propertyCount;  i++){
            String type = null;
            Object property = suggestionTypes.getProperty(i);
            if(property instanceof SoapObject){
                SoapObject typeRow = (SoapObject) property;
                if(typeRow.hasProperty("TypeName")){
                    type = typeRow.getProperty("TypeName").toString();
                }
                else{
                    type = "";
                }
                suggestion.add(type);
            }
        }
        return  suggestion;
    }

    /**
     * Joins the image URLs with '|' into the caller's data object before sending, so the object
     * itself is changed. An empty list leaves the object's image URLs untouched. The whole object
     * is sent as one SafetySuggestionData property. The result is the server's primitive reply as
     * text, or null.
     */
    public String insertSafetySuggestion(SafetySuggestionData safetySuggestionData, ArrayList<String> imgUrls) throws IOException, XmlPullParserException {
        List<PropertyInfo> propertyArray = new ArrayList<>();
        String imageUrls = null;
        StringBuilder images = new StringBuilder();
        if(!imgUrls.isEmpty()){
            for(int j=0; j < imgUrls.size(); j++){
                // Every element except the last gets a trailing separator, so [a.jpg, b.jpg,
                // c.jpg] becomes a.jpg|b.jpg|c.jpg with no leading or trailing '|'.
                if(j != imgUrls.size() -1)
                    images.append(imgUrls.get(j)).append("|");
                else
                    images.append(imgUrls.get(j));
            }

            Log.e("ImageUrls","" + images);
            imageUrls =images.toString();

             safetySuggestionData.setImageUrls(imageUrls);
        }

        PropertyInfo property = new PropertyInfo();
        property.setName("SafetySuggestionData");
        property.setValue(safetySuggestionData);
        property.setType(safetySuggestionData.getClass());
        propertyArray.add(property);
        SoapPrimitive  response =  (SoapPrimitive) callSoapMethod1(NAMESPACE + "SaveSafetySuggestionWithAttachment","SaveSafetySuggestionWithAttachment", propertyArray);
        Log.e("InsertSafetySuggestion", "" + response);
        return response != null ? response.toString() : null;
    }

    /**
     * Sends the model's toString as a single param value, together with the usual AuthHeader.
     * Nothing here is caught, so transport errors, parse errors and SoapFault from getResponse all
     * reach the caller.
     */
    public String validateAssessment(String soapAction, String methodName, AccidentAssessmentModel accidentAssessmentModel) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope envelope;
        SoapObject request;
        HttpTransportSE httpTransport;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String username = mSharedPreferences.getString("WebServiceUsername", "");
        String password = mSharedPreferences.getString("WebServicePassword", "");

        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setAddAdornments(false);
        envelope.headerOut = new Element[1];
        envelope.headerOut[0] = buildAuthHeader(username, password);
        request = new SoapObject(NAMESPACE, methodName);

        request.addProperty("param", accidentAssessmentModel.toString());
        envelope.bodyOut = request;
        httpTransport = getHttpTransportSE(mSharedPreferences);
        this.result = null;
        httpTransport.call(soapAction, envelope);

        if (envelope.getResponse() != null) {
            if (envelope.getResponse() instanceof SoapPrimitive) {
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                this.result = response;
            } else if (envelope.getResponse() instanceof SoapObject) {
                SoapObject response = (SoapObject) envelope.getResponse();
                this.result = response;
            }
        }
        if (result != null)
            return result.toString();
        else
            return null;
    }

    /**
     * Writes the text plus a line break to myData1.txt in the download folder of external storage,
     * creating the folder if it is missing. Each write replaces the earlier content, so only the
     * most recent thisDoc value remains. A failure to open the file is posted and not rethrown.
     */
    private void writeToSDFile(String text){
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download");
        root.mkdirs();
        File file = new File(root, "myData1.txt");
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.println(text);
            pw.flush();
            pw.close();
            f.close();
        } catch (IOException exception) {
            FirebasePostException.POSTEXCEPTION(exception);
        }
    }

}

/*
 * Writes one accident assessment to a file as XML through a single XmlPull serializer: the form
 * header, the supervisor fields, the full category group definitions, the answered event sessions
 * grouped by category group, and an optional block of email recipients. getXMLGENERATION opens the
 * file and calls SuperVisorFieldGenerator, CategoryGroupsGenerator and AsessmentSessionGenerator
 * in that order on the same serializer. CategoryGroupsGenerator fills mandatoryARRAY, and
 * AsessmentSessionGenerator compares it with the groups it actually wrote, so the group listing
 * must run first. categoryId and valid are instance fields, so their values carry over between
 * calls on one converter. The driver id and the converted start time are copied onto the
 * AccidentAssessmentModel when one is passed.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.amazon_s3.AccidentAssessmentModel;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.Address;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Person;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;
import app.storage.AppDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlConverter {
    /**
     * Supplies the logger id and the default shared preferences read while writing the form
     * header.
     */
    private final Context context;
    /**
     * Used only to Base64-encode supervisor ink images; address decoding below creates its own
     * CommonClass instances.
     */
    private final CommonClass commonClass;

    public XmlConverter(Context context) {
        this.context = context;
       this.commonClass = new CommonClass();
    }

    /**
     * Writes one CategoryGroup element per distinct category group id among the event sessions, in
     * order of first appearance, and nests every event session of that group inside it. For groups
     * with ids 5, 7, 5, the first pass writes group 5 with eventIds 0 and 1, the second writes
     * group 7 with eventId 2, and the third finds 5 in categoryId and writes nothing.
     */
    private void AsessmentSessionGenerator(XmlSerializer xmlSerializer, AssessmentSession asform) throws IOException {

        // Numbers EventSession elements across all groups of this call, starting at 0; it is a
        // running counter, not a session id.
        int question_id = 0;
        // Numbers picture images across the whole session, so ids keep rising from one picture
        // question to the next.
        int image_id = 0;
        // Collects the CategoryGroupId strings of the groups written in this call, for the
        // mandatory check at the end.
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<EventSession> eventSession = asform.getEventSessions();
        // With no event session list, nothing is written and the mandatory check is skipped as
        // well, so valid keeps its earlier value.
        if (eventSession != null) {
            for (int x = 0; x < eventSession.size(); x++) {
                EventSession eventSessionTemp = eventSession.get(x);
                //Check for CategoryGroup
                boolean groupname = false;
                // A null entry is skipped here as the outer item, but the inner loop below reads
                // every entry's category group without this check.
                if (eventSessionTemp != null) {
                    // groupname ends true when this group's id was written before, by this call or
                    // an earlier call on this converter, since nothing in this class removes
                    // entries from categoryId.
                    for (int count = 0; count < categoryId.size(); count++) {
                        if (categoryId.get(count) == eventSessionTemp.getCategoryGroup().getId()) {
                            groupname = true;
                        }
                    }

                    // Recording the id before writing makes later sessions of the same group skip
                    // this block, as their sessions are already written inside it.
                    if (!groupname) {

                        categoryId.add(eventSessionTemp.getCategoryGroup().getId());//add to tracker.
                        ids.add(eventSessionTemp.getCategoryGroup().getCategoryGroupId());//Used below for the mandatory group check.

                        xmlSerializer.startTag(null, "CategoryGroup");

                        xmlSerializer.attribute(null, "Title", String.valueOf(eventSessionTemp.getCategoryGroup().getTitle()));
                        xmlSerializer.attribute(null, "CategoryGroupId", String.valueOf(eventSessionTemp.getCategoryGroup().getCategoryGroupId()));
                        // A null SendEmail is written as "True" and a null SendMaintenanceEmail as
                        // "False", the same defaults used by the group listing and the form
                        // header.
                        if (eventSessionTemp.getCategoryGroup().getSendEmail() != null) {
                            xmlSerializer.attribute(null, "SendEmail", eventSessionTemp.getCategoryGroup().getSendEmail());
                        } else {
                            xmlSerializer.attribute(null, "SendEmail", "True");
                        }
                        if (eventSessionTemp.getCategoryGroup().getmSendMaintenanceEmail() != null) {
                            xmlSerializer.attribute(null, "SendMaintenanceEmail", eventSessionTemp.getCategoryGroup().getmSendMaintenanceEmail());
                        } else {
                            xmlSerializer.attribute(null, "SendMaintenanceEmail", "False");
                        }

                        // Write every event session that belongs to this category group
                        for (int y = 0; y < eventSession.size(); y++) {

                            // The scan restarts at index 0, so sessions of one group are gathered
                            // into one element wherever they sit in the list.
                            EventSession groupSession = eventSession.get(y);

                            if (eventSessionTemp.getCategoryGroup().getId() == groupSession.getCategoryGroup().getId()) {
                                xmlSerializer.startTag(null, "EventSession");
                                xmlSerializer.attribute(null, "eventId", String.valueOf(question_id));
                                xmlSerializer.startTag(null, "Questions");
                                // The cast requires getFormQuestions to return an ArrayList at run
                                // time, otherwise a ClassCastException is thrown.
                                ArrayList<Question> qList = (ArrayList<Question>) groupSession.getFormQuestions();

                                //Form Questions Generation
                                for (int i = 0; i < qList.size(); i++) {

                                    // Seat questions that needSkipQuestion rejects are left out
                                    // entirely, including their Question element.
                                    if (!needSkipQuestion(qList.get(i))) {
                                        xmlSerializer.startTag(null, "Question");

                                        // String.valueOf turns a null getter result into the text
                                        // "null" rather than omitting the attribute.
                                        xmlSerializer.attribute(null, "Text", String.valueOf(qList.get(i).getText()));
                                        xmlSerializer.attribute(null, "QuestionId", String.valueOf(qList.get(i).getQuestionId()));
                                        xmlSerializer.attribute(null, "Note", String.valueOf(qList.get(i).getNote()));
                                        xmlSerializer.attribute(null, "Type", String.valueOf(qList.get(i).getType()));

                                        // A null option list still produces an empty Question
                                        // element.
                                        ArrayList<Option> op = (ArrayList<Option>) qList.get(i).getMformOption();


                                        if (op != null) {

                                            for (int x1 = 0; x1 < op.size(); x1++) {
                                                xmlSerializer.startTag(null, "Option");
                                                xmlSerializer.attribute(null, "OptionId", String.valueOf(op.get(x1).getOption_ID()));
                                                // A switch on a null String throws
                                                // NullPointerException, so every written question
                                                // needs a non-null type.
                                                switch (qList.get(i).getType()) {
                                                    case "seat":

                                                        // Only the first seat image is written, and only
                                                        // when it is non-null; the image list needs at least
                                                        // one element.
                                                        ArrayList<byte[]> bitmaps = op.get(x1).getImages();
                                                        if (bitmaps.get(0) != null) {
                                                            xmlSerializer.text(Base64.encodeToString(bitmaps.get(0), Base64.DEFAULT));
                                                        }

                                                        break;
                                                    case "map":

                                                        // The first map image becomes the Option text, and
                                                        // the Option is closed here rather than at the
                                                        // bottom of the loop.
                                                        ArrayList<byte[]> mapImages = op.get(x1).getImages();

                                                        xmlSerializer.text(Base64.encodeToString(mapImages.get(0), Base64.DEFAULT));
                                                        xmlSerializer.endTag(null, "Option");

                                                        // A second map image is written as a sibling Image
                                                        // element whose OptionId is the option id with "000"
                                                        // appended, so option "12" gives "12000".
                                                        if (mapImages.size() > 1) {
                                                            xmlSerializer.startTag(null, "Image");
                                                            xmlSerializer.attribute(null, "OptionId", String.valueOf(op.get(x1).getOption_ID() + "000"));
                                                            xmlSerializer.text(Base64.encodeToString(mapImages.get(1), Base64.DEFAULT));
                                                            xmlSerializer.endTag(null, "Image");
                                                        }


                                                        break;

                                                    case "multi_text":
                                                        // Field must be set before the text, because the
                                                        // serializer accepts attributes only while the start
                                                        // tag is still open.
                                                        xmlSerializer.attribute(null, "Field", op.get(x1).getOptionName());
                                                        xmlSerializer.text(String.valueOf(op.get(x1).getInputValue()));
                                                        break;

                                                    // The stored bytes are decoded into an Address;
                                                    // decoding errors are reported through
                                                    // FirebasePostException and treated as null. Null
                                                    // fields are simply not written as attributes.
                                                    case "complete_address":
                                                        Address fullAddress;
                                                        try {
                                                            fullAddress = (Address) new CommonClass().bytesToObjectAddress(op.get(x1).getAddress());
                                                        } catch (Exception e) {
                                                            FirebasePostException.POSTEXCEPTION(e);
                                                            fullAddress = null;
                                                        }
                                                        if (fullAddress != null) {
                                                            if (fullAddress.getName() != null)
                                                                xmlSerializer.attribute(null, "name", String.valueOf(fullAddress.getName()));
                                                            if (fullAddress.getAddress1() != null)
                                                                xmlSerializer.attribute(null, "address1", String.valueOf(fullAddress.getAddress1()));
                                                            if (fullAddress.getAddress2() != null)
                                                                xmlSerializer.attribute(null, "address2", String.valueOf(fullAddress.getAddress2()));
                                                            if (fullAddress.getZip() != null)
                                                                xmlSerializer.attribute(null, "zip", String.valueOf(fullAddress.getZip()));
                                                            if (fullAddress.getCity() != null)
                                                                xmlSerializer.attribute(null, "city", String.valueOf(fullAddress.getCity()));
                                                            if (fullAddress.getState() != null)
                                                                xmlSerializer.attribute(null, "state", String.valueOf(fullAddress.getState()));
                                                            if (fullAddress.getPhone() != null)
                                                                xmlSerializer.attribute(null, "phone", String.valueOf(fullAddress.getPhone()));
                                                            if (fullAddress.getEmail() != null)
                                                                xmlSerializer.attribute(null, "email", String.valueOf(fullAddress.getEmail()));
                                                            // Without a decoded address there is no break, so
                                                            // execution runs on into complete_contact, which
                                                            // decodes the same bytes again, then into address,
                                                            // and finally into picture, which writes the
                                                            // option's keyed images.
                                                            break;
                                                        }
                                                        // No stored address: falls through to the next case

                                                    case "complete_contact":
                                                        Address contact;
                                                        try {
                                                            contact = (Address) new CommonClass().bytesToObjectAddress(op.get(x1).getAddress());
                                                        } catch (Exception e) {
                                                            FirebasePostException.POSTEXCEPTION(e);
                                                            contact = null;
                                                        }
                                                        if (contact != null) {
                                                            if (contact.getFirstName() != null)
                                                                xmlSerializer.attribute(null, "firstName", String.valueOf(contact.getFirstName()));
                                                            if (contact.getLastName() != null)
                                                                xmlSerializer.attribute(null, "lastName", String.valueOf(contact.getLastName()));
                                                            if (contact.getAddress1() != null)
                                                                xmlSerializer.attribute(null, "address1", String.valueOf(contact.getAddress1()));
                                                            if (contact.getAddress2() != null)
                                                                xmlSerializer.attribute(null, "address2", String.valueOf(contact.getAddress2()));
                                                            if (contact.getZip() != null)
                                                                xmlSerializer.attribute(null, "zip", String.valueOf(contact.getZip()));
                                                            if (contact.getCity() != null)
                                                                xmlSerializer.attribute(null, "city", String.valueOf(contact.getCity()));
                                                            if (contact.getState() != null)
                                                                xmlSerializer.attribute(null, "state", String.valueOf(contact.getState()));
                                                            if (contact.getPhone() != null)
                                                                xmlSerializer.attribute(null, "phone", String.valueOf(contact.getPhone()));


                                                            if (contact.getEmail() != null)
                                                                xmlSerializer.attribute(null, "email", String.valueOf(contact.getEmail()));


                                                            if (contact.getLocation() != null)
                                                                xmlSerializer.attribute(null, "personLocation", String.valueOf(contact.getLocation()));

                                                            if (contact.getComment() != null)
                                                                xmlSerializer.attribute(null, "comments", String.valueOf(contact.getComment()));



                                                            // ContactType is a child element, so it has to come
                                                            // after every Option attribute; any attribute
                                                            // written later would be rejected once the start tag
                                                            // is closed.
                                                            xmlSerializer.startTag(null, "ContactType");
                                                            xmlSerializer.attribute(null, "claimInjury", String.valueOf(contact.isClaim()));
                                                            xmlSerializer.attribute(null, "offVehicle", String.valueOf(contact.isOffVehicle()));
                                                            xmlSerializer.attribute(null, "onVehicle", String.valueOf(contact.isOnVehicle()));
                                                            xmlSerializer.attribute(null, "witness", String.valueOf(contact.isWitness()));
                                                            xmlSerializer.endTag(null, "ContactType");

                                                            break;
                                                        }
                                                        // No stored address: falls through to the next case

                                                    case "address":
                                                        Address address;
                                                        try {
                                                            address = (Address) new CommonClass().bytesToObjectAddress(op.get(x1).getAddress());
                                                        } catch (Exception e) {
                                                            FirebasePostException.POSTEXCEPTION(e);
                                                            address = null;
                                                        }
                                                        if (address != null) {
                                                            if (address.getAddress1() != null)
                                                                xmlSerializer.attribute(null, "address1", String.valueOf(address.getAddress1()));
                                                            if (address.getAddress2() != null)
                                                                xmlSerializer.attribute(null, "address2", String.valueOf(address.getAddress2()));
                                                            if (address.getZip() != null)
                                                                xmlSerializer.attribute(null, "zip", String.valueOf(address.getZip()));
                                                            if (address.getCity() != null)
                                                                xmlSerializer.attribute(null, "city", String.valueOf(address.getCity()));
                                                            if (address.getState() != null)
                                                                xmlSerializer.attribute(null, "state", String.valueOf(address.getState()));

                                                            break;
                                                        }
                                                        // No stored address: falls through to the next case

                                                    case "picture":
                                                        // Images are copied out of the keyed map in its key
                                                        // iteration order, which for a HashMap is not the
                                                        // order of insertion.
                                                        ArrayList<byte[]> extraImages = new ArrayList<>();

                                                        HashMap<Integer, byte[]> hashImage = op.get(x1).getImages_with_key();
                                                        List<Integer> hashKeyList = new ArrayList<>();
                                                        for (Integer item : hashImage.keySet()) {
                                                            hashKeyList.add(item);
                                                        }

                                                        for (int hashCount = 0; hashCount < hashKeyList.size(); hashCount++) {
                                                            extraImages.add(hashImage.get(hashKeyList.get(hashCount)));
                                                        }
                                                        // Each image gets the next session-wide id: if an
                                                        // earlier picture question wrote ids 0 and 1, this
                                                        // one's first image gets id 2.
                                                        xmlSerializer.startTag(null, "images");
                                                        for (int z = 0; z < extraImages.size(); z++) {
                                                            xmlSerializer.startTag(null, "image");
                                                            xmlSerializer.attribute(null, "id", String.valueOf(image_id));
                                                            xmlSerializer.text(Base64.encodeToString(extraImages.get(z), Base64.DEFAULT));
                                                            xmlSerializer.endTag(null, "image");
                                                            image_id++;
                                                        }
                                                        xmlSerializer.endTag(null, "images");
                                                        break;

                                                    // Any other type writes the option's input value as
                                                    // text, with null written as "null".
                                                    default:

                                                        xmlSerializer.text(String.valueOf(op.get(x1).getInputValue()));
                                                        break;
                                                }

                                                // Map options were already closed inside their case,
                                                // so closing them again here would unbalance the
                                                // tags.
                                                if (!"map".equals(qList.get(i).getType())) {

                                                    xmlSerializer.endTag(null, "Option");
                                                }
                                            }

                                        }
                                        xmlSerializer.endTag(null, "Question");
                                    }
                                }

                                xmlSerializer.endTag(null, "Questions");
                                xmlSerializer.endTag(null, "EventSession");
                                Log.e("xml", xmlSerializer.toString());

                                // Incremented once per EventSession written, so the eventId values
                                // run 0, 1, 2 across all groups.
                                question_id++;
                            }
                        }
                        xmlSerializer.endTag(null, "CategoryGroup");
                    }
                }
            }

            {
                // Each mandatory group id that is missing from ids sets valid to false.
                // mandatoryARRAY must have been set by CategoryGroupsGenerator beforehand, or this
                // line throws NullPointerException.
                if (mandatoryARRAY.size() > 0) {
                    for (int j = 0; j < mandatoryARRAY.size(); j++) {
                        if (!ids.contains(mandatoryARRAY.get(j))) {
                            valid = false;

                        }


                    }

                }
            }
        }


    }

    /**
     * Ids of non-admin category groups that have at least one mandatory question; rebuilt from
     * empty by each CategoryGroupsGenerator call.
     */
    private ArrayList<String> mandatoryARRAY;
    /**
     * Starts true and is only set to false, by the mandatory check; nothing in this class sets it
     * back.
     */
    private Boolean valid = true;
    /**
     * Ids of category groups already written by AsessmentSessionGenerator, kept for the lifetime
     * of the converter.
     */
    private final ArrayList<Integer> categoryId = new ArrayList<>();

    /**
     * Writes the form's definition rather than the answers: every category group with all its
     * questions and their option texts. It also marks groups as NA and records the mandatory
     * groups that the session writer later checks.
     */
    private void CategoryGroupsGenerator(XmlSerializer xmlSerializer, AccidentAssessmentForm accidentForm, AssessmentSession assessmentSession) throws IOException {

        mandatoryARRAY = new ArrayList<>();
        List<CategoryGroup> fComponentsTemp;
        fComponentsTemp = new ArrayList<>(accidentForm.getCategoryGroupCollection());
        CategoryGroup categoryGroupTemp;
        xmlSerializer.startTag(null, "CategoryGroups");
        for (int x = 0; x < fComponentsTemp.size(); x++) {
            categoryGroupTemp = fComponentsTemp.get(x);

            xmlSerializer.startTag(null, "CategoryGroup");
            xmlSerializer.attribute(null, "Title", categoryGroupTemp.getTitle());
            xmlSerializer.attribute(null, "CategoryGroupId", categoryGroupTemp.getCategoryGroupId());
            xmlSerializer.attribute(null, "isAdmincatagory", categoryGroupTemp.getIsAdmincatagory());
                if(categoryGroupTemp.getSendEmail()!=null){
                    xmlSerializer.attribute(null,"SendEmail",categoryGroupTemp.getSendEmail());
                }else {
                    xmlSerializer.attribute(null,"SendEmail","True");
                }
                if(categoryGroupTemp.getmSendMaintenanceEmail()!=null){
                    xmlSerializer.attribute(null,"SendMaintenanceEmail",categoryGroupTemp.getmSendMaintenanceEmail());
                }else {
                    xmlSerializer.attribute(null,"SendMaintenanceEmail","False");
                }
            // Only the first unused-groups entry is consulted; a group whose id is in its list
            // gets NA="True", and every other group gets "False".
            if (assessmentSession.getUnusedGroups().size() > 0) {
                if (assessmentSession.getUnusedGroups().get(0).getIds().contains(categoryGroupTemp.getCategoryGroupId())) {
                    xmlSerializer.attribute(null, "NA", "True");
                } else {
                    xmlSerializer.attribute(null, "NA", "False");
                }
            } else {
                xmlSerializer.attribute(null, "NA", "False");
            }
            xmlSerializer.startTag(null, "Questions");

            ArrayList<Question> qList = new ArrayList<>(categoryGroupTemp.getQuestionCollection());

            for (Question question : qList) {
                xmlSerializer.startTag(null, "Question");
                xmlSerializer.attribute(null, "Text", question.getText());
                xmlSerializer.attribute(null, "QuestionId", question.getQuestionId());
                xmlSerializer.attribute(null, "Note", question.getNote());
                xmlSerializer.attribute(null, "Type", question.getType());
                xmlSerializer.attribute(null, "IsMandatory", question.getMandatory());

                // A group id is added at most once, when one of its questions is mandatory ("True"
                // in any case) and the group's admin flag equals "false" in any case. getMandatory
                // and getIsAdmincatagory must not be null here.
                if (question.getMandatory().equalsIgnoreCase("True") && !mandatoryARRAY.contains(categoryGroupTemp.getCategoryGroupId())) {
                    if (categoryGroupTemp.getIsAdmincatagory().equalsIgnoreCase("false")) {
                        mandatoryARRAY.add(categoryGroupTemp.getCategoryGroupId());
                    }
                }
                ArrayList<Option> op = new ArrayList<>(question.getMformOption());

                for (Option option : op) {

                    xmlSerializer.startTag(null, "Option");
                    xmlSerializer.attribute(null, "OptionId", option.getOption_ID());
                    // A null option text is written as an empty element rather than as "null".
                    xmlSerializer.text(option.getOptions() == null ? "" : option.getOptions());

                    xmlSerializer.endTag(null, "Option");

                }
                xmlSerializer.endTag(null, "Question");
            }
            xmlSerializer.endTag(null, "Questions");
            xmlSerializer.endTag(null, "CategoryGroup");
        }
        xmlSerializer.endTag(null, "CategoryGroups");
        Log.e("mandatoryARRAY size", mandatoryARRAY.size() + "");

    }

    /**
     * Writes each supervisor detail as a Field element with five fixed attributes, then fills its
     * content according to the input kind: text, ink, driver_map, or the raw value for anything
     * else.
     */
    private void SuperVisorFieldGenerator(XmlSerializer xmlSerializer, AssessmentSession session, AccidentAssessmentModel accidentAssessmentModel) throws IOException {

        List<SupervisorDetails> suList = new ArrayList<>(session.getSupervisorDetails());
        xmlSerializer.startTag(null, "SupervisorDetails");

        for (SupervisorDetails supervisorDetail : suList) {
            xmlSerializer.startTag(null, "Field");

            xmlSerializer.attribute(null, "type", supervisorDetail.getType());
            xmlSerializer.attribute(null, "label", supervisorDetail.getLabel());
            xmlSerializer.attribute(null, "page", supervisorDetail.getPage());
            xmlSerializer.attribute(null, "input", supervisorDetail.getInput());
            xmlSerializer.attribute(null, "autoPopulate", supervisorDetail.getAutoPopulate());


            // For id-like types, the stored pid is preferred, and otherwise the displayed value is
            // looked up in the database to find the id.
            if (supervisorDetail.getInput().equalsIgnoreCase("text")) {

                if (supervisorDetail.getType().equalsIgnoreCase("supervisor_id")) {
                    if (supervisorDetail.getPid() != null) {
                        xmlSerializer.text(supervisorDetail.getPid());
                    } else {
                        // Here an empty pid still counts as present, whereas operator_id also
                        // requires a non-empty pid.
                        xmlSerializer.text(AppDatabase.getInstance().getAccidentDbHelper().findPersonByPno(supervisorDetail.getValue()).getPerson_id());
                    }
                } else if (supervisorDetail.getType().equalsIgnoreCase("operator_id")) {

                    // In both branches, the operator id that is written is also stored as the
                    // driver id on the model.
                    if (supervisorDetail.getPid() != null && supervisorDetail.getPid().length() > 0) {

                        xmlSerializer.text(supervisorDetail.getPid());
                        if (accidentAssessmentModel != null) {
                            accidentAssessmentModel.setDriverId(supervisorDetail.getPid());
                        }
                    } else {
                        Person operator = AppDatabase.getInstance().getAccidentDbHelper().findPersonByPno(supervisorDetail.getValue());
                        String pid = operator.getPerson_id();
                        xmlSerializer.text(pid);
                        if (accidentAssessmentModel != null) {
                            accidentAssessmentModel.setDriverId(pid);
                        }
                    }
                } else if (supervisorDetail.getType().equalsIgnoreCase("vehicle_name")) {

                    // When no pid is stored, the vehicle is found by name and its unique id is
                    // written; if that id is null, the raw value is written instead.
                    if (supervisorDetail.getPid() != null) {

                        xmlSerializer.text(supervisorDetail.getPid());
                    } else {
                        VehicleDataModel vehicle = AppDatabase.getInstance().getAccidentDbHelper().findVehicleByName(supervisorDetail.getValue());
                        if (vehicle.getVehicleUNIQUEID() != null) {
                            xmlSerializer.text(vehicle.getVehicleUNIQUEID());
                        } else {
                            xmlSerializer.text(supervisorDetail.getValue());
                        }

                    }
                } else if (supervisorDetail.getType().equalsIgnoreCase("line")) {

                    if (supervisorDetail.getPid() != null) {

                        xmlSerializer.text(supervisorDetail.getPid());
                    } else {
                        xmlSerializer.text(AppDatabase.getInstance().getAccidentDbHelper().findRouteByName(supervisorDetail.getValue()).getRoute_Id());
                    }
                } else {
                    xmlSerializer.text(supervisorDetail.getValue());
                }
            } else if (supervisorDetail.getInput().equalsIgnoreCase("ink")) {
                // Missing ink is written as a single space rather than as empty content.
                if (supervisorDetail.getImage() != null) {

                    xmlSerializer.text(commonClass.convertImageBytesToBase64(supervisorDetail.getImage()));
                } else {
                    xmlSerializer.text(" ");
                }
            } else if (supervisorDetail.getInput().equalsIgnoreCase("driver_map")) {

                // With a stored location, lat, long and addressUpdated are written as attributes
                // before the address text, since attributes must precede text.
                if (supervisorDetail.getLocation() != null) {
                    xmlSerializer.attribute(null, "lat", String.valueOf(supervisorDetail.getLocation().getLatitute()));
                    xmlSerializer.attribute(null, "long", String.valueOf(supervisorDetail.getLocation().getLongitute()));
                    xmlSerializer.attribute(null, "addressUpdated", supervisorDetail.getAddressUpdated());
                    xmlSerializer.text(String.valueOf(supervisorDetail.getLocation().getAddress()));
                } else {
                    // Without a location, the value is read as "lat,long": "40.1,-73.5" gives lat
                    // "40.1" and long "-73.5", and any parts after a second comma are ignored. A
                    // value without a comma gives two empty attributes.
                    if (supervisorDetail.getValue().contains(",")) {
                        String[] location = supervisorDetail.getValue().split(",");
                        xmlSerializer.attribute(null, "lat", location[0]);
                        xmlSerializer.attribute(null, "long", location[1]);
                    } else {
                        xmlSerializer.attribute(null, "lat", "");
                        xmlSerializer.attribute(null, "long", "");
                    }

                }
            } else {
                // Any other input kind writes the raw value as the field's text.
                xmlSerializer.text(supervisorDetail.getValue());
            }

            xmlSerializer.endTag(null, "Field");
        }

        xmlSerializer.endTag(null, "SupervisorDetails");

    }

    //This will return whether or not to serialize this question or not.
    // Only for Seat only because we need to check if user really pressed on seat or not. If not then skip this seat.
    public boolean needSkipQuestion(Question question) {

        // The question is skipped when it is a seat and at least one of its options is not edited:
        // options with edited flags true and false give true. Non-seat questions and seats with a
        // null option list are kept.
        boolean skip = false;

        // getType must not be null, because equals is called on it.
        if (question.getType().equals("seat")) {
            ArrayList<Option> options = (ArrayList<Option>) question.getMformOption();
            if (options != null) {
                for (int y = 0; y < options.size(); y++) {

                    if (!options.get(y).isEdited()) {
                        skip = true;
                    }
                }
            }

        }

        return skip;
    }

    /**
     * Entry point that writes the complete document. Only RecommendEmailDetail is optional; every
     * other top-level section is written in a fixed order.
     */
    public void getXMLGENERATION(File xmlFilePath, AccidentAssessmentForm accidentForm, AssessmentSession singleSession, AccidentAssessmentModel accidentAssessmentModel) throws IOException, XmlPullParserException {

        // false opens the file for overwriting, so any earlier content is replaced.
        FileOutputStream fileos = new FileOutputStream(xmlFilePath, false);

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlSerializer xmlSerializer = xmlPullParserFactory.newSerializer();
        // The output bytes use the platform default charset.
        xmlSerializer.setOutput(fileos, Charset.defaultCharset().name());

        // Starting Line
        xmlSerializer.startDocument(null, null);
        xmlSerializer.startTag(null, "AccidentForm");

        /*AccidentAssessementForm Creation*/
        xmlSerializer.startTag(null, "AccidentAssessmentForm");
        // String.valueOf writes "null" for any of these form values that is null.
        xmlSerializer.attribute(null, "App_Version", String.valueOf(ApplicationClass.appVersionCode));
        xmlSerializer.attribute(null, "version", String.valueOf(accidentForm.getVersion()));
        xmlSerializer.attribute(null, "dateModified", String.valueOf(accidentForm.getDateModified()));
        xmlSerializer.attribute(null, "defaultOutput", String.valueOf(accidentForm.getDefaultOutput()));
        xmlSerializer.attribute(null, "locationLookup", String.valueOf(accidentForm.getLocationLookup()));
        xmlSerializer.attribute(null, "Downloadable", String.valueOf(accidentForm.getDownloadable()));
        if (accidentForm.getmSendEmail() != null) {
            xmlSerializer.attribute(null, "SendEmail", accidentForm.getmSendEmail());
        } else {
            xmlSerializer.attribute(null, "SendEmail", "True");
        }
        if (accidentForm.getmSendMaintenanceEmail() != null) {
            xmlSerializer.attribute(null, "SendMaintenanceEmail", accidentForm.getmSendMaintenanceEmail());
        } else {
            xmlSerializer.attribute(null, "SendMaintenanceEmail", "False");
        }

        // A null department is written as an empty attribute rather than as "null".
        if (accidentForm.getDepartment() != null) {
            xmlSerializer.attribute(null, "department", String.valueOf(accidentForm.getDepartment()));
        } else {
            xmlSerializer.attribute(null, "department", "");
        }

        if (singleSession.isVideoRequested()) {
            xmlSerializer.attribute(null, "VideoRequested", "True");
        } else {
            xmlSerializer.attribute(null, "VideoRequested", "False");
        }


        // EmployeeEmail is "True" only when the form's value equals "True" ignoring case; null or
        // any other value gives "False".
        if (accidentForm.getmEmployeeEmail() != null && accidentForm.getmEmployeeEmail().equalsIgnoreCase("True")) {
            xmlSerializer.attribute(null, "EmployeeEmail", "True");
        } else {
            xmlSerializer.attribute(null, "EmployeeEmail", "False");
        }

        xmlSerializer.startTag(null, "AssessmentFormID");
        xmlSerializer.text(String.valueOf(accidentForm.getAssessmentFormID()));
        xmlSerializer.endTag(null, "AssessmentFormID");

        xmlSerializer.startTag(null, "Title");
        xmlSerializer.text(String.valueOf(accidentForm.getTitle()));
        xmlSerializer.endTag(null, "Title");

        xmlSerializer.startTag(null, "LoggerID");
        xmlSerializer.text(CommonClass.getLoggerId(context));
        xmlSerializer.endTag(null, "LoggerID");

        xmlSerializer.endTag(null, "AccidentAssessmentForm");
        // This EmployeeEmail element sits outside AccidentAssessmentForm and comes from the
        // "SendEmail" preference, empty when unset.
        xmlSerializer.startTag(null, "EmployeeEmail");
        xmlSerializer.text(PreferenceManager.getDefaultSharedPreferences(context).getString("SendEmail", ""));
        xmlSerializer.endTag(null, "EmployeeEmail");


        /*SupervisorDetails*/
        SuperVisorFieldGenerator(xmlSerializer, singleSession,accidentAssessmentModel);
        /*CategoryGroup*/
        CategoryGroupsGenerator(xmlSerializer, accidentForm, singleSession);


        /*AssesmentSession Creation*/
        xmlSerializer.startTag(null, "AssessmentSession");
        xmlSerializer.attribute(null, "ID", String.valueOf(singleSession.getId()));


        // The start time is read with the day first and rewritten with the month first; the time
        // of day and the AM/PM marker are kept as they were.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aaa", Locale.US);
        Date startTimeDate = null;
        try {
            startTimeDate = dateFormat.parse(String.valueOf(singleSession.getStartTime()));

        } catch (ParseException e) {
            // A missing or unreadable start time is reported but not rethrown, and is written as
            // an empty StartTime.
            FirebasePostException.POSTEXCEPTION(e);
        }
        // The same converted value goes to the model and to the StartTime attribute, so both are
        // empty when parsing fails.
        String convertedStartTime = startTimeDate == null ? "" : new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US).format(startTimeDate);
        if (accidentAssessmentModel != null) {
            accidentAssessmentModel.setStartDateTime(convertedStartTime);
        }
        xmlSerializer.attribute(null, "StartTime", convertedStartTime);
        // EndTime is the moment of writing, formatted in the device's default time zone.
        xmlSerializer.attribute(null, "EndTime", new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US).format(new Date()));

        // The session's groups become child elements, so every AssessmentSession attribute must
        // already be written at this point.
        AsessmentSessionGenerator(xmlSerializer, singleSession);

        xmlSerializer.endTag(null, "AssessmentSession");

            // The block is written when either list is non-null, even if it is empty; Message
            // appears only when a body text exists.
            if (singleSession.getGroupCheckedList() != null || singleSession.getManagerCheckedList() != null) {
                xmlSerializer.startTag(null, "RecommendEmailDetail");
                if (singleSession.getEmailBodyMessage() != null) {
                    xmlSerializer.startTag(null, "Message");
                    xmlSerializer.text(singleSession.getEmailBodyMessage());
                    xmlSerializer.endTag(null, "Message");

                }
                if (singleSession.getManagerCheckedList() != null) {
                    StringBuilder build = new StringBuilder();
                    xmlSerializer.startTag(null, "ManagerId");
                    // Ids are joined with commas and no trailing comma: 3, 8, 9 gives "3,8,9". A
                    // single id gives the same result as the loop, and an empty list leaves the
                    // element with empty text.
                    if (singleSession.getManagerCheckedList().size() == 1) {
                        build.append(singleSession.getManagerCheckedList().get(0).getId());
                    } else {
                        for (int i = 0; i < singleSession.getManagerCheckedList().size(); i++) {
                            build.append(singleSession.getManagerCheckedList().get(i).getId());
                            if ((singleSession.getManagerCheckedList().size() - 1) == i) {

                            } else {
                                build.append(",");
                            }
                        }
                    }
                    xmlSerializer.text(build.toString());
                    xmlSerializer.endTag(null, "ManagerId");
                }

                // Group ids are joined the same way into ManagerGroupIds.
                if (singleSession.getGroupCheckedList() != null) {
                    StringBuilder build = new StringBuilder();
                    xmlSerializer.startTag(null, "ManagerGroupIds");
                    if (singleSession.getGroupCheckedList().size() == 1) {
                        build.append(singleSession.getGroupCheckedList().get(0).getId());
                    } else {
                        for (int i = 0; i < singleSession.getGroupCheckedList().size(); i++) {
                            build.append(singleSession.getGroupCheckedList().get(i).getId());
                            if ((singleSession.getGroupCheckedList().size() - 1) == i) {

                            } else {
                                build.append(",");
                            }
                        }
                    }
                    xmlSerializer.text(build.toString());
                    xmlSerializer.endTag(null, "ManagerGroupIds");

                }
                xmlSerializer.endTag(null, "RecommendEmailDetail");
            }

            xmlSerializer.endTag(null, "AccidentForm");
            // Flushing the serializer pushes its buffered XML into the stream before the stream
            // itself is flushed and closed; without it, the end of the document could be missing
            // from the file.
            xmlSerializer.flush();

            //write xml data into the FileOutputStream
            //Finally we can close file
            fileos.flush();
            fileos.close();
        }
    }

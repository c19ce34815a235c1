/*
 * A SoapObject preset with the namespace and type name of the request parameter; each setter adds
 * a property that KSOAP sends as a child element.
 */
package model;

import org.ksoap2.serialization.SoapObject;

/**
 * A safety suggestion sent to SaveSafetySuggestionWithAttachment; what is set on it goes out as
 * the child elements of its SafetySuggestionData parameter.
 */
public class SafetySuggestionData extends SoapObject {

    public SafetySuggestionData() {
        super("http://webservice.example/", "SafetySuggestionData");
    }

    public void setImageUrls(String imageUrls) {
        addProperty("ImageUrls", imageUrls);
    }
}

/*
 * A small working replacement of ksoap2's SoapSerializationEnvelope (ksoap2-android is not served
 * here), written from the app's calls: writes a SOAP 1.1 request envelope (header elements, then
 * the SoapObject body with its properties) and reads the reply envelope into SoapObjects,
 * SoapPrimitives or a SoapFault.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Writes the body in the default namespace with unprefixed parameters, as .NET services expect. */
    public boolean dotNet;
    /** Leaves out the i:type of simple values. */
    public boolean implicitTypes;
    public Element[] headerOut;
    /** The SoapObject to send. */
    public Object bodyOut;
    /** The reply body's element: a SoapObject, a SoapPrimitive or a SoapFault. */
    public Object bodyIn;
    private boolean addAdornments = true;

    /** @param version the SOAP version; only SOAP 1.1 (110) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    /** Whether nested objects carry their i:type when types are written. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /**
     * The reply's result: the single child of the response element, a Vector of them when there
     * are several, or null when there is none or no reply was read.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response.getPropertyCount() == 0) {
            return null;
        }
        if (response.getPropertyCount() == 1) {
            return response.getProperty(0);
        }
        Vector<Object> results = new Vector<>();
        for (int i = 0; i < response.getPropertyCount(); i++) {
            results.add(response.getProperty(i));
        }
        return results;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("c", ENC);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            writer.startTag(ENV, "Header");
            for (Element element : headerOut) {
                element.write(writer);
            }
            writer.endTag(ENV, "Header");
        }
        writer.startTag(ENV, "Body");
        SoapObject request = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", request.namespace);
        }
        writer.startTag(request.namespace, request.name);
        writeProperties(writer, request, dotNet ? request.namespace : "");
        writer.endTag(request.namespace, request.name);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    private void writeProperties(XmlSerializer writer, SoapObject object, String namespace) throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo property = object.getPropertyInfo(i);
            Object value = property.getValue();
            writer.startTag(namespace, property.getName());
            if (value == null) {
                writer.attribute(XSI, "null", "true");
            } else if (value instanceof SoapObject) {
                SoapObject child = (SoapObject) value;
                if (addAdornments && !implicitTypes) {
                    writer.attribute(XSI, "type", writer.getPrefix(child.namespace, true) + ":" + child.name);
                }
                writeProperties(writer, child, namespace);
            } else {
                // Only String values get an i:type here; ksoap2 also types Integer, Long and
                // Boolean values, as d:int, d:long and d:boolean.
                if (!implicitTypes && property.getType() == String.class) {
                    writer.attribute(XSI, "type", "d:string");
                }
                writer.text(value.toString());
            }
            writer.endTag(namespace, property.getName());
        }
    }

    /** Reads a reply envelope; the parser must process namespaces. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            // The reply's header is skipped; ksoap2 keeps its elements in headerIn, which this
            // class lacks.
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                bodyIn = readFault(parser);
            } else {
                bodyIn = readElement(parser);
            }
        }
    }

    private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String text = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("faultcode".equals(parser.getName())) {
                code = parser.nextText();
            } else if ("faultstring".equals(parser.getName())) {
                text = parser.nextText();
            } else {
                // faultactor and detail are skipped; ksoap2 keeps them in the fault's fields.
                skip(parser);
            }
        }
        return new SoapFault(code, text);
    }

    /**
     * Reads the element the parser is on: null when marked nil, a SoapObject when it has child
     * elements or is empty, else a SoapPrimitive with its text. Whitespace between elements is
     * ignored.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if ("true".equals(parser.getAttributeValue(XSI, "nil")) || "true".equals(parser.getAttributeValue(XSI, "null"))) {
            skip(parser);
            return null;
        }
        SoapObject object = new SoapObject(parser.getNamespace(), "anyType");
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                object.addProperty(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the reply", parser, null);
            }
        }
        if (object.getPropertyCount() > 0 || text.toString().trim().isEmpty()) {
            return object;
        }
        return new SoapPrimitive(text.toString());
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the reply", parser, null);
            }
        }
    }
}

/*
 * A small working replacement of ksoap2's PropertyInfo (ksoap2-android is not served here),
 * written from the app's calls: one named value of a SoapObject, a request parameter or a reply
 * element.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private Object value;
    private Object type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    Object getType() {
        // Package-private, unlike ksoap2's public getType(); when no type is set, it gives the
        // value's class.
        return type != null ? type : value == null ? null : value.getClass();
    }

    public void setType(Object type) {
        this.type = type;
    }
}

/*
 * A small working replacement of ksoap2's SoapObject (ksoap2-android is not served here), written
 * from the app's calls: a request body, or a reply element with child elements, as named
 * properties in document order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    final String namespace;
    final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo property = new PropertyInfo();
        property.setName(name);
        property.setValue(value);
        return addProperty(property);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * Package-private here; ksoap2's getPropertyInfo(int) is public.
     */
    PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /** The value of the first property with this name; throws if there is none. */
    public Object getProperty(String name) {
        PropertyInfo property = find(name);
        if (property == null) {
            throw new RuntimeException("no property " + name + " in " + this.name);
        }
        return property.getValue();
    }

    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /** The type name, then each property as name=value; e.g. anyType{Id=7; Name=Bus 7; }. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo property : properties) {
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}

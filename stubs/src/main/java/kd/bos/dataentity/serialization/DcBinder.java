/* Stand-in for the host platform's XML binder: element names to types, and how simple values are written and read. */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import org.dom4j.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DcBinder {
    /** The type for an element name (null when unknown). */
    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        return null;
    }

    /** Writes the property's value as a child element; returns true when written. */
    public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
        Object v = property.getValue(entity);
        if (v == null) {
            return true;
        }
        Element e = serObj.addElement(property.getName());
        if (v instanceof ILocaleString) {
            for (Map.Entry<String, String> item : ((ILocaleString) v).entrySet()) {
                if (item.getValue() != null) {
                    e.addElement("Item").addAttribute("lang", item.getKey()).setText(item.getValue());
                }
            }
        } else if (v instanceof Date) {
            e.setText(Long.toString(((Date) v).getTime()));
        } else if (v instanceof DynamicObject) {
            e.setText(String.valueOf(((DynamicObject) v).getPkValue()));
        } else {
            e.setText(v.toString());
        }
        return true;
    }

    /** Reads the property's value from its element; returns true when read. */
    public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        Class<?> t = property.getPropertyType();
        Object v;
        if (t != null && ILocaleString.class.isAssignableFrom(t)) {
            LocaleString ls = new LocaleString();
            for (Object o : propElement.elements("Item")) {
                Element item = (Element) o;
                ls.put(item.attributeValue("lang"), item.getText());
            }
            v = ls;
        } else if (t != null && Date.class.isAssignableFrom(t)) {
            v = propElement.getText().isEmpty() ? null : new Date(Long.parseLong(propElement.getText()));
        } else {
            v = propElement.getText();
        }
        property.setValue(entity, v);
        return true;
    }
}

/* Stand-in for the host platform's XML serializer of beans and DynamicObjects (one element per property). */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean indent;
    private boolean newlines;
    private boolean collectionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    /** When reading, objects inside collections lose their primary keys (they become new objects). */
    public void setColloctionIgnorePKValue(boolean ignore) {
        this.collectionIgnorePKValue = ignore;
    }

    public String serializeToString(Object entity, Object baseEntity) {
        Document doc = DocumentHelper.createDocument();
        write(doc.addElement(typeOf(entity).getName()), entity);
        OutputFormat format = new OutputFormat(indent ? "  " : "", newlines, "UTF-8");
        StringWriter out = new StringWriter();
        try {
            XMLWriter w = new XMLWriter(out, format);
            w.write(doc);
            w.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static IDataEntityType typeOf(Object entity) {
        return entity instanceof DynamicObject ? ((DynamicObject) entity).getDataEntityType() : DataEntityType.of(entity.getClass());
    }

    private void write(Element el, Object entity) {
        for (IDataEntityProperty p : typeOf(entity).getProperties()) {
            if (p instanceof ICollectionProperty) {
                Object v = p.getValue(entity);
                if (v instanceof Collection && !((Collection<?>) v).isEmpty()) {
                    Element c = el.addElement(p.getName());
                    for (Object item : (Collection<?>) v) {
                        write(c.addElement(typeOf(item).getName()), item);
                    }
                }
            } else if (p instanceof ISimpleProperty) {
                if (p instanceof SimpleProperty && ((SimpleProperty) p).getDefaultValue() != null
                    && ((SimpleProperty) p).getDefaultValue().equals(String.valueOf(p.getValue(entity)))) {
                    continue;
                }
                binder.writeSimpleProperty(el, (ISimpleProperty) p, entity);
            }
        }
    }

    public Object deserializeFromString(String xml, Object baseEntity) {
        try {
            return read(DocumentHelper.parseText(xml).getRootElement(), null);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("bad XML: " + e.getMessage(), e);
        }
    }

    public Object deserialize(URL url, Object baseEntity) {
        try {
            return read(new SAXReader().read(url).getRootElement(), null);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("bad XML " + url + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(Element el, IDataEntityType itemType) {
        Map<String, String> attrs = new HashMap<>();
        for (Object a : el.attributes()) {
            attrs.put(((Attribute) a).getName(), ((Attribute) a).getValue());
        }
        IDataEntityType type = binder.tryBindToType(el.getName(), attrs);
        if (type == null && itemType != null && itemType.getName().equals(el.getName())) {
            type = itemType;
        }
        if (type == null) {
            return null;
        }
        Object entity = type.createInstance();
        for (Object o : el.elements()) {
            Element pe = (Element) o;
            IDataEntityProperty p = property(type, pe.getName());
            if (p instanceof ICollectionProperty) {
                Object coll = p.getValue(entity);
                for (Object io : pe.elements()) {
                    IDataEntityType it = ((ICollectionProperty) p).getItemType();
                    Object item = read((Element) io, it == null ? DataEntityType.of(Object.class) : it);
                    if (item != null && coll instanceof Collection) {
                        ((Collection<Object>) coll).add(item);
                    }
                    // the rows of an entity's entries lose their primary keys; the listed entities keep theirs
                    if (collectionIgnorePKValue && coll instanceof DynamicObjectCollection && item instanceof DynamicObject) {
                        clearPks((DynamicObject) item);
                    }
                }
            } else if (p instanceof ISimpleProperty) {
                binder.readSimpleProperty((ISimpleProperty) p, pe, entity);
            }
        }
        return entity;
    }

    private static void clearPks(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null) {
            obj.set(pk.getName(), null);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof ICollectionProperty && p.getValue(obj) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (List<DynamicObject>) p.getValue(obj)) {
                    clearPks(row);
                }
            }
        }
    }

    private static IDataEntityProperty property(IDataEntityType type, String name) {
        if (type instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) type).getProperty(name);
        }
        return type.getProperties().get(name);
    }
}

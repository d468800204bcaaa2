/*
 * Static helpers that the node-template commands use around the wf_nodetemplate entity. A command
 * loads a template by number and changes it through set, which only writes properties the entity
 * type declares. It then calls save, which stamps modifydate, persists the single object and calls
 * NodeTemplateUtil.removeNodeTemplateExpend. toMap flattens a template into an ordered
 * name-to-value map.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;

/**
 * Reads and writes the node templates (wf_nodetemplate) by number.
 */
final class NodeTemplates {

    /**
     * These are property names of the template entity. NUMBER and ENABLE are used directly by
     * commands elsewhere in this package.
     */
    static final String NUMBER = "number";
    static final String NAME = "name";
    static final String STENCIL_TYPE = "stenciltype";
    static final String PROPS_DEFINITION = "propsdefinition";
    static final String ENABLE = "enable";
    static final String DEVELOPMENT_TYPE = "developmenttype";

    private NodeTemplates() {
    }

    static DynamicObject find(String number) {
        return BusinessDataServiceHelper.loadSingle(EntityNumberConstant.NODETEMPLATE,
            new QFilter[] { new QFilter(NUMBER, "=", number) });
    }

    /**
     * A new template starts enabled and carries a creation date, but it is not persisted here. The
     * caller still has to call save.
     */
    static DynamicObject findOrNew(String number) {
        DynamicObject obj = find(number);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.NODETEMPLATE);
            obj.set(NUMBER, number);
            set(obj, ENABLE, Boolean.TRUE);
            set(obj, "createdate", new Date());
        }
        return obj;
    }

    /**
     * Sets the value when the template has such a property.
     */
    static void set(DynamicObject obj, String property, Object value) {
        // Properties missing from the entity type are skipped silently, so a misspelled key in an
        // update map is ignored rather than rejected.
        if (obj.getDataEntityType().getProperties().containsKey(property)) {
            obj.set(property, value);
        }
    }

    static void save(DynamicObject obj) {
        set(obj, "modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[] { obj });
        // Runs only after SaveServiceHelper.save returns, so the call always follows the stored
        // change.
        NodeTemplateUtil.removeNodeTemplateExpend();
    }

    static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            // Reference properties are reduced to their primary key, and map order follows the
            // entity type's property order.
            map.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return map;
    }
}

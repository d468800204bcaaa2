/*
 * Rebuilds the base-data reference records of one process definition, optionally narrowed to one
 * scheme. recordBaseDataRef first deletes the stored records for that definition and scheme, then
 * gathers the IBaseData parts of the process and of each flow element and saves one record per
 * part. collect finds these parts by reflection over fields, collections and map values, and uses
 * an identity map so each object is visited once. FlowElement values are skipped during that walk,
 * so each part is recorded under the id of the process or node that owns it.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverterUtil;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.EntityNumberConstant;

/**
 * Records which base data a process definition (or one of its schemes) refers to: one record per
 * base-data part (IBaseData) of the process or of a node, with its kind and its settings (JSON).
 * The records of the definition and scheme are replaced as a whole.
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * The delete runs before anything is collected. A model with no base data therefore ends with
     * no records at all for this definition and scheme pair.
     */
    public static void recordBaseDataRef(Process process, Long procDefId, Long schemeId) {
        String entity = EntityNumberConstant.BASE_DATA_REF_RECORD;
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("procdefid", "=", procDefId));
        if (schemeId != null) {
            filters.add(new QFilter("schemeid", "=", schemeId));
        } else {
            // A scheme id of 0 stands for "no scheme". addRecords writes the same 0, so this
            // delete finds records that were saved without a scheme.
            filters.add(new QFilter("schemeid", "=", 0L));
        }
        DeleteServiceHelper.delete(entity, filters.toArray(new QFilter[0]));

        List<DynamicObject> records = new ArrayList<>();
        // The process's own parts are stored under the process id. collect skips the FlowElements
        // it meets, so each node is walked separately below, under its own element id.
        addRecords(records, process, process.getId(), procDefId, schemeId);
        for (FlowElement element : process.getFlowElements()) {
            addRecords(records, element, element.getId(), procDefId, schemeId);
        }
        // Nothing is saved when no part was found, so no empty save call is made.
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static void addRecords(List<DynamicObject> records, Object owner, String elementId, Long procDefId,
            Long schemeId) {
        List<IBaseData> parts = new ArrayList<>();
        // A fresh identity map is made for each owner, so a part shared by two elements is
        // recorded under both. Within one owner, two distinct but equal parts are both recorded.
        collect(owner, parts, new IdentityHashMap<>());
        for (IBaseData part : parts) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(EntityNumberConstant.BASE_DATA_REF_RECORD);
            record.set("procdefid", procDefId);
            record.set("schemeid", schemeId == null ? 0L : schemeId);
            record.set("elementid", elementId);
            record.set("basedatatype", part.getBaseDataType());
            try {
                record.set("data", BpmnJsonConverterUtil.getObjectMapper().writeValueAsString(part));
            } catch (Exception e) {
                // If any part cannot be written as JSON, the whole call stops here. Nothing is
                // saved, but the delete above has already run.
                throw new IllegalStateException("base data of " + elementId + " can not be written", e);
            }
            records.add(record);
        }
    }

    /**
     * The base-data parts held by a model object, its nested model parts and their lists.
     */
    private static void collect(Object value, List<IBaseData> parts, Map<Object, Boolean> seen) {
        // Map.put returns the previous value, so a non-null result means this object was already
        // visited. This ends cycles and repeats, and null values are simply ignored.
        if (value == null || seen.put(value, Boolean.TRUE) != null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                // Nested flow elements are skipped because each one is recorded as its own owner.
                if (!(item instanceof FlowElement)) {
                    collect(item, parts, seen);
                }
            }
            return;
        }
        if (value instanceof Map) {
            collect(((Map<?, ?>) value).values(), parts, seen);
            return;
        }
        // An IBaseData is recorded first. If it is also a BaseElement or Process, its fields are
        // walked as well.
        if (value instanceof IBaseData) {
            parts.add((IBaseData) value);
        }
        if (!(value instanceof BaseElement) && !(value instanceof Process)) {
            return;
        }
        // The loop climbs the class chain up to Object, so fields declared in superclasses such as
        // BaseElement are read too.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || FlowElement.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object child = field.get(value);
                    // Only non-node BaseElements, collections and maps are followed. An IBaseData
                    // held in a field of any other type is not collected.
                    if (child instanceof BaseElement && !(child instanceof FlowElement) || child instanceof Collection
                            || child instanceof Map) {
                        collect(child, parts, seen);
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // a field that cannot be read holds no model part to record
                }
            }
        }
    }
}

/*
 * Builds entity business events from a payload map holding eventNumber, entityNumber, operation
 * and businesskeys, and attaches a JSON snapshot of the matching records. convertToJsonString
 * loads the records by primary key, selecting only the fields named by the event's configured
 * arguments. convertItem then walks each dot-separated argument path into nested JSON, merging
 * several paths into the same object per record. The class also gives a variable scope for a
 * single business key, and an event key string that embeds that key's hash when there is exactly
 * one key.
 */
package kd.bos.bec.engine.eventauxiliary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.EventArgs;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.exception.WFErrorCode;

public class EntityEventAuxiliary extends DefaultEventAuxiliary {


    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload) {

        String eventNumber = (String) payload.get("eventNumber");
        String entityNumber = (String) payload.get("entityNumber");
        String operation = (String) payload.get("operation");
        List<String> businesskeys = (List<String>) payload.get("businesskeys");
        // 业务数据转换
        String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);

        EntityEvent event = new EntityEvent(srcJson);
        event.setBusinesskeys(businesskeys);
        event.setEntityNumber(entityNumber);
        event.setEventNumber(eventNumber);
        event.setOperation(operation);

        return event;
    }

    @Override
    public KDBizEvent createBizEvent(Map<String, Object> payload, List<String> businesskeys, String json) {

        String eventNumber = (String) payload.get("eventNumber");
        String entityNumber = (String) payload.get("entityNumber");
        String operation = (String) payload.get("operation");

        // 业务数据填充
        String srcJson = convertToJsonString(eventNumber, entityNumber, businesskeys);

        EntityEvent event = new EntityEvent(srcJson);
        event.setBusinesskeys(businesskeys);
        event.setEntityNumber(entityNumber);
        event.setEventNumber(eventNumber);
        event.setOperation(operation);
        return event;
    }

    /**
     * Returns "[]" as soon as the event has no configured arguments, before any metadata lookup or
     * query, so businesskeys is not touched in that case.
     */
    public String convertToJsonString(String eventNumber, String entityNumber, List<String> businesskeys) {
        List<EventArgs> transferEventArgs = getTransferEventArgs(eventNumber);
        // 配置的是空的，就不取参数、直接返回空的JSONArray
        JSONArray jsonArray = new JSONArray();
        if(transferEventArgs.isEmpty()) {
            return jsonArray.toJSONString();
        }
        // 取实体的主键和id字段
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);

        List<Object> bpks = new ArrayList<>(businesskeys.size());
        ISimpleProperty prop = dt.getPrimaryKey();
        // Keys must match the primary key's type for the "in" filter: with a LongProp key, "1001"
        // becomes 1001L, and Long.valueOf throws NumberFormatException on a non-numeric key;
        // otherwise keys stay strings.
        if (prop instanceof LongProp) {
            for (String bizKey : businesskeys) {
                bpks.add(Long.valueOf(bizKey));
            }
        } else {
            for (String bizKey : businesskeys) {
                bpks.add(String.valueOf(bizKey));
            }
        }

        // Falls back to "id" only when the entity reports no primary key property.
        String pkKey = "id";
        if (dt.getPrimaryKey() != null) {
            pkKey = dt.getPrimaryKey().getName();
        }
        QFilter pkFilter = new QFilter(pkKey, "in", bpks);

        // Blank config numbers are dropped from the select list here, but the loop below still
        // walks every configured argument.
        List<String> fields = transferEventArgs.stream().map(t ->t.getConfignumber()).filter(s -> WfUtils.isNotEmpty(s)).collect(Collectors.toList());
        // Only the last segment of each path is selected, e.g. "entry.material.name" becomes
        // "name", so paths "billno" and "entry.qty" give the select string "billno,qty".
        List<String> newFields = fields.stream().map(field -> {
            if (field.contains(".")) {
                return field.substring(field.lastIndexOf(".") + 1);
            }
            return field;
        }).collect(Collectors.toList());
        String selectProperties = String.join(",", newFields);
        // 查询实体所需值
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, selectProperties, new QFilter[]{pkFilter});
        // 获取指定参数配置
        for (DynamicObject obj : bills) {
            JSONObject objJson = new JSONObject();
            for (EventArgs e: transferEventArgs) {
                String number = e.getConfignumber();
                Queue<String> queue = new LinkedList<>();
                // Splits the path into a queue that convertItem consumes one segment at a time,
                // e.g. "entry.qty" becomes [entry, qty].
                for (String s : number.split("\\.")) {
                    queue.offer(s);
                }
                convertItem(objJson, queue, obj);
            }
            // 主要是考虑到如果配置的配置项中没有一个是该业务对象的，则不往JOSNArray里放该业务对象的数据，只
            // 放在“参数配置”配置项有该业务对象的属性的业务对象数据
            if(!objJson.isEmpty()) {
                // The record's own pk value is stored under "businesskey" alongside the argument
                // values; objects left empty are not added to the array.
                objJson.put("businesskey", obj.getPkValue());
                jsonArray.add(objJson);
            }
        }
        return jsonArray.toJSONString();
    }

    /**
     * Polls the head segment and reads that property from obj. If segments remain, it descends
     * into an entry collection or a referenced object. If none remain, a collection or object is
     * serialized whole and any other value is stored as is. A scalar with segments still left
     * raises KDException.
     */
    private void convertItem(JSONObject base, Queue<String> structures, DynamicObject obj) {
        String key = structures.poll();
        Object result = obj.get(key);
        if (result instanceof DynamicObjectCollection) {
            if (structures.isEmpty()) {
                base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
            } else {
                // Reuses an array already created by an earlier path under the same key, so paths
                // "entry.qty" and "entry.price" merge into one array of {qty, price} objects, row
                // by row.
                JSONArray nextBase = base.getJSONArray(key);
                if (nextBase == null) {
                    nextBase = new JSONArray();
                    base.put(key, nextBase);
                }
                DynamicObjectCollection col = (DynamicObjectCollection) result;
                for (int i = 0; i < col.size(); i++) {
                    // Each row gets its own copy of the remaining path, because the recursive call
                    // polls segments and would otherwise empty the queue for the next row.
                    Queue<String> queue = new LinkedList<>(structures);
                    JSONObject jsonItem;
                    // Appends a new object when row i has no slot yet; otherwise it merges into
                    // the object an earlier path left at that index.
                    if (i > nextBase.size() - 1) {
                        jsonItem = new JSONObject();
                        nextBase.add(jsonItem);
                    } else {
                        jsonItem = nextBase.getJSONObject(i);
                    }
                    convertItem(jsonItem, queue, col.get(i));
                }
            }
        } else if (result instanceof DynamicObject) {
            if (structures.isEmpty()) {
                base.put(key, JSON.parse(SerializationUtils.toJsonString(result)));
            } else {
                JSONObject nextBase = base.getJSONObject(key);
                if (nextBase == null) {
                    nextBase = new JSONObject();
                    base.put(key, nextBase);
                }
                // A single referenced object has only one branch, so the same queue is passed on
                // without copying.
                convertItem(nextBase, structures, (DynamicObject) result);
            }

        } else {
            // 剩余结构数量不为零，却不是单据类型，无法获取子值
            if (!structures.isEmpty()) {
                throw new KDException(WFErrorCode.eventArgsParseJsonError(),
                        new Object[]{String.format(ResManager.loadKDString("当前结果类型“%1$s”无法获取值“%2$s”。", "EntityEventAuxiliary_0", "bos-wf-engine", new Object[0]), result == null ? null : result.getClass(), structures)});
            }
            base.put(key, result);
        }
    }

 
    @Override
    public VariableScope getVariableScope(Map<String, Object> payload) {

        String entityNumber = (String) payload.get("entityNumber");
        List<String> businesskeys = (List<String>) payload.get("businesskeys");
        // A scope is returned only for exactly one business key; with several keys the method
        // returns null.
        if (businesskeys.size() == 1) {
            return new BusinessModelVariableScope(businesskeys.get(0), entityNumber);
        }
        return null;
    }

    @Override
    public String getEventBizKey(Map<String, Object> payload) {
        String eventNumber = (String) payload.get("eventNumber");
        String entityNumber = (String) payload.get("entityNumber");
        String operation = (String) payload.get("operation");
        List<String> businesskeys = (List<String>) payload.get("businesskeys");
        // With one key the hash is embedded: eventNumber "E1", entity "bd", key "A" (hashCode 65)
        // and operation "save" give "E1=bd.65.save"; otherwise it gives "E1=bd.save".
        if (businesskeys != null && businesskeys.size() == 1) {
            String businesskey = businesskeys.get(0);
            return String.format("%s=%s.%s.%s", eventNumber, entityNumber,
                    businesskey.hashCode(), operation);
        } else {
            return String.format("%s=%s.%s", eventNumber, entityNumber, operation);
        }
    }
}

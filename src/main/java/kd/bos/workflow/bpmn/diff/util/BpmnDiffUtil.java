/*
 * Computes, encodes and applies differences between two model JSON documents, and fills in ids of
 * list elements. getJsonDiffPatch walks both trees into a JsonPatch of add, remove and replace
 * operations, getBpmnPatch folds those operations into a sparse document, and applyPatch merges
 * such a document back over a model. Diff and merge follow one rule for lists: a list whose
 * elements are all objects carrying the key named by getListElementUniqueKey is matched element by
 * element, and any other list is compared or replaced whole. The id helpers change fastjson
 * objects in place.
 */
package kd.bos.workflow.bpmn.diff.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Differences of model JSON documents. Lists of objects are matched element by element through
 * a unique key (resourceId for shapes, itemId for picked nodes, id otherwise), so a change to one
 * element touches only that element. The "bpmn patch" is a sparse copy of the document holding
 * only what changed: a removed field is null, a removed list element carries "_action_":"remove",
 * and an object marked independent is always replaced as a whole.
 */
public class BpmnDiffUtil {

    /**
     * Marker put on a list element in a bpmn patch; with the value REMOVE, merge deletes the
     * element with the same key instead of merging into it.
     */
    public static final String ACTION = "_action_";
    public static final String REMOVE = "remove";
    /**
     * A node whose field of this name reads as true is compared and merged as one value, so diff
     * emits a single replace for it and merge copies it over the target whole, marker included.
     */
    public static final String INDEPENDENT = "_independent_";

    /**
     * Shared Jackson mapper, used here only to read JSON strings into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BpmnDiffUtil() {
    }

    /**
     * Any parse failure surfaces as a WFException carrying the JSON conversion error code.
     */
    public static JsonNode getNode(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (Exception e) {
            throw new WFException(e, WFErrorCode.jsonConvertError(), e.getMessage());
        }
    }

    /**
     * The field that identifies the elements of the named list.
     */
    public static String getListElementUniqueKey(String listName) {
        // A null or unknown list name falls through to "id", so diff, merge and the id walk agree
        // on which field identifies an element.
        if ("childShapes".equals(listName) || "outgoing".equals(listName)) {
            return "resourceId";
        }
        if ("rejectOptions".equals(listName)) {
            return "itemId";
        }
        return "id";
    }

    /**
     * Marks an object so that a patch replaces it as a whole instead of field by field.
     */
    public static void markAsIndependent(Map<String, Object> value) {
        // Changes the given map; isIndependent checks the same field on the JSON tree.
        value.put(INDEPENDENT, Boolean.TRUE);
    }

    // ------------------------------------------------------------------ diff

    public static JsonPatch getJsonDiffPatch(String source, String target) {
        // Both strings are parsed before any comparison, so malformed input, like any failure
        // during the walk, is rethrown as a WFException with the diff error code.
        try {
            JsonPatch patch = new JsonPatch();
            diff(MAPPER.readTree(source), MAPPER.readTree(target), null, new ArrayList<>(), patch);
            return patch;
        } catch (Exception e) {
            throw new WFException(e, WFErrorCode.generateDiffsError(), e.getMessage());
        }
    }

    /**
     * Recursive walk that appends operations to patch. path is one mutable list shared by the
     * whole walk: each step pushes its segment before recording or recursing and pops it
     * afterwards, which is why addOperation copies it. name is the field under which the current
     * nodes sit and is used only to pick the key of a list.
     */
    private static void diff(JsonNode source, JsonNode target, String name, List<String> path, JsonPatch patch) {
        if (source.isObject() && target.isObject() && !isIndependent(source) && !isIndependent(target)) {
            Iterator<String> names = source.fieldNames();
            while (names.hasNext()) {
                String field = names.next();
                // Removals are recorded first in source field order, then target fields in target
                // order. Example: source {a:1,b:2} and target {a:3,c:4} give remove /b, replace /a
                // 3, add /c 4.
                if (!target.has(field)) {
                    path.add(field);
                    patch.addOperation(JsonPatch.OP_REMOVE, path, null);
                    path.remove(path.size() - 1);
                }
            }
            Iterator<Map.Entry<String, JsonNode>> fields = target.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                path.add(entry.getKey());
                JsonNode old = source.get(entry.getKey());
                if (old == null) {
                    patch.addOperation(JsonPatch.OP_ADD, path, entry.getValue());
                } else {
                    // Both sides have the field, so the walk descends, passing the field name so a
                    // child list can find its key.
                    diff(old, entry.getValue(), entry.getKey(), path, patch);
                }
                path.remove(path.size() - 1);
            }
        } else if (isKeyedList(source, name) && isKeyedList(target, name)) {
            String key = getListElementUniqueKey(name);
            Map<String, JsonNode> olds = index(source, key);
            Map<String, JsonNode> news = index(target, key);
            for (String id : olds.keySet()) {
                if (!news.containsKey(id)) {
                    // Removed elements are addressed by their key in brackets. Example:
                    // childShapes going from [s1,s2] to [s2,s3] gives remove /childShapes/[s1],
                    // any field changes inside s2, then add /childShapes/[s3]; a change of order
                    // alone records nothing.
                    path.add("[" + id + "]");
                    patch.addOperation(JsonPatch.OP_REMOVE, path, null);
                    path.remove(path.size() - 1);
                }
            }
            for (Map.Entry<String, JsonNode> entry : news.entrySet()) {
                path.add("[" + entry.getKey() + "]");
                JsonNode old = olds.get(entry.getKey());
                if (old == null) {
                    patch.addOperation(JsonPatch.OP_ADD, path, entry.getValue());
                } else {
                    // List elements are objects, so no name is needed at this level; the element's
                    // own fields supply the names of deeper lists.
                    diff(old, entry.getValue(), null, path, patch);
                }
                path.remove(path.size() - 1);
            }
        } else if (!source.equals(target)) {
            patch.addOperation(JsonPatch.OP_REPLACE, path, target);
        }
    }

    /**
     * The sparse document of what the patch changes, in the form applyPatch reads.
     */
    public static JsonNode getBpmnPatch(JsonPatch patch) {
        try {
            // Operations sharing a path prefix reuse the nodes made for earlier ones, since child
            // looks up existing fields and keyed elements before creating new ones.
            ObjectNode root = JsonNodeFactory.instance.objectNode();
            for (JsonPatch.Operation operation : patch.getOperations()) {
                List<String> path = operation.getPath();
                // An operation on the whole document, which diff emits when the two roots differ
                // and are not both objects, has no field to hang on and is left out.
                if (path.isEmpty()) {
                    continue;
                }
                JsonNode parent = root;
                String parentName = null;
                // Finds or creates each intermediate node; a missing node becomes an array when
                // the next segment is a [key] and an object otherwise. parentName follows the last
                // field name and is null after a [key] segment, because the node there is a list
                // element, not a named list.
                for (int i = 0; i < path.size() - 1; i++) {
                    String next = path.get(i + 1);
                    parent = child(parent, parentName, path.get(i), isKeySegment(next));
                    parentName = isKeySegment(path.get(i)) ? null : path.get(i);
                }
                String last = path.get(path.size() - 1);
                // A removed field is written as JSON null, which merge reads as a deletion.
                boolean remove = JsonPatch.OP_REMOVE.equals(operation.getOp());
                // A [key] at the end targets a list element. Example: remove of [childShapes,[s1]]
                // yields {childShapes:[{resourceId:s1,_action_:remove}]}; an add or replace copies
                // the value's fields onto the element that already holds the key.
                if (isKeySegment(last)) {
                    ObjectNode element = (ObjectNode) child(parent, parentName, last, false);
                    if (remove) {
                        element.put(ACTION, REMOVE);
                    } else if (operation.getValue().isObject()) {
                        element.setAll((ObjectNode) operation.getValue().deepCopy());
                    }
                } else if (remove) {
                    ((ObjectNode) parent).putNull(last);
                } else {
                    ((ObjectNode) parent).set(last, operation.getValue().deepCopy());
                }
            }
            return root;
        } catch (RuntimeException e) {
            throw new WFException(e, WFErrorCode.jsonPatchToBpmnPatchError(), e.getMessage());
        }
    }

    /**
     * For a [key] segment parent must be an array: the element whose key field equals the
     * bracketed text is reused, else a new object holding only that key is appended. For a field
     * segment parent must be an object, and an absent or null field is replaced by a new array
     * when listNext is set, else by a new object.
     */
    private static JsonNode child(JsonNode parent, String parentName, String segment, boolean listNext) {
        if (isKeySegment(segment)) {
            String id = segment.substring(1, segment.length() - 1);
            String key = getListElementUniqueKey(parentName);
            for (JsonNode element : parent) {
                if (id.equals(element.path(key).asText(null))) {
                    return element;
                }
            }
            ObjectNode element = ((ArrayNode) parent).addObject();
            element.put(key, id);
            return element;
        }
        ObjectNode object = (ObjectNode) parent;
        JsonNode existing = object.get(segment);
        if (existing == null || existing.isNull()) {
            existing = listNext ? object.putArray(segment) : object.putObject(segment);
        }
        return existing;
    }

    private static boolean isKeySegment(String segment) {
        // At least two characters, so a lone "[" or "]" stays an ordinary field name, while "[]"
        // counts as a key segment with an empty id.
        return segment.length() > 1 && segment.startsWith("[") && segment.endsWith("]");
    }

    // ------------------------------------------------------------------ apply

    /**
     * Lays a bpmn patch over the model JSON and returns the merged document.
     */
    public static JsonNode applyPatch(String data, String patch) {
        try {
            JsonNode target = MAPPER.readTree(data);
            JsonNode changes = MAPPER.readTree(patch);
            // The parsed data tree is changed in place and returned; parse or merge failures
            // become a WFException with the merge error code.
            return merge(target, changes, null);
        } catch (Exception e) {
            throw new WFException(e, WFErrorCode.mergeDiffsError(), e.getMessage());
        }
    }

    private static JsonNode merge(JsonNode target, JsonNode patch, String name) {
        // Objects merge field by field unless the patch object is marked independent; a null
        // target, for a field the data does not have yet, falls through to the final copy.
        if (target != null && target.isObject() && patch.isObject() && !isIndependent(patch)) {
            ObjectNode object = (ObjectNode) target;
            Iterator<Map.Entry<String, JsonNode>> fields = patch.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                // A JSON null in the patch deletes the field; any other value is merged into the
                // existing value under that field name, or copied when there is none.
                if (entry.getValue().isNull()) {
                    object.remove(entry.getKey());
                } else {
                    object.set(entry.getKey(), merge(object.get(entry.getKey()), entry.getValue(), entry.getKey()));
                }
            }
            return object;
        }
        // Keyed lists merge element by element in patch order, each change looked up by key in the
        // current list, so an element appended earlier in this loop can be matched by a later
        // change with the same key.
        if (target != null && patch.isArray() && isKeyedList(target, name) && isKeyedList(patch, name)) {
            String key = getListElementUniqueKey(name);
            ArrayNode list = (ArrayNode) target;
            for (JsonNode change : patch) {
                String id = change.get(key).asText();
                int index = indexOf(list, key, id);
                // A remove for a key the data does not contain is ignored.
                if (REMOVE.equals(change.path(ACTION).asText(null))) {
                    if (index >= 0) {
                        list.remove(index);
                    }
                } else if (index >= 0) {
                    // An existing element is merged field by field, so fields the patch leaves out
                    // are kept.
                    list.set(index, merge(list.get(index), change, null));
                } else {
                    // A new key is appended at the end of the list, whatever its position in the
                    // patch.
                    list.add(change.deepCopy());
                }
            }
            return list;
        }
        // Everything else, including scalars, lists not keyed on both sides and independent
        // objects, replaces the target with a copy of the patch value.
        return patch.deepCopy();
    }

    /**
     * Linear scan for the first element whose key field, read as text, equals id; elements without
     * the field never match, and -1 means no match.
     */
    private static int indexOf(ArrayNode list, String key, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).path(key).asText(null))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isIndependent(JsonNode node) {
        // path gives a missing node for an absent field, so asBoolean(false) yields false and only
        // a field reading as true marks the node.
        return node.path(INDEPENDENT).asBoolean(false);
    }

    private static boolean isKeyedList(JsonNode node, String name) {
        // True only for an array all of whose elements are objects with a non-null key field; an
        // empty array qualifies.
        if (node == null || !node.isArray()) {
            return false;
        }
        String key = getListElementUniqueKey(name);
        for (JsonNode element : node) {
            if (!element.isObject() || !element.hasNonNull(key)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, JsonNode> index(JsonNode list, String key) {
        Map<String, JsonNode> map = new LinkedHashMap<>();
        for (JsonNode element : list) {
            // Keys are read as text, so a numeric 5 and the string "5" collide; with duplicate
            // keys the later element replaces the earlier one while keeping the first one's place
            // in iteration order.
            map.put(element.get(key).asText(), element);
        }
        return map;
    }

    // ------------------------------------------------------------------ list element ids

    /**
     * Gives every element of every object list (shapes and their references aside) a new id, so
     * copied settings do not share ids with their source. Returns the same map.
     */
    public static Map<String, Object> regenerateListPropertyId(JSONObject properties) {
        // Works in place on the given object, which is also the return value.
        walkLists(properties, true);
        return properties;
    }

    /**
     * Gives an id to each object list element that has none, as older versions saved lists
     * without them.
     */
    public static String fixArrayElementId(String json) {
        try {
            // Parse and walk failures become a WFException with the fix-id error code.
            JSONObject root = JSON.parseObject(json);
            walkLists(root, false);
            return root.toJSONString();
        } catch (RuntimeException e) {
            throw new WFException(e, WFErrorCode.fixArrayElementIdError(), e.getMessage());
        }
    }

    private static void walkLists(Object value, boolean regenerate) {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet()) {
                // Only lists keyed by "id" are touched: childShapes, outgoing and rejectOptions
                // use other keys, and dockers is skipped by name.
                if (entry.getValue() instanceof JSONArray && !"dockers".equals(entry.getKey())
                        && "id".equals(getListElementUniqueKey(entry.getKey()))) {
                    for (Object element : (JSONArray) entry.getValue()) {
                        if (element instanceof JSONObject) {
                            JSONObject object = (JSONObject) element;
                            // Regeneration replaces the id of each element that has an id field,
                            // even a null one, and leaves elements without it alone; fixing fills
                            // only elements whose id is absent or null.
                            if (regenerate ? object.containsKey("id") : object.get("id") == null) {
                                object.put("id", newId());
                            }
                        }
                    }
                }
                // Recursion runs after the list itself is handled and covers every value, so lists
                // nested at any depth, including inside list elements, are processed.
                walkLists(entry.getValue(), regenerate);
            }
        } else if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                walkLists(element, regenerate);
            }
        }
    }

    private static String newId() {
        // A hyphen-free random UUID has 32 hex characters; the first 20 form the id.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}

/*
 * A user's task center rule. Its stored properties live in the wrapped dynamic object: user, name,
 * number, activity state, entry rows, conditional rule id, expression, type, auto-execute flag and
 * a JSON config string. Boolean switches are kept inside that config and read or written by key
 * through getConfigBoolean and putConfigBoolean. The conditional rule model and the operation
 * metas are transient in-memory fields that the caller loads and sets; they are not part of the
 * stored record or of Java serialization.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * A rule of a user's task center (wf_taskcenterrule): which tasks it takes and what it does with them.
 */
public class TaskCenterRuleEntityImpl extends AbstractEntity implements TaskCenterRuleEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is dropped when the entity is serialized. Nothing here keeps it in step
     * with the stored conditionalruleid.
     */
    protected transient ConditionalRuleEntity conditionalRuleModel;

    /**
     * Transient as well; null until setOperationMetas is called.
     */
    protected transient List<TaskCenterOperationMetaEntity> operationMetas;

    public TaskCenterRuleEntityImpl() {
    }

    public TaskCenterRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_taskcenterrule";
    }

    @Override
    public ConditionalRuleEntity getConditionalRuleModel() {
        return conditionalRuleModel;
    }

    @Override
    public void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel) {
        this.conditionalRuleModel = conditionalRuleModel;
    }

    @Override
    public List<TaskCenterOperationMetaEntity> getOperationMetas() {
        return operationMetas;
    }

    @Override
    public void setOperationMetas(List<TaskCenterOperationMetaEntity> operationMetas) {
        this.operationMetas = operationMetas;
    }

    /** A switch kept in the rule's JSON configuration; false when unset. */
    @Override
    public boolean getConfigBoolean(String key) {
        String config = getConfig();
        // An empty config returns false before any parsing. Otherwise the config is parsed on
        // every call, and a key that is missing or not true gives false. Example: with config
        // {"a":true}, key a gives true and key b gives false.
        return WfUtils.isNotEmpty(config) && Boolean.TRUE.equals(JSON.parseObject(config).getBoolean(key));
    }

    @Override
    public void putConfigBoolean(String key, boolean value) {
        String config = getConfig();
        // The change is a read-modify-write of the whole config string, so other keys are kept.
        // Example: config {"x":false} after putting y as true holds both x false and y true. An
        // empty config starts from a new object.
        JSONObject json = WfUtils.isEmpty(config) ? new JSONObject() : JSON.parseObject(config);
        json.put(key, value);
        // The config is written back at once, so the change shows through getConfig straight away.
        setConfig(json.toJSONString());
    }

    @Override
    public Long getUserid() {
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setUserid(Long userid) {
        dynamicObject.set("userid", userid);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public String getActivitstate() {
        return dynamicObject.getString("activitstate");
    }

    @Override
    public void setActivitstate(String activitstate) {
        dynamicObject.set("activitstate", activitstate);
    }

    @Override
    public DynamicObjectCollection getEntryentity() {
        // The entry rows are returned as the collection held by the wrapped record.
        return dynamicObject.getDynamicObjectCollection("entryentity");
    }

    @Override
    public void setEntryentity(DynamicObjectCollection entryentity) {
        dynamicObject.set("entryentity", entryentity);
    }

    @Override
    public Long getConditionalruleid() {
        return normalizeId(dynamicObject.getLong("conditionalruleid"));
    }

    @Override
    public void setConditionalruleid(Long conditionalruleid) {
        dynamicObject.set("conditionalruleid", conditionalruleid);
    }

    @Override
    public String getExpression() {
        return dynamicObject.getString("expression");
    }

    @Override
    public void setExpression(String expression) {
        dynamicObject.set("expression", expression);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public boolean isAutoExeNextTask() {
        // Read through the record's boolean getter under the autoExeNextTask property.
        return dynamicObject.getBoolean("autoExeNextTask");
    }

    @Override
    public void setAutoExeNextTask(boolean autoExeNextTask) {
        dynamicObject.set("autoExeNextTask", autoExeNextTask);
    }

    @Override
    public String getConfig() {
        // Raw JSON text; getConfigBoolean and putConfigBoolean parse it on every call, and nothing
        // caches it.
        return dynamicObject.getString("config");
    }

    @Override
    public void setConfig(String config) {
        dynamicObject.set("config", config);
    }
}

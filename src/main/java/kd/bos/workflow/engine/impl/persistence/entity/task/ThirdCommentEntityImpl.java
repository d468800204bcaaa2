/*
 * Reuses CommentEntityImpl for the shared comment fields. It overrides the record type name and
 * adds the extra properties, each stored under its own key in the inherited DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Keeps every property in the wrapped wf_trdhicomment record.
 */
public class ThirdCommentEntityImpl extends CommentEntityImpl implements ThirdCommentEntity {

    public ThirdCommentEntityImpl() {
    }

    public ThirdCommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Overrides the type name returned by CommentEntityImpl, so records wrapped here are of
        // type wf_trdhicomment.
        return "wf_trdhicomment";
    }

    @Override
    public boolean getBackToBack() {
        // Returns a primitive boolean read from the backToBack key.
        return dynamicObject.getBoolean("backToBack");
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizIdentifyKey", bizIdentifyKey);
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set("groupId", groupId);
    }

    @Override
    public void setSourceApp(String sourceApp) {
        dynamicObject.set("sourceApp", sourceApp);
    }

    @Override
    public void setSourceSystem(String sourceSystem) {
        dynamicObject.set("sourceSystem", sourceSystem);
    }

    @Override
    public void setSubactivityname(String subactivityname) {
        dynamicObject.set("subactivityname", subactivityname);
    }
}

package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A group of extension attributes shown as a tab of a node, and its values.
 */
public class ExtendAttributeGroup extends BaseElement {

    private static final long serialVersionUID = 486293565803424420L;

    private boolean groupEnable;
    private JSONObject extAttrValue;

    public boolean isGroupEnable() {
        return groupEnable;
    }

    public void setGroupEnable(boolean groupEnable) {
        this.groupEnable = groupEnable;
    }

    public JSONObject getExtAttrValue() {
        return extAttrValue;
    }

    public void setExtAttrValue(JSONObject extAttrValue) {
        this.extAttrValue = extAttrValue;
    }
}

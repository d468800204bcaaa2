/*
 * Pairs a node's extended attribute values, held as a fastjson JSONObject, with a flag saying
 * whether the group is on.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 扩展属性组: the extended attributes of one node and whether they are in use.
 */
public class WFExtendAttributeGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean, so an unset flag (null) differs from an explicit false.
     */
    private Boolean groupEnable;
    /**
     * Stored by reference; changes made through the returned JSONObject show up in this group.
     */
    private JSONObject extAttrValue;

    public Boolean getGroupEnable() {
        return groupEnable;
    }

    public void setGroupEnable(Boolean groupEnable) {
        this.groupEnable = groupEnable;
    }

    public JSONObject getExtAttrValue() {
        return extAttrValue;
    }

    public void setExtAttrValue(JSONObject extAttrValue) {
        this.extAttrValue = extAttrValue;
    }
}

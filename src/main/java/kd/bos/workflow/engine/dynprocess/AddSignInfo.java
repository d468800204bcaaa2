/*
 * Holds the settings of an add-sign request as plain properties, with no checks on any value, and
 * is Serializable so it can travel between the engine and its callers.
 */
package kd.bos.workflow.engine.dynprocess;

import java.io.Serializable;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;

/**
 * 加签信息: who is added, how, before or after the current node, and with which settings.
 */
public class AddSignInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The type, deal type and mode are free strings; no allowed set of values is checked here.
     */
    private String addSignType;
    private String addSignDealType;
    private String addSignMod;
    /**
     * Maps strings to strings; the map is stored by reference and stays null until it is set.
     */
    private Map<String,String> addSingMsg;
    /**
     * A Boolean, so null ("not given") is kept apart from an explicit false.
     */
    private Boolean allowAddSign;
    /**
     * A primitive that defaults to false when it is never set.
     */
    private boolean allowModifyBillField;
    /**
     * Defaults to 0 when it is never set.
     */
    private int attrCopyStrategy;
    /**
     * Starts as an empty map so getExtProps is non-null on a new object. setExtProps replaces the
     * map itself, and can set it to null.
     */
    private Map<String,Object> extProps = new HashMap<>();
    /**
     * The lists of node names and user ids stay null until they are set, unlike extProps.
     */
    private List<LocaleString> nodeNames;
    private Long ownerId;
    private List<Long> userIds;
    private String yzjType;
    /**
     * Typed as WFCallActivity, so only a call activity node can be attached, not an arbitrary
     * WFFlowNode.
     */
    private WFCallActivity wfFlowNode;

    public String getAddSignType() {
        return addSignType;
    }

    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
    }

    public String getAddSignDealType() {
        return addSignDealType;
    }

    public void setAddSignDealType(String addSignDealType) {
        this.addSignDealType = addSignDealType;
    }

    public String getAddSignMod() {
        return addSignMod;
    }

    public void setAddSignMod(String addSignMod) {
        this.addSignMod = addSignMod;
    }

    public Map<String,String> getAddSingMsg() {
        return addSingMsg;
    }

    public void setAddSingMsg(Map<String,String> addSingMsg) {
        this.addSingMsg = addSingMsg;
    }

    public Boolean getAllowAddSign() {
        return allowAddSign;
    }

    public void setAllowAddSign(Boolean allowAddSign) {
        this.allowAddSign = allowAddSign;
    }

    public boolean isAllowModifyBillField() {
        return allowModifyBillField;
    }

    public void setAllowModifyBillField(boolean allowModifyBillField) {
        this.allowModifyBillField = allowModifyBillField;
    }

    public int getAttrCopyStrategy() {
        return attrCopyStrategy;
    }

    public void setAttrCopyStrategy(int attrCopyStrategy) {
        this.attrCopyStrategy = attrCopyStrategy;
    }

    public Map<String,Object> getExtProps() {
        return extProps;
    }

    public void setExtProps(Map<String,Object> extProps) {
        this.extProps = extProps;
    }

    public List<LocaleString> getNodeNames() {
        return nodeNames;
    }

    public void setNodeNames(List<LocaleString> nodeNames) {
        this.nodeNames = nodeNames;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getYzjType() {
        return yzjType;
    }

    public void setYzjType(String yzjType) {
        this.yzjType = yzjType;
    }

    public WFCallActivity getWfFlowNode() {
        return wfFlowNode;
    }

    public void setWfFlowNode(WFCallActivity wfFlowNode) {
        this.wfFlowNode = wfFlowNode;
    }
}

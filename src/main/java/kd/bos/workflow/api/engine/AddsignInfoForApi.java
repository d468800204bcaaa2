/*
 * Carries the details of an add-sign request through the open API and the scripting layer. The
 * request holds a string-keyed message map, the sign type and deal type, a flag for whether adding
 * signers is allowed, the user ids to add, optional node names and an optional owner id. The class
 * is a plain mutable bean: each getter returns the stored reference and each setter replaces it.
 * Nothing is copied, validated or defaulted, so the required flags in the ApiParam annotations are
 * not checked by this class.
 */
package kd.bos.workflow.api.engine;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@ApiModel
public class AddsignInfoForApi implements Serializable {


    /**
     * Deserializing instances written with a different value fails, so keep this constant
     * unchanged while the field layout stays compatible.
     */
    private static final long serialVersionUID = 812087755622049197L;

    /**
     * 加签消息
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_1", required = true)
    private Map<String, String> addSingMsg;
    /**
     * 加签类型
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_2", required = true)
    private String addSignType;
    /**
     * 是否允许加签
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_3", required = true)
    private Boolean allowAddSign;
    /**
     * 加签处理类型
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_4", required = true)
    private String addSignDealType;
    /**
     * Stored as free text like the other string fields; the bean places no restriction on which
     * values it accepts.
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_5", required = true)
    private String yzjType;
    /**
     * 加签人员
     */
    @ApiParam(value = "MLang_bos-wf-engine_AddsignInfoForApi_6", required = true)
    private List<Long> userIds;
    /**
     * 节点名称
     */
    @ApiParam("MLang_bos-wf-engine_AddsignInfoForApi_7")
    private List<LocaleString> nodeNames;

    /**
     * 所有者id
     */
    @ApiParam("MLang_bos-wf-engine_AddsignInfoForApi_8")
    private Long ownerId;


    @KSMethod
    public Map<String, String> getAddSingMsg() {
        return addSingMsg;
    }

    @KSMethod
    public void setAddSingMsg(Map<String, String> addSingMsg) {
        this.addSingMsg = addSingMsg;
    }

    @KSMethod
    public String getAddSignType() {
        return addSignType;
    }

    @KSMethod
    public void setAddSignType(String addSignType) {
        this.addSignType = addSignType;
    }

    /**
     * The Boolean is boxed and stays null until it is set, so a caller that unboxes it into a
     * boolean throws NullPointerException on an unset request.
     */
    @KSMethod
    public Boolean getAllowAddSign() {
        return allowAddSign;
    }

    @KSMethod
    public void setAllowAddSign(Boolean allowAddSign) {
        this.allowAddSign = allowAddSign;
    }

    @KSMethod
    public String getAddSignDealType() {
        return addSignDealType;
    }

    @KSMethod
    public void setAddSignDealType(String addSignDealType) {
        this.addSignDealType = addSignDealType;
    }

    @KSMethod
    public String getYzjType() {
        return yzjType;
    }

    @KSMethod
    public void setYzjType(String yzjType) {
        this.yzjType = yzjType;
    }

    /**
     * Returns the list held by this object, so any change the caller makes to it is visible
     * through this request too.
     */
    @KSMethod
    public List<Long> getUserIds() {
        return userIds;
    }

    @KSMethod
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    @KSMethod
    public List<LocaleString> getNodeNames() {
        return nodeNames;
    }

    @KSMethod
    public void setNodeNames(List<LocaleString> nodeNames) {
        this.nodeNames = nodeNames;
    }

    /**
     * No required flag is declared for this field, so null is a normal value here and callers must
     * handle it.
     */
    @KSMethod
    public Long getOwnerId() {
        return ownerId;
    }

    @KSMethod
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
}

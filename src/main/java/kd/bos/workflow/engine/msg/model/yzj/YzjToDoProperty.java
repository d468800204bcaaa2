/*
 * Serializable record of one to-do push for one receiver on a messaging channel: the receiver's
 * ids and name, the task and process instance ids as text, the enterprise and app credentials, the
 * endpoint addresses for authorization, creation, checking and handling, and the resulting state
 * and outcome. It has only getters and setters, no constructors beyond the default and no
 * toString, so every field starts null and must be filled through its setter.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * 云之家待办推送所需的属性：接收人、任务与流程、企业与轻应用的授权信息、各操作的地址及推送状态
 */
public class YzjToDoProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Record id as a nullable Long; the task and process ids below are Strings instead.
     */
    private Long id;
    /**
     * Spelled userid in lowercase, unlike userName and openId; the getter and setter keep the same
     * spelling.
     */
    private String userid;
    private String userName;
    private String openId;
    private String taskId;
    /**
     * Process instance id stored as text, so it must be converted from the engine's Long ids.
     */
    private String procinstid;
    private String type;
    private String eid;
    /**
     * Enterprise-level credential stored as plain text next to eid.
     */
    private String ecoSecret;
    private String appId;
    /**
     * App-level credential paired with appId.
     */
    private String appSecret;
    private String authUrl;
    private String createUrl;
    private String checkUrl;
    private String handleUrl;
    /**
     * Plain text, not a YzjToDoState, so any string is accepted; that enum's numbers are lowercase
     * codes such as init or create.
     */
    private String msgState;
    /**
     * Plain text rather than a YzjToDoResult, which supplies the success and fail codes.
     */
    private String msgResult;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getProcinstid() {
        return procinstid;
    }

    public void setProcinstid(String procinstid) {
        this.procinstid = procinstid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getEcoSecret() {
        return ecoSecret;
    }

    public void setEcoSecret(String ecoSecret) {
        this.ecoSecret = ecoSecret;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public void setCreateUrl(String createUrl) {
        this.createUrl = createUrl;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }

    public String getHandleUrl() {
        return handleUrl;
    }

    public void setHandleUrl(String handleUrl) {
        this.handleUrl = handleUrl;
    }

    public String getMsgState() {
        return msgState;
    }

    public void setMsgState(String msgState) {
        this.msgState = msgState;
    }

    public String getMsgResult() {
        return msgResult;
    }

    public void setMsgResult(String msgResult) {
        this.msgResult = msgResult;
    }
}

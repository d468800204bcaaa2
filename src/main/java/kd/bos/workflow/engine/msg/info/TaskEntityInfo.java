/*
 * Serializable data carrier describing a task created from outside the engine: its identity and
 * localized texts, the bill and entity it belongs to, where it came from, the pages and links used
 * to handle it, and who takes part. Values go in through setters; when Jackson builds the object,
 * the JsonDeserialize annotations make each ILocaleString setter bind to the concrete LocaleString
 * class, since an interface cannot be instantiated. The nested BizType pairs a business-type
 * number with its localized name. Two flags default to true and the participant list and parameter
 * map start empty, so an object built without them still has usable values.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 外部创建任务（待办）所用的任务信息：任务、单据、来源、处理页面与参与人
 */
public class TaskEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务类型：编码与多语名称
     */
    public static class BizType implements Serializable {

        private static final long serialVersionUID = 1L;

        private String number;
        private ILocaleString name;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public ILocaleString getName() {
            return name;
        }

        /**
         * Jackson needs a concrete class for the interface-typed field, so this annotation makes
         * it build a LocaleString from the JSON value.
         */
        @JsonDeserialize(as = LocaleString.class)
        public void setName(ILocaleString name) {
            this.name = name;
        }
    }

    /**
     * Wrapper type, so an unset id stays null rather than becoming 0.
     */
    private Long id;
    private String number;
    private ILocaleString name;
    private ILocaleString subject;
    private ILocaleString description;
    private Date dueDate;
    private String formKey;
    private String mobileFormKey;
    private String billNo;
    private String businessKey;
    private String entityNumber;
    private String bizApp;
    /**
     * Organization unit id as a nullable Long, null when not given.
     */
    private Long orgUnit;
    private String source;
    /**
     * Localized text kept beside the plain source code in source.
     */
    private ILocaleString sourceName;
    /**
     * Null unless set; holds the number and localized name together.
     */
    private BizType bizType;
    private String processingPage;
    private String processingMobilePage;
    private String handleState;
    private Long starterId;
    /**
     * Defaults to true, so a task is shown unless a caller turns it off.
     */
    private boolean display = true;
    private String endType;
    private String category;
    private String validateOperation;
    private String resourceId;
    private String url;
    private String mobileUrl;
    private Long processInstanceId;
    /**
     * Defaults to true, so sending to-dos is allowed unless a caller disables it.
     */
    private boolean allowSendTodo = true;
    /**
     * Starts as an empty list, but setParticipantInfos can replace it with null, which toString
     * tolerates and getParticipantInfos then returns.
     */
    private List<ParticipantInfo> participantInfos = new ArrayList<>();
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    /**
     * Same binding to LocaleString as the other localized setters.
     */
    @JsonDeserialize(as = LocaleString.class)
    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getSubject() {
        return subject;
    }

    /**
     * Bound to LocaleString for the same reason as setName.
     */
    @JsonDeserialize(as = LocaleString.class)
    public void setSubject(ILocaleString subject) {
        this.subject = subject;
    }

    public ILocaleString getDescription() {
        return description;
    }

    /**
     * Bound to LocaleString for the same reason as setName.
     */
    @JsonDeserialize(as = LocaleString.class)
    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public Long getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(Long orgUnit) {
        this.orgUnit = orgUnit;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ILocaleString getSourceName() {
        return sourceName;
    }

    /**
     * Bound to LocaleString for the same reason as setName.
     */
    @JsonDeserialize(as = LocaleString.class)
    public void setSourceName(ILocaleString sourceName) {
        this.sourceName = sourceName;
    }

    public BizType getBizType() {
        return bizType;
    }

    public void setBizType(BizType bizType) {
        this.bizType = bizType;
    }

    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public Long getStarterId() {
        return starterId;
    }

    public void setStarterId(Long starterId) {
        this.starterId = starterId;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getValidateOperation() {
        return validateOperation;
    }

    public void setValidateOperation(String validateOperation) {
        this.validateOperation = validateOperation;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public boolean isAllowSendTodo() {
        return allowSendTodo;
    }

    public void setAllowSendTodo(boolean allowSendTodo) {
        this.allowSendTodo = allowSendTodo;
    }

    public List<ParticipantInfo> getParticipantInfos() {
        // Returns the live list, not a copy, so a caller adding participants changes this object.
        return participantInfos;
    }

    public void setParticipantInfos(List<ParticipantInfo> participantInfos) {
        // Stores the caller's list itself; later changes to that list show through this object.
        this.participantInfos = participantInfos;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Stores the given map as is, including null, which getParams then returns unchanged.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Prints the participant count rather than the list, and 0 when the list is null; for
        // example two participants show as participants=2.
        return String.format("TaskEntityInfo[id=%s, number=%s, entityNumber=%s, businessKey=%s, participants=%s]", id, number, entityNumber,
                businessKey, participantInfos == null ? 0 : participantInfos.size());
    }
}

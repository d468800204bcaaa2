/*
 * Describes a process-definition record considered when starting a workflow: its definition id and
 * key, its start condition and the evaluated form of that condition, its org, type, parent process
 * and scheme choice. The two static build methods create an instance from either a start-info
 * record or a stored process definition, while setBy fills an existing instance. Callers set the
 * remaining fields, such as parsedCondition, conditionShowText, the status flags and the scheme,
 * afterwards. Display helpers compose the process name and format the parsed condition, and
 * equals, hashCode and isEmpty compare all fields, with the shared EMPTY instance standing for no
 * process.
 */
package kd.bos.workflow.engine.pojo.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import de.odysseus.el.context.WFElContext;

import java.util.List;
import java.util.Map;

import javax.el.ELContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.FormatParsedConditionUtil;
import kd.bos.workflow.engine.pojo.ParentProcess;
import kd.bos.workflow.engine.pojo.SchemePathItem;

/**
 * 流程记录 实体
 *
 *
 */
public class AlternativeProcess {
    /**
     * id
     */
    private Long processDefinitionId;
    /**
     * 流程模版key
     */
    private String processKey;
    /**
     * 启动条件
     */
    private String startCondition;
    /**
     * 启动条件解析后的值
     */
    private String parsedCondition;
    /**
     * 条件展示信息
     */
    private String conditionShowText;
    /**
     * 启动条件的状态  true 满足   false 未满足
     */
    private Boolean startConditionStatus;
    /**
     * 流程类型
     */
    private ModelType processType;
    /**
     * 子流程状态  true 是   false 不是
     */
    private Boolean subProcessStatus;
    /**
     * 父流程信息
     */
    private ParentProcess parentProcess;
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 组织名称
     */
    private String orgName;
    /**
     * 组织编码
     */
    private String OrgNumber;
    /**
     * 流程编码
     */
    private String number;
    /**
     * 流程版本号
     */
    private String version;
    /**
     * 备选流程的方案列表
     */
    private List<SchemePathItem> schemePathItemList;
    /**
     * 目标方案
     */
    private SchemePathItem targetScheme;
    /**
     * Built with the no-arg constructor, so every field is null. isEmpty compares against whatever
     * this shared instance currently holds, so calling its setters would change which objects
     * count as empty. build(null) returns a fresh instance equal to it.
     */
    public final static AlternativeProcess EMPTY = new AlternativeProcess();

    /**
     * Fills this instance in place and returns it for chaining. Unlike build, it leaves processKey
     * untouched and needs a non-null startInfo. processType starts as AuditFlow and is replaced
     * only by a ModelType whose name matches the start-info string exactly, so a null, unknown or
     * differently cased type stays AuditFlow.
     */
    public AlternativeProcess setBy(ProcessDefinitionStartInfo startInfo) {
        this.processDefinitionId = startInfo.getId();
        this.processType = ModelType.AuditFlow;
        for (ModelType type : ModelType.values()) {
            if (type.name().equals(startInfo.getProcessType()))
                this.processType = type;
        }
        this.orgId = startInfo.getOrgId();
        this.startCondition = startInfo.getStartCondition();
        this.number = startInfo.getNumber();
        this.version = startInfo.getVersion();
        return this;
    }

    /**
     * A null startInfo yields an all-null object that isEmpty reports as empty. Both processKey
     * and number take the start-info number, and the type is resolved as in setBy, so a type
     * string that matches no ModelType name keeps AuditFlow.
     */
    public static AlternativeProcess build(ProcessDefinitionStartInfo startInfo) {
        AlternativeProcess alternativeProcess = new AlternativeProcess();
        if (startInfo == null) {
            return alternativeProcess;
        }
        alternativeProcess.setProcessKey(startInfo.getNumber());
        alternativeProcess.setProcessDefinitionId(startInfo.getId());
        alternativeProcess.setProcessType(ModelType.AuditFlow);
        for (ModelType type : ModelType.values()) {
            if (type.name().equals(startInfo.getProcessType())) {
                alternativeProcess.setProcessType(type);
            }
        }
        alternativeProcess.setOrgId(startInfo.getOrgId());
        alternativeProcess.setStartCondition(startInfo.getStartCondition());
        alternativeProcess.setNumber(startInfo.getNumber());
        alternativeProcess.setVersion(startInfo.getVersion());
        return alternativeProcess;
    }

    /**
     * A stored definition maps its key to both processKey and number and its org unit id to orgId,
     * and no start condition is copied. subProcessStatus is set to true for every non-null entity,
     * whereas the start-info paths leave it null.
     */
    public static AlternativeProcess build(ProcessDefinitionEntity definitionEntity){
        AlternativeProcess alternativeProcess = new AlternativeProcess();
        if (definitionEntity == null) {
            return alternativeProcess;
        }
        alternativeProcess.setProcessKey(definitionEntity.getKey());
        alternativeProcess.setProcessType(ModelType.AuditFlow);
        for (ModelType type : ModelType.values()) {
            if (type.name().equals(definitionEntity.getType())) {
                alternativeProcess.setProcessType(type);
            }
        }
        alternativeProcess.setOrgId(definitionEntity.getOrgUnitId());

        // 子流程信息直接给为true
        alternativeProcess.setSubProcessStatus(true);
        // 流程编码
        alternativeProcess.setNumber(definitionEntity.getKey());
        // 流程版本
        alternativeProcess.setVersion(definitionEntity.getVersion());
        // 流程id
        alternativeProcess.setProcessDefinitionId(definitionEntity.getId());

        return alternativeProcess;
    }

    public ParentProcess getParentProcess() {
        return parentProcess;
    }

    public void setParentProcess(Map<String, Object> parentProcess) {
        this.parentProcess = ParentProcess.build(parentProcess);
    }

    /**
     * Hidden from JSON. Splits the parsed condition through FormatParsedConditionUtil and joins
     * the pieces one per line. When the util returns no pieces, the unformatted parsedCondition is
     * returned as is, which may be null.
     */
    @JsonIgnore
    public String getFormatParsedCondition() {
        List<String> strings = FormatParsedConditionUtil.format(this.parsedCondition);
        if (strings.isEmpty()) {
            return this.getParsedCondition();
        }
        return Joiner.on("\n").join(strings);
    }

    public List<SchemePathItem> getSchemePathItemList() {
        return schemePathItemList;
    }

    /**
     * Returns this so the scheme list and target scheme can be set in one chain, unlike the void
     * setters elsewhere in the class.
     */
    public AlternativeProcess setSchemePathItemList(List<SchemePathItem> schemePathItemList) {
        this.schemePathItemList = schemePathItemList;
        return this;
    }

    public SchemePathItem getTargetScheme() {
        return targetScheme;
    }

    public AlternativeProcess setTargetScheme(SchemePathItem targetScheme) {
        this.targetScheme = targetScheme;
        return this;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }


    /**
     * Joins number and version with a slash, so number P001 and version 3 give P001/3. A null
     * field prints as null through string concatenation.
     */
    @JsonIgnore
    public String getProcessName() {
        return number + "/" + version;
    }

    /**
     * With a target scheme that has a name, the result is number/version/name, for example
     * P001/3/Main. Otherwise the localized template's %s receives P001/3/, so the default-scheme
     * wording follows the prefix that ends in a slash.
     */
    @JsonIgnore
    public String getProcessNameWithScheme() {
        String processName = number + "/" + version + "/";
        if (targetScheme != null && targetScheme.getName() != null) {
            processName +=  targetScheme.getName().toString();
        } else {
            String tips = ResManager.loadKDString("%s默认方案", "CreateDynamicConfigSchemeCmd_5", "bos-wf-engine");
            processName = String.format(tips, processName);
        }

        return processName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(String startCondition) {
        this.startCondition = startCondition;
    }

    public String getParsedCondition() {
        return parsedCondition;
    }

    public void setParsedCondition(String parsedCondition) {
        this.parsedCondition = parsedCondition;
    }

    /**
     * Reads the log messages held by the scope's cached WFElContext and joins them one per line
     * into parsedCondition. A null scope, a missing context, a context of another ELContext type,
     * or a null or empty log each return early and leave the previous parsedCondition unchanged.
     */
    public void setParsedCondition(BusinessModelVariableScope bizScope) {
        if (bizScope == null) {
            return;
        }
        ELContext cachedElContext = bizScope.getCachedElContext();
        if (cachedElContext == null) {
            return;
        }
        if (!(cachedElContext instanceof WFElContext)) {
            return;
        }
        WFElContext wfElContext = (WFElContext) cachedElContext;
        List<String> logMsg = wfElContext.getLogMsg();
        if (logMsg == null || logMsg.isEmpty()) {
            return;
        }

        parsedCondition = Joiner.on("\n").join(logMsg);
    }

    public Boolean getStartConditionStatus() {
        return startConditionStatus;
    }

    public void setStartConditionStatus(Boolean startConditionStatus) {
        this.startConditionStatus = startConditionStatus;
    }

    public ModelType getProcessType() {
        return processType;
    }

    public void setProcessType(ModelType processType) {
        this.processType = processType;
    }

    public String getConditionShowText() {
        return conditionShowText;
    }

    public AlternativeProcess setConditionShowText(String conditionShowText) {
        this.conditionShowText = conditionShowText;
        return this;
    }

    /**
     * Marks this as the setter Jackson uses for parentProcess, which resolves the clash with the
     * Map overload. It also returns this for chaining.
     */
    @JsonSetter()
    public AlternativeProcess setParentProcess(ParentProcess parentProcess) {
        this.parentProcess = parentProcess;
        return this;
    }

    public Boolean getSubProcessStatus() {
        return subProcessStatus;
    }

    public void setSubProcessStatus(Boolean subProcessStatus) {
        this.subProcessStatus = subProcessStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgNumber() {
        return OrgNumber;
    }

    /**
     * The field is named OrgNumber with a capital letter, so it is assigned without this. The
     * getter, equals and toString all use this same field.
     */
    public AlternativeProcess setOrgNumber(String orgNumber) {
        OrgNumber = orgNumber;
        return this;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    /**
     * Hidden from JSON. Returns true only when each of the sixteen fields equals the matching
     * field of EMPTY, which for an unmodified EMPTY means all of them are null.
     */
    @JsonIgnore
    public boolean isEmpty(){
        return EMPTY.equals(this);
    }
    @Override
    public String toString() {
        return "AlternativeProcess{" +
                "processDefinitionId=" + processDefinitionId +
                ", processKey='" + processKey + '\'' +
                ", startCondition='" + startCondition + '\'' +
                ", parsedCondition='" + parsedCondition + '\'' +
                ", conditionShowText='" + conditionShowText + '\'' +
                ", startConditionStatus=" + startConditionStatus +
                ", processType=" + processType +
                ", subProcessStatus=" + subProcessStatus +
                ", parentProcess=" + parentProcess +
                ", orgId=" + orgId +
                ", orgName='" + orgName + '\'' +
                ", OrgNumber='" + OrgNumber + '\'' +
                ", number='" + number + '\'' +
                ", version='" + version + '\'' +
                ", schemePathItemList=" + schemePathItemList +
                ", targetScheme=" + targetScheme +
                '}';
    }

    /**
     * Guava Objects.equal compares each field null-safely, while processType, an enum, is compared
     * by identity. The instanceof check lets a subclass instance compare equal, and
     * schemePathItemList and targetScheme rely on the equals of their own types.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlternativeProcess)) return false;
        AlternativeProcess that = (AlternativeProcess) o;
        return Objects.equal(getProcessDefinitionId(), that.getProcessDefinitionId()) &&
                Objects.equal(getProcessKey(), that.getProcessKey()) &&
                Objects.equal(getStartCondition(), that.getStartCondition()) &&
                Objects.equal(getParsedCondition(), that.getParsedCondition()) &&
                Objects.equal(getConditionShowText(), that.getConditionShowText()) &&
                Objects.equal(getStartConditionStatus(), that.getStartConditionStatus()) &&
                getProcessType() == that.getProcessType() &&
                Objects.equal(getSubProcessStatus(), that.getSubProcessStatus()) &&
                Objects.equal(getParentProcess(), that.getParentProcess()) &&
                Objects.equal(getOrgId(), that.getOrgId()) &&
                Objects.equal(getOrgName(), that.getOrgName()) &&
                Objects.equal(getOrgNumber(), that.getOrgNumber()) &&
                Objects.equal(getNumber(), that.getNumber()) &&
                Objects.equal(getVersion(), that.getVersion()) &&
                Objects.equal(getSchemePathItemList(), that.getSchemePathItemList()) &&
                Objects.equal(getTargetScheme(), that.getTargetScheme());
    }

    /**
     * Hashes the same sixteen fields that equals compares, which keeps the two consistent. Every
     * field is mutable, so changing one after the object is placed in a hash-based collection
     * changes its hash and can make it impossible to find.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getProcessDefinitionId(), getProcessKey(), getStartCondition(), getParsedCondition(), getConditionShowText(), getStartConditionStatus(), getProcessType(), getSubProcessStatus(), getParentProcess(), getOrgId(), getOrgName(), getOrgNumber(), getNumber(), getVersion(), getSchemePathItemList(), getTargetScheme());
    }
}

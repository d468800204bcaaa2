/*
 * Records one process-addressing attempt for a bill: when it ran, which entity, bill and operation
 * it concerned, which candidate processes were considered, which one was entered, and the
 * organization details used. The bill-based constructor stamps the current time and pulls the bill
 * number, and setters fill the remaining fields afterwards. setItemsOrgName later enriches the
 * candidate list with organization numbers and names, and emptyData tells whether a record holds
 * any process at all. Jackson serializes time with a fixed date-time pattern.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

public class AddressProcedure {
    /**
     * 寻址时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date time;
    /**
     * 单据实体编码
     */
    private String entityNumber;
    /**
     * 单据id
     */
    private String businessKey;
    /**
     * 单据编号
     */
    private String billNo;
    /**
     * 备选流程
     */
    private List<AlternativeProcess> alternativeProcesses;
    /**
     * 入口流程
     */
    private AlternativeProcess enteredProcess;
    /**
     * 当前寻址流程所对应的操作
     */
    private String operate;
    /**
     * 是否执行了按组织寻址
     */
    private Boolean addressByOrgStatus;
    /**
     * 是否找到了唯一流程
     */
    private Boolean findTheOnlyProcessStatus;
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 上级组织id
     */
    private List<Long> parentOrgIds;
    /**
     * These two flags start as false even under the no-argument constructor, while the other
     * Boolean fields stay null until set.
     */
    private Boolean allowNextParticipant = false;
    private Boolean unwanted = false;
    /**
     * 过滤掉的流程数量
     */
    private Integer filteredProcessCount;

    public AddressProcedure(String businessKey, String operate, DynamicObject bill, String entityNumber) {
        this.time = new Date(System.currentTimeMillis());
        this.businessKey = businessKey;
        this.operate = operate;
        this.entityNumber = entityNumber;

        // The bill number is read only when a bill is given and has a billno property; otherwise
        // billNo stays null.
        if(bill != null && bill.containsProperty("billno")) {
            this.billNo = bill.getString("billno");
        }
    }

    /**
     * 设置备选流程的组织名称
     * @param infos
     */
    public void setItemsOrgName(List<OrgInfo> infos){
        // Nothing happens when there are no candidates or no organization infos.
        if(alternativeProcesses == null || alternativeProcesses.isEmpty() || infos == null || infos.isEmpty()) {
            return;
        }
        // Keys are organization ids; Collectors.toMap throws IllegalStateException if two infos
        // share an id.
        Map<Long, OrgInfo> collect = infos.stream().collect(Collectors.toMap(OrgInfo::getId, item -> item));
        for (AlternativeProcess item : alternativeProcesses) {
            // A candidate whose org id has no match takes the number and name of a freshly
            // constructed OrgInfo, overwriting any values it had.
            OrgInfo orgInfo = collect.getOrDefault(item.getOrgId(), new OrgInfo());
            item.setOrgNumber(orgInfo.getNumber());
            item.setOrgName(orgInfo.getName());
        }
    }

    /**
     * Returns true for null, or when the entered process is missing or reports itself empty and
     * the candidate list is null or empty; one usable candidate or entered process makes it false.
     */
    public static boolean emptyData(AddressProcedure addressProcedure) {
        if(addressProcedure == null){
            return true;
        }
        AlternativeProcess enteredProcess = addressProcedure.getEnteredProcess();
        List<AlternativeProcess> alternativeProcesses = addressProcedure.getAlternativeProcesses();
        boolean enteredNull = enteredProcess == null || enteredProcess.isEmpty();
        boolean alternativeNull = alternativeProcesses == null || alternativeProcesses.isEmpty();
        return enteredNull && alternativeNull;
    }

    /**
     * Leaves time unset, unlike the bill-based constructor.
     */
    public AddressProcedure() {
    }

    public List<Long> getParentOrgIds() {
        return parentOrgIds;
    }

    public void setParentOrgIds(List<Long> parentOrgIds) {
        this.parentOrgIds = parentOrgIds;
    }

    public Boolean getAllowNextParticipant() {
        return allowNextParticipant;
    }

    public void setAllowNextParticipant(Boolean allowNextParticipant) {
        this.allowNextParticipant = allowNextParticipant;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Boolean getUnwanted() {
        return unwanted;
    }

    /**
     * Returns this so the call can be chained.
     */
    public AddressProcedure setUnwanted(Boolean unwanted) {
        this.unwanted = unwanted;
        return this;
    }

    public List<AlternativeProcess> getAlternativeProcesses() {
        return alternativeProcesses;
    }

    public void setAlternativeProcesses(List<AlternativeProcess> alternativeProcesses) {
        this.alternativeProcesses = alternativeProcesses;
    }

    public Integer getFilteredProcessCount() {
        return filteredProcessCount;
    }

    public void setFilteredProcessCount(Integer filteredProcessCount) {
        this.filteredProcessCount = filteredProcessCount;
    }

    public AlternativeProcess getEnteredProcess() {
        return enteredProcess;
    }

    public void setEnteredProcess(AlternativeProcess enteredProcess) {
        this.enteredProcess = enteredProcess;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Boolean getAddressByOrgStatus() {
        return addressByOrgStatus;
    }

    public void setAddressByOrgStatus(Boolean addressByOrgStatus) {
        this.addressByOrgStatus = addressByOrgStatus;
    }

    public Boolean getFindTheOnlyProcessStatus() {
        return findTheOnlyProcessStatus;
    }

    public void setFindTheOnlyProcessStatus(Boolean findTheOnlyProcessStatus) {
        this.findTheOnlyProcessStatus = findTheOnlyProcessStatus;
    }

    /**
     * Lists every field except filteredProcessCount.
     */
    @Override
    public String toString() {
        return "AddressProcedure{" +
                "time=" + time +
                ", entityNumber='" + entityNumber + '\'' +
                ", businessKey='" + businessKey + '\'' +
                ", billNo='" + billNo + '\'' +
                ", alternativeProcesses=" + alternativeProcesses +
                ", enteredProcess=" + enteredProcess +
                ", operate='" + operate + '\'' +
                ", addressByOrgStatus=" + addressByOrgStatus +
                ", findTheOnlyProcessStatus=" + findTheOnlyProcessStatus +
                ", orgId=" + orgId +
                ", parentOrgIds=" + parentOrgIds +
                ", allowNextParticipant=" + allowNextParticipant +
                ", unwanted=" + unwanted +
                '}';
    }
}

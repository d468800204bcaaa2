/*
 * Declares the writable side of a historic task record. On top of what it inherits from
 * HistoricScopeInstanceEntity, HistoricTaskInstance and Entity, it adds setters and further
 * getters for the task's properties. It also restates some inherited accessors with @Override so
 * they sit beside their counterparts. The members are get/set pairs over separate properties:
 * nothing here ties one property to another or fixes an order of calls.
 * HistoricTaskInstanceEntityManager.create(TaskEntity, ExecutionEntity) returns this type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricTaskInstanceEntity
  extends HistoricScopeInstanceEntity, HistoricTaskInstance, Entity
{
  /**
   * Only setters are declared in this interface for the execution id, name, description, assignee,
   * task definition key, form key, priority, due date, category, owner, parent task id and claim
   * time.
   */
  public abstract void setExecutionId(Long executionId);
  
  public abstract void setName(String name);
  
  public abstract void setDescription(String description);
  
  /**
   * display is a primitive boolean, so it has no unset state. Its getter is isDisplay, not
   * getDisplay.
   */
  public abstract void setDisplay(boolean display);
  
  /**
   * The assignee here is an ILocaleString, while getAssigneeId and setAssigneeId keep a separate
   * Long property. Nothing in this interface links the two.
   */
  public abstract void setAssignee(ILocaleString assignee);
  
  public abstract void setTaskDefinitionKey(String taskDefinitionKey);
  
  public abstract void setFormKey(String formKey);
  
  public abstract void setPriority(int priority);
  
  public abstract void setDueDate(Date dueDate);
  
  public abstract void setCategory(String category);
  
  public abstract void setOwner(String owner);
  
  public abstract void setParentTaskId(Long parentTaskId);
  
  public abstract void setClaimTime(Date claimTime);
  
  public abstract boolean isDisplay();
  
  @Override
  public abstract Long getStarterId();
  
  public abstract void setStarterId(Long starterId);
  
  public abstract String getSenderId();
  
  public abstract void setSenderId(String senderId);
  
  @Override
  public abstract ILocaleString getSubject();
  
  @Override
  public abstract void setSubject(ILocaleString subject);
  
  public abstract Long getAssigneeId();
  
  public abstract void setAssigneeId(Long assigneeId);
  
  public abstract Long getOwnerId();
  
  public abstract void setOwnerId(Long ownerId);
  
  public abstract String getExecutionType();
  
  public abstract void setExecutionType(String executionType);
  
  @Override
  public abstract String getEntityNumber();
  
  public abstract void setEntityNumber(String entityNumber);
  
  @Override
  public abstract Date getCreateDate();
  
  @Override
  public abstract void setCreateDate(Date createDate);
  
  @Override
  public abstract Date getModifyDate();
  
  @Override
  public abstract void setModifyDate(Date modifyDate);
  
  @Override
  public abstract ILocaleString getEntityName();
  
  @Override
  public abstract ILocaleString getStartName();
  
  /**
   * The sender name has only a getter here. The start and sender name formats are set separately
   * through their Format setters.
   */
  public abstract ILocaleString getSenderName();
  
  public abstract void setStartNameFormat(ILocaleString startNameFormat);
  
  public abstract ILocaleString getStartNameFormat();
  
  public abstract void setSenderNameFormat(ILocaleString senderNameFormat);
  
  public abstract ILocaleString getSenderNameFormat();
  
  @Override
  public abstract String getBusinessKey();
  
  public abstract void setBusinessKey(String businessKey);
  
  public abstract String getDelegationState();
  
  public abstract void setDelegationState(String delegationState);
  
  @Override
  public abstract String getMobileFormKey();
  
  @Override
  public abstract void setMobileFormKey(String mobileFormKey);
  
  public abstract String getYzjGroupId();
  
  public abstract void setYzjGroupId(String yzjGroupId);
  
  @Override
  public abstract String getProcessingPage();
  
  @Override
  public abstract void setProcessingPage(String processingPage);
  
  @Override
  public abstract String getProcessingMobilePage();
  
  @Override
  public abstract void setProcessingMobilePage(String processingMobilePage);
  
  /**
   * setHandleState is marked as overriding a supertype declaration, while getHandleState is not
   * marked that way.
   */
  public abstract String getHandleState();
  
  @Override
  public abstract void setHandleState(String handleState);
  
  @Override
  public abstract String getBillNo();
  
  public abstract void setBillNo(String billNo);
  
  public abstract void setEndType(String endType);
  
  public abstract String getEndType();
  
  public abstract ILocaleString getParticipantName();
  
  public abstract void setParticipantName(ILocaleString participantName);
  
  public abstract void setSource(String source);
  
  @Override
  public abstract String getSource();
  
  public abstract String getValidateOperation();
  
  public abstract void setValidateOperation(String validateOperation);
  
  public abstract Long getGroupNumber();
  
  public abstract void setGroupNumber(Long groupNumber);
  
  public abstract String getBatchOp();
  
  public abstract void setBatchOp(String batchOp);
  
  public abstract String getBillType();
  
  public abstract void setBillType(String billType);
  
  /**
   * OrgUnitId and OrgUnit, declared further down, are two distinct Long properties, each with its
   * own pair of accessors.
   */
  public abstract Long getOrgUnitId();
  
  public abstract void setOrgUnitId(Long orgUnitId);
  
  public abstract String getOrgViewId();
  
  public abstract void setOrgViewId(String orgViewId);
  
  public abstract String getBizTraceNo();
  
  public abstract void setBizTraceNo(String bizTraceNo);
  
  public abstract ILocaleString getPresentAssignee();
  
  public abstract void setPresentAssignee(ILocaleString presentAssignee);
  
  @Override
  public abstract String getProcessType();
  
  public abstract void setProcessType(String processType);
  
  @Override
  public abstract String getControl();
  
  public abstract void setControl(String control);
  
  public abstract Date getBusinessDate();
  
  public abstract void setBusinessDate(Date businessDate);
  
  /**
   * Both business numbers are primitive doubles, so a null check cannot tell an unset value from a
   * stored one.
   */
  public abstract double getBusinessNumber();
  
  public abstract void setBusinessNumber(double businessNumber);
  
  public abstract String getBusinessFormat();
  
  public abstract void setBusinessFormat(String businessFormat);
  
  public abstract String getBusinessStr1();
  
  public abstract void setBusinessStr1(String businessStr1);
  
  public abstract String getBusinessStr2();
  
  public abstract void setBusinessStr2(String businessStr2);
  
  public abstract Date getBusinessDate2();
  
  public abstract void setBusinessDate2(Date businessDate2);
  
  public abstract double getBusinessNumber2();
  
  public abstract void setBusinessNumber2(double businessNumber2);
  
  public abstract ILocaleString getBusinessMulStr1();
  
  public abstract void setBusinessMulStr1(ILocaleString businessMulStr1);
  
  public abstract ILocaleString getBusinessMulStr2();
  
  public abstract void setBusinessMulStr2(ILocaleString businessMulStr2);
  
  /**
   * The PC and mobile caption setters have no getter declared in this interface.
   */
  public abstract void setCaptionPC(ILocaleString captionPC);
  
  public abstract void setCaptionMob(ILocaleString captionMob);
  
  public abstract void setResourceId(String resourceId);
  
  public abstract String getResourceId();
  
  public abstract void setSourceName(ILocaleString sourceName);
  
  public abstract ILocaleString getSourceName();
  
  public abstract void setUrl(String url);
  
  public abstract String getUrl();
  
  public abstract void setMobileUrl(String mobileUrl);
  
  public abstract String getMobileUrl();
  
  public abstract Long getOrgUnit();
  
  public abstract void setOrgUnit(Long orgUnit);
  
  public abstract String getBizApp();
  
  public abstract void setBizApp(String bizApp);
}

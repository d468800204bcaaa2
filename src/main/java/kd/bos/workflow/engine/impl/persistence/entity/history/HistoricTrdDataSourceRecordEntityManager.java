/*
 * Adds record-specific operations to the generic EntityManager for third-party data source
 * records. It can create a record from five core values, look records up by entity number with
 * business key, by process instance, by call execution or by parent process instance, and delete
 * them by process instance. Three of the lookups also filter on parentFlag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public abstract interface HistoricTrdDataSourceRecordEntityManager
  extends EntityManager<HistoricTrdDataSourceRecordEntity>
{
  /**
   * callExecutionId, superProcInstId, callActivityId and parentFlag are not parameters here; they
   * are left to the entity's setters.
   */
  public abstract HistoricTrdDataSourceRecordEntity create(String entityNumber, String businessKey, Long procInstId, String sourceType, String sourceDetailsJson);
  
  public abstract HistoricTrdDataSourceRecordEntity findLatestRecordByEntityNumberAndBusinessKey(String entityNumber, String businessKey);
  
  public abstract List<HistoricTrdDataSourceRecordEntity> findByProcessInstanceId(Long processInstanceId);
  
  public abstract void deleteHistoricTrdDataSourceRecordByProcessInstanceId(Long historicProcessInstanceId);
  
  public abstract List<HistoricTrdDataSourceRecordEntity> findTrdDataSourceRecords(Long procInstId, String parentFlag);
  
  public abstract HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoByCallExecutionId(Long callExecutionId, String parentFlag);
  
  public abstract List<HistoricTrdDataSourceRecordEntity> getTrdDataSourceProcessInfoBySuperProcInstId(Long superProcInstId, String parentFlag);
}

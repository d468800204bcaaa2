/*
 * Runs queries and deletes for third-party data source records against the table
 * t_wf_trddatasourcerecord, using the inherited AbstractEntityManager helpers. Each lookup builds
 * an EntityQueryBuilder with equality filters and passes it to findByQueryBuilder or
 * findOneByCondition. Creation fills an entity obtained from the inherited create() and returns
 * it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricTrdDataSourceRecordEntityManagerImpl
  extends AbstractEntityManager<HistoricTrdDataSourceRecordEntity>
  implements HistoricTrdDataSourceRecordEntityManager
{
  public HistoricTrdDataSourceRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration)
  {
    super(processEngineConfiguration);
  }
  
  @Override
  public Class<? extends HistoricTrdDataSourceRecordEntity> getManagedEntityClass()
  {
    return HistoricTrdDataSourceRecordEntityImpl.class;
  }
  
  @Override
  public String getSelectFields()
  {
    // The columns read for each row include id and createdate besides the nine properties the
    // entity exposes. createdate is the column the latest-record lookup sorts on.
    return "id,createdate,entitynumber,businesskey,processinstanceid,callexecutionid,superprocinstid,callactivityid,parentflag,sourcetype,sourcedetailsjson";
  }
  
  @Override
  public String getEntityName()
  {
    return "wf_trddatasourcerecord";
  }
  
  @Override
  public String getTableName()
  {
    return "t_wf_trddatasourcerecord";
  }
  
  @Override
  public HistoricTrdDataSourceRecordEntity create(String entityNumber, String businessKey, Long procInstId, String sourceType, String sourceDetailsJson)
  {
    // Starts from the inherited create(), so the five setters below write onto that entity's own
    // dynamic object. This method does not set the other properties.
    HistoricTrdDataSourceRecordEntity recordEntity = create();
    recordEntity.setEntityNumber(entityNumber);
    recordEntity.setBusinesskey(businessKey);
    recordEntity.setProcessInstanceId(procInstId);
    recordEntity.setSourceType(sourceType);
    recordEntity.setSourceDetailsJson(sourceDetailsJson);
    return recordEntity;
  }
  
  @Override
  public HistoricTrdDataSourceRecordEntity findLatestRecordByEntityNumberAndBusinessKey(String entityNumber, String businessKey)
  {
    // Sorts by createDate descending so that index 0 is the newest match. For example, with two
    // records for the same key pair created at times t1 < t2, the record from t2 is returned.
    EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder().addFilter("businessKey", businessKey).addFilter("entitynumber", entityNumber).orderBy("createDate desc ");
    
    List<HistoricTrdDataSourceRecordEntity> list = findByQueryBuilder(eb);
    
    // A null or empty result gives null instead of an exception.
    return (list == null) || (list.isEmpty()) ? null : list.get(0);
  }
  
  @Override
  public List<HistoricTrdDataSourceRecordEntity> findByProcessInstanceId(Long processInstanceId)
  {
    EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder().addFilter("processInstanceId", processInstanceId);
    
    return findByQueryBuilder(eb);
  }
  
  @Override
  public void deleteHistoricTrdDataSourceRecordByProcessInstanceId(Long historicProcessInstanceId)
  {
    // Loads the matching records and then deletes them one by one; with no match, nothing is
    // deleted.
    List<HistoricTrdDataSourceRecordEntity> list = findByProcessInstanceId(historicProcessInstanceId);
    for (HistoricTrdDataSourceRecordEntity entity : list) {
      delete(entity);
    }
  }
  
  @Override
  public List<HistoricTrdDataSourceRecordEntity> findTrdDataSourceRecords(Long procInstId, String parentFlag)
  {
    EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder().addFilter("processInstanceId", procInstId).addFilter("parentFlag", parentFlag);
    
    return findByQueryBuilder(eb);
  }
  
  @Override
  public HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoByCallExecutionId(Long callExecutionId, String parentFlag)
  {
    EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder().addFilter("callExecutionId", callExecutionId).addFilter("parentFlag", parentFlag);
    
    // Unlike the list lookups, findOneByCondition returns a single entity for the call execution
    // and parent flag pair.
    return findOneByCondition(eb);
  }
  
  @Override
  public List<HistoricTrdDataSourceRecordEntity> getTrdDataSourceProcessInfoBySuperProcInstId(Long superProcInstId, String parentFlag)
  {
    // Returns every record under the given parent process instance that carries the given parent
    // flag.
    EntityQueryBuilder<HistoricTrdDataSourceRecordEntity> eb = createQueryBuilder().addFilter("superProcInstId", superProcInstId).addFilter("parentFlag", parentFlag);
    
    return findByQueryBuilder(eb);
  }
}

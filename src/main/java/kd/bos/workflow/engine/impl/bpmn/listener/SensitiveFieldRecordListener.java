/*
 * Execution listener that snapshots the current values of configured sensitive fields on an
 * audit-flow node, so later changes can be compared against them. notify() filters out jumped or
 * skipped activities, non-audit processes and nodes without sensitive-field settings, then passes
 * the node's JSON configuration to addSensitiveRecord. That method loads the business object and
 * builds a map of per-field records through the extract and putRecord helpers, one entry per
 * header field or per entry row. The map is serialized to JSON and stored as a variable on the
 * root execution.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

/**
 * 记录节点敏感字段信息
 */
public class SensitiveFieldRecordListener implements ExecutionListener {

  private static final long serialVersionUID = -4177296821788027764L;

  /**
   * Keys read from each configured field map, alongside the optional "entrylocation".
   */
  private static final String FIELDNAME = "fieldname";
  private static final String FIELDKEY = "fieldkey";

  private static Log log = LogFactory.getLog(SensitiveFieldRecordListener.class);

  @Override
  public void notify(AgentExecution execution) {
    DelegateExecution exe = (DelegateExecution) execution;
    CommandContext commandContext = Context.getCommandContext();
    if(WfUtils.isNotEmpty(exe.getCurrentActInstId())) {
      HistoricActivityInstanceEntity ac = commandContext.getHistoricActivityInstanceEntityManager().findById(exe.getCurrentActInstId());
      // Activities reached by a jump or skip record nothing.
      if(ac != null && ("jump".equalsIgnoreCase(ac.getExecutionType()) || "skip".equalsIgnoreCase(ac.getExecutionType()))){
        return;
      }
    }
    ExecutionEntity executionEntity = (ExecutionEntity) execution;
    kd.bos.workflow.bpmn.model.Process mainProcess = ProcessDefinitionUtil.getBpmnModel(executionEntity.getProcessDefinitionId(),
        executionEntity.getProcessInstanceId()).getMainProcess();
    // Only processes whose type is AuditFlow record sensitive fields.
    if (!ModelType.AuditFlow.name().equals(mainProcess.getProcessType())) {
      return;
    }
    FlowElement flowElement = mainProcess.getFlowElement(executionEntity.getCurrentActivityId());
    if (flowElement instanceof UserTask
          && ((UserTask) flowElement).getSensitiveField() != null) {
      // 非 UserTask 类型的节点，仅在配置了[保存]操作时记录敏感字段
      if(!"UserTask".equalsIgnoreCase(flowElement.getType())){
        // The save-operation setting is a comma-separated list matched after trimming and ignoring
        // case, so "submit, Save" counts as containing save.
        String opWhenSave = ((UserTask) flowElement).getBillSetting().getOperationWhenSave();
        boolean containsSaveOp = false;
        if(WfUtils.isNotEmpty(opWhenSave)){
          for (String op : opWhenSave.split(",")) {
            if("save".equalsIgnoreCase(op.trim())){
              containsSaveOp = true;
              break;
            }
          }
        }
        if(!containsSaveOp){
          return;
        }
      }
      String sensitiveFieldData = ((UserTask) flowElement).getSensitiveField().getSensitiveFieldData();
      addSensitiveRecord(executionEntity, sensitiveFieldData);
    }
  }

  private void addSensitiveRecord(ExecutionEntity execution, String sensitiveFieldData) {
    // Each array element is a map with at least fieldkey and fieldname, plus entrylocation for
    // fields inside an entry collection.
    List<Map> sensitiveFieldList = JSONObject.parseArray(sensitiveFieldData, Map.class);
    if (CollectionUtil.isNotEmpty(sensitiveFieldList)) {
      // When the configuration yields null, 30 is used; the value is passed as the last argument
      // to loadSingle.
      Integer sensitiveFieldsEntrythreshold = WfConfigurationUtil.getSensitiveFieldsEntrythreshold();
      if (sensitiveFieldsEntrythreshold == null) {
        sensitiveFieldsEntrythreshold = 30;
      }
      MainEntityType entity = EntityMetadataCache.getDataEntityType(execution.getEntityNumber());
      log.debug(String.format("SensitiveFieldRecordListener-addSensitiveRecord, entityNumber[%s], billType[%s]",
          execution.getEntityNumber(), execution.getBillType()));
      // The business key must parse as a Long; Long.valueOf throws NumberFormatException
      // otherwise.
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(execution.getBusinessKey()),
          entity, 0, sensitiveFieldsEntrythreshold);
      if (dynamicObject != null) {
        Map<String, Object> sensitiveFieldsDataMap = new HashMap<>();
        for (Map<String, Object> sensitiveField : sensitiveFieldList) {
          extractSensitiveFieldChange(dynamicObject, sensitiveFieldsDataMap, sensitiveField);
        }
        // Every field adds at least one record unless an entry lookup raised ORMDesignException,
        // so the map can be empty only when every field failed that way.
        if(!sensitiveFieldsDataMap.isEmpty()){
          String sensitiveFieldsDataMapStr = SerializationUtils.toJsonString(sensitiveFieldsDataMap);
          String activityId = execution.getActivityId();
          CommandContext commandContext = Context.getCommandContext();
          // The variable name joins the business key, the lowercased activity id and a fixed
          // suffix, e.g. "1001" and "UserTask1" give "1001usertask1sensitivefieldinfo". Nothing is
          // stored if no root execution is found.
          ExecutionEntity rootProcessInstanceId = commandContext.getExecutionEntityManager()
              .findByRootProcessInstanceId(execution.getProcessInstanceId());
          if(rootProcessInstanceId != null) {
            rootProcessInstanceId.setVariable(execution.getBusinessKey() + activityId.toLowerCase() +
                "sensitivefieldinfo", sensitiveFieldsDataMapStr);
          }
        }
      }
    }
  }

  private void extractSensitiveFieldChange(DynamicObject dynamicObject, Map<String, Object> sensitiveFieldsDataMap,
      Map<String, Object> sensitiveField) {
    Object sensitiveFieldValue = null;
    // A non-empty entrylocation sends the field down the per-row entry path; otherwise it is read
    // from the object header.
    String entrylocation = (String) sensitiveField.get("entrylocation");
    if (WfUtils.isNotEmpty(entrylocation)) {
      extractEntrySensitiveFieldChange(dynamicObject, sensitiveFieldsDataMap, sensitiveField);
    } else {
      String key = (String) sensitiveField.get(FIELDKEY);
      // 从当前单据数据获取最新值
      sensitiveFieldValue = dynamicObject.get(key);
      if (sensitiveFieldValue != null) {
        // 单据头基础字段
        putRecord(dynamicObject, sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
      } else {
        // A null header value is recorded unformatted, so the field still appears in the snapshot.
        putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
      }
    }
  }

  private void putRecord(DynamicObject dynamicObject, Map<String, Object> sensitiveFieldsDataMap,
      Map<String, Object> sensitiveField, Object sensitiveFieldValue, String key) {

    // Non-null header values are formatted against the header object before being stored under the
    // raw field key.
    sensitiveFieldValue = SensitiveFieldUtil.formatValue(dynamicObject, key, sensitiveFieldValue);
    putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
  }

  private void putRecord(DynamicObject parentDyn, DynamicObject currentDyn, Map<String, Object> sensitiveFieldsDataMap,
      Map<String, Object> sensitiveField, Object sensitiveFieldValue, String key, String entryKey) {

    // Entry values are formatted with both the header and the row, and stored under the
    // row-specific path key rather than the raw field key.
    sensitiveFieldValue = SensitiveFieldUtil.formatValue(parentDyn, currentDyn, key, sensitiveFieldValue);
    putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, entryKey);
  }

  private void putRecordMap(Map<String, Object> sensitiveFieldsDataMap, Map<String, Object> sensitiveField,
      Object sensitiveFieldValue, String key) {
    Object fieldname = sensitiveField.get(FIELDNAME);
    // Records share one shape: oldValue, name and userFormat "false". A later field mapping to the
    // same key replaces an earlier record.
    Map<String, Object> recordMap = new HashMap<>(3);
    recordMap.put("oldValue", sensitiveFieldValue);
    recordMap.put("name", fieldname);
    recordMap.put("userFormat", "false");
    sensitiveFieldsDataMap.put(key, recordMap);
  }

  private void extractEntrySensitiveFieldChange(DynamicObject dynamicObject,
      Map<String, Object> sensitiveFieldsDataMap, Map<String, Object> sensitiveField) {
    try {
      String key = (String) sensitiveField.get(FIELDKEY);
      String entrylocation = (String) sensitiveField.get("entrylocation");
      // Each row of the named collection gives its own record.
      DynamicObjectCollection dynamics = dynamicObject.getDynamicObjectCollection(entrylocation);
      if (CollectionUtil.isEmpty(dynamics)) {
        // 分录为空时只记录字段名称
        Object fieldname = sensitiveField.get(FIELDNAME);
        // With no rows, a single placeholder record under "location/seq_-1/fieldkey" (e.g.
        // "entryentity/seq_-1/amount") holds only the name and no oldValue.
        String fieldkey = String.join("/", entrylocation, "seq_-1", key);
        Map<String, Object> recordMap = new HashMap<>();
        recordMap.put("name", fieldname);
        sensitiveFieldsDataMap.put(fieldkey, recordMap);
        log.debug("sensitive entry[%s] is null", entrylocation);
      } else {
        int size = dynamics.size();
        for (int i = 0; i < size; i++) {// 遍历分录实体
          DynamicObject dynamic = dynamics.get(i);
          Object sensitiveFieldValue = dynamic.get(key);
          Long id = dynamic.getLong("id");
          // Row keys take the form location/row id/fieldkey; a row with id 42 gives
          // "entryentity/42/amount", so rows never overwrite each other.
          String fieldkey = String.join("/", entrylocation, id.toString(), key);

          if (sensitiveFieldValue != null) {
            putRecord(dynamicObject, dynamic, sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue,
                key, fieldkey);
          } else {
            putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, fieldkey);
          }
        }
      }
    } catch (ORMDesignException e) {
      log.error("sensitive getValue error:" + e.getMessage());
    }
  }
}

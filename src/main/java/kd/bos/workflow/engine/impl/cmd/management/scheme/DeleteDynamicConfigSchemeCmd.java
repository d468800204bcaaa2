/*
 * Deletes one dynamic configuration scheme together with the records tied to it, as a command run
 * inside a CommandContext. execute first refuses if any historic process instance references the
 * scheme or if the scheme is the default one. It then removes the scheme's condition rule and its
 * two resources, its participant models and their condition rules, and the scheme row. After that
 * it clears modify logs, process info, change logs and base-data reference records, and writes an
 * operation log. Both private helpers filter on the same schemeId the command was built with.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.exception.WFException;

public class DeleteDynamicConfigSchemeCmd
    implements Command<Void>, Serializable
{
  private static final long serialVersionUID = 1L;
  private Long schemeId;
  
  public DeleteDynamicConfigSchemeCmd(Long schemeId)
  {
    this.schemeId = schemeId;
  }
  
  public Void execute(CommandContext commandContext)
  {
    // The usage check runs before any deletion, so a scheme still referenced by a historic
    // instance is left untouched and the caller receives a WFException.
    QFilter[] filters = { new QFilter("schemeId", "=", this.schemeId) };
    List<HistoricProcessInstanceEntity> procInsts = commandContext.getHistoricProcessInstanceEntityManager().findByQueryFilters(filters, true);
    if ((procInsts != null) && (!procInsts.isEmpty()))
    {
      String message = ResManager.loadKDString("配置方案已被使用，不能删除。", "DeleteDynamicConfigSchemeCmd_1", "bos-wf-engine", new Object[0]);
      throw new WFException(message, new Exception(message));
    }
    DynamicConfigSchemeEntityManager manager = commandContext.getDynamicConfigSchemeEntityManager();
    DynamicConfigSchemeEntity scheme = manager.findById(this.schemeId);
    // The entity loaded here supplies every id used below, so it is read only after the usage
    // check has passed.
    if (scheme.isAcquiescence()) {
      //不能删除默认配置方案。
      String message = ResManager.loadKDString("默认方案不能删除。", "DeleteDynamicConfigSchemeCmd_2", "bos-wf-engine", new Object[0]);
      throw new WFException(message, new Exception(message));
    }
    // The condition rule and both JSON resources are addressed by the ids held on the loaded
    // entity; the scheme row itself is removed further down.
    commandContext.getConditionRuleEntityManager().delete(scheme.getConditionId());
    commandContext.getResourceEntityManager().delete(scheme.getJsonResourceId());
    commandContext.getResourceEntityManager().delete(scheme.getJsonPatchId());
    
    deleteParticipantModel(commandContext);
    
    commandContext.getDynamicConfigSchemeEntityManager().delete(scheme.getId());
    
    // The remaining cleanup is keyed on the scheme id alone and does not need the scheme row to
    // exist.
    deleteModelModifyLogs(commandContext);
    commandContext.getProcessInfoEntityManager().deleteProcessInfoBySchemeId(scheme.getId());
    commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsBySchemeId(scheme.getId());
    commandContext.getBaseDataRefRecordManager().deleteBaseDataRefRecordBySchemeId(this.schemeId);
    // The id and number in the log come from the entity loaded earlier, which is still in memory
    // after the row is deleted.
    WfUtils.addOpLog("wf_processdynamicconfig", "delete", new MultiLangEnumBridge("删除流程方案", "DeleteDynamicConfigSchemeCmd_3", "bos-wf-engine"), new MultiLangEnumBridge("ID: [%1$s] 编码: %2$s。", "DeleteDynamicConfigSchemeCmd_4", "bos-wf-engine"), new Object[] { scheme.getId(), scheme.getNumber() });
    return null;
  }
  
  private void deleteModelModifyLogs(CommandContext commandContext)
  {
    QFilter schemeIdFilter = new QFilter("schemeid", "=", this.schemeId);
    ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
    manager.deleteByFilters(new QFilter[] { schemeIdFilter });
  }
  
  /**
   * Deletes the scheme's participant models and their condition rules in batches. For example,
   * three participants of which two carry a condition rule id give one delete of three participant
   * rows, then one delete of two condition rules.
   */
  private void deleteParticipantModel(CommandContext commandContext)
  {
    QFilter[] filters = { new QFilter("schemeId", "=", this.schemeId) };
    ParticipantModelEntityManager participantEntityManager = commandContext.getParticipantModelEntityManager();
    List<ParticipantModelEntity> participants = participantEntityManager.findByQueryFilters(filters);
    if (!participants.isEmpty())
    {
      List<Long> conditionIds = new ArrayList();
      List<Long> participantIds = new ArrayList(participants.size());
      for (ParticipantModelEntity participant : participants)
      {
        participantIds.add(participant.getId());
        // Participants without a condition rule are skipped, so the condition id list holds only
        // non-empty ids.
        if (WfUtils.isNotEmpty(participant.getCondRuleId())) {
          conditionIds.add(participant.getCondRuleId());
        }
      }
      filters = new QFilter[] {new QFilter("id", "in", participantIds)};
      participantEntityManager.deleteByFilters(filters);
      // When no participant had a condition rule, the delete is skipped instead of being run with
      // an empty "in" list.
      if (!conditionIds.isEmpty())
      {
        filters = new QFilter[] { new QFilter("id", "in", conditionIds) };
        commandContext.getConditionRuleEntityManager().deleteByFilters(filters);
      }
    }
  }
}

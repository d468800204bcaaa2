/*
 * Declares the message-center count service. The gather methods turn a message, an execution, a
 * process instance, or an identity-link, comment, rule-task-relation or handle-log event into
 * QuantitySummaryInfo entries, signed by a QuantitySummary where one is taken. The update, store
 * and diff methods take such lists back. The get methods read counts by user, data type or item
 * key. The correct and compensation methods rebuild counts from business data for one user, a list
 * of users or all users.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.impl.MessageQuantitySummaryServcieImpl;

/**
 * 消息中心数量汇总服务：按用户、数据类型（待办、已办、已申请、消息…）与单据类型汇总数量，
 * 由任务、身份、审批记录等实体的变更累计，并可从业务数据校正与补偿。
 */
public interface MessageQuantitySummaryServcie {

    /**
     * Builds a new MessageQuantitySummaryServcieImpl on every call; nothing here caches or shares
     * an instance.
     */
    static MessageQuantitySummaryServcie create() {
        return new MessageQuantitySummaryServcieImpl();
    }

    List<QuantitySummaryInfo> gatherQuantitySummaryOfMessage(List<Long> userIds, MessageInfo messageInfo, QuantitySummary qs);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfToApply(ExecutionEntity executionEntity, QuantitySummary qs);

    /**
     * Two overloads gather applied counts: this one from a running execution together with the
     * reason it ends, the next from a historic process instance.
     */
    List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(ExecutionEntity executionEntity, String deleteReason, QuantitySummary qs);

    List<QuantitySummaryInfo> gatherQuantitySummaryOfApplyed(HistoricProcessInstanceEntity historicProcessInstanceEntity, QuantitySummary qs);

    void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);

    void dealConcurrentQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos);

    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId);

    List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType);

    /**
     * Takes a list the caller already holds, such as one from getMsgQuantitySummary, plus a data
     * type and a bill type, and no user id.
     */
    int getQuantitySummaryCount(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType);

    void correctAllQuantitySummaryFromBizData(boolean isCompensation);

    void updateUserAvatarBadge(Set<Long> userIds);

    void gatherQuantitySummaryInfosFromIdentityLink(IdentityLinkEntity identityLinkEntity, ActivitiEventType eventType);

    void gatherQuantitySummaryInfosFromHiComment(CommentEntity commentEntity, ActivitiEventType eventType);

    void gatherQuantitySummaryInfosFromRuleTaskRelation(RuleTaskRelationEntity ruleTaskRelationEntity, ActivitiEventType eventType);

    void gatherQuantitySummaryInfosFromRuleTaskRelations(RuleTaskRelationEntity[] ruleTaskRelationEntities, ActivitiEventType eventType,
            Map<String, Object> referenceData);

    void gatherQuantitySummaryInfosFromTaskHandleLog(TaskHandleLogEntity taskHandleLogEntity, ActivitiEventType eventType);

    void storeCommandContextQuantitySummaryInfos(List<QuantitySummaryInfo> quantitySummaryInfos);

    /**
     * Takes the user id as a String, unlike the Long ids elsewhere here; the overload below takes
     * ready-made entries instead of task entities.
     */
    void gatherDiffData(String userId, List<TaskEntity> taskEntities, QuantitySummary summary);

    void gatherDiffData(List<QuantitySummaryInfo> quantitySummaryInfos);

    List<QuantitySummaryInfo> calculateCompensationData(Long userId);

    Map<Long, Map<String, Object>> getMsgQuantitySummaryByUserIds(List<Long> userIds, boolean canCorrectQSInfos);

    void correctQuantitySummaryFromBizData(Long userId);

    /**
     * Takes the same list of user ids as the overload below but returns nothing, where that one
     * returns a map keyed by user id.
     */
    void correctQuantitySummaryFromBizDataNoRecoredResult(List<Long> userIds);

    Map<Long, Map<String, Object>> correctQuantitySummaryFromBizData(List<Long> userIds);

    List<QuantitySummaryInfo> getMsgQuantitySummaryByItemKey(Long userId, String scene, List<String> itemKey);
}

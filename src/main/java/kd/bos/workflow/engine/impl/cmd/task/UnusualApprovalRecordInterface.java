package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Builds the approval record item of a special node type (sub-process, ...), for the current
 * activity and for the history.
 */
public interface UnusualApprovalRecordInterface {

    ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity);

    ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap);

    ApprovalRecordItem createHistoryApprovalRecord(CommentEntity comment, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap);
}

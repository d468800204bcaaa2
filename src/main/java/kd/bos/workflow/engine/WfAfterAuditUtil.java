package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 审批人后审控制: an audit by a single participant may be left to the same person's audit further
 * down the process, when the process switches after-audit on and the person is in its range.
 */
public class WfAfterAuditUtil {

    private static final String PERSONRANGE_AUDITOR = "auditor";

    /**
     * Whether the task's own participants (delegates left out) may leave their audit to a later node.
     */
    public static boolean canDoAfterAudit(TaskEntity task) {
        Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
        Set<Long> participants = new HashSet<>();
        for (IdentityLinkEntity identity : task.getIdentityLinks()) {
            if (WfUtils.isEmpty(identity.getDelegateId())) {
                participants.add(identity.getUserId());
            }
        }
        return canDoAfterAudit(participants, process);
    }

    /**
     * Only one participant takes the after-audit route; with the range "auditor" it must also be an
     * enabled key auditor.
     */
    public static boolean canDoAfterAudit(Set<Long> participants, Process process) {
        AfterAuditModel afterAudit = process == null ? null : process.getAfterAudit();
        if (afterAudit == null || !Boolean.TRUE.equals(afterAudit.getAfterAuditbtn())
                || participants == null || participants.size() != 1) {
            return false;
        }
        if (!PERSONRANGE_AUDITOR.equals(afterAudit.getPersonRange())) {
            return true;
        }
        List<Long> keyAuditor = afterAudit.getKeyAuditor();
        if (keyAuditor == null || keyAuditor.isEmpty()) {
            return false;
        }
        return getPersonByKeyAuditor(keyAuditor).containsAll(participants);
    }

    /**
     * The key auditors who are enabled users; a disabled user does not count as a key auditor.
     */
    public static Set<Long> getPersonByKeyAuditor(List<Long> keyAuditor) {
        Set<Long> persons = new HashSet<>(keyAuditor.size());
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", keyAuditor), new QFilter("enable", "=", '1')};
        DynamicObjectCollection users = QueryServiceHelper.query("kd.bos.workflow.engine.WfAfterAuditUtil", "bos_user", "id", filters, null);
        for (DynamicObject user : users) {
            persons.add(user.getLong("id"));
        }
        return persons;
    }
}

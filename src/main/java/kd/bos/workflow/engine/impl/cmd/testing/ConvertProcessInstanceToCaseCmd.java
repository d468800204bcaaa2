/*
 * Builds a testing plan from a process instance's history. It reads the historic instance, lists
 * the activity id of each of its historic activity instances, and saves a new plan holding the
 * bill, definition, scheme, that path, the date and the current user, returning what
 * TestingPlans.save gives back.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 由流程实例生成测试方案：单据、流程定义、方案，以及实例依次经过的节点（path，逗号分隔）。
 */
public class ConvertProcessInstanceToCaseCmd implements Command<TestingPlanEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public ConvertProcessInstanceToCaseCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public TestingPlanEntity execute(CommandContext commandContext) {
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        // An unknown instance id yields null rather than an empty plan.
        if (hi == null) {
            return null;
        }
        // Activity ids keep the order the manager returns and are not deduplicated, so a node
        // passed twice appears twice; no activities at all gives an empty path string.
        List<String> path = new ArrayList<>();
        for (HistoricActivityInstanceEntity act : commandContext.getHistoricActivityInstanceEntityManager()
            .findByProcessInstanceId(processInstanceId)) {
            path.add(act.getActivityId());
        }
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(TestingPlans.ENTITY);
        plan.set("businesskey", hi.getBusinessKey());
        plan.set("entitynumber", hi.getEntityNumber());
        plan.set("procdefid", hi.getProcessDefinitionId());
        plan.set("schemeid", hi.getSchemeId());
        // For example, the activities start, audit1 and end give the path start,audit1,end.
        plan.set("path", String.join(",", path));
        plan.set("createdate", new Date());
        plan.set("creatorid", WfUtils.getCurrentUser());
        return TestingPlans.save(plan);
    }
}

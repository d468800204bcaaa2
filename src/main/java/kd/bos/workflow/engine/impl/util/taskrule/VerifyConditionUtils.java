/*
 * Applies one task-center rule to every task on which a user is a participant, keeping a rule-task
 * relation for each task whose condition the rule accepts. executeTaskRuleCalculate joins the
 * current command context when there is one, otherwise it runs the work as a new command through
 * the default engine's executor. calculate loads the rule, collects the user's participant task
 * ids, and for each task that still exists clears the user's relations of the rule's type before
 * calling verifyOneRuleAndExecute. That method tests the conditional model, then the expression,
 * and otherwise treats the rule as matched; on a match it inserts a relation whose rule id comes
 * from getRelationRuleId.
 */
package kd.bos.workflow.engine.impl.util.taskrule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务中心规则（文件夹、标记等）：任务满足规则条件时，记下任务与规则所有人之间该类型的关系。
 */
public class VerifyConditionUtils {

	private static final Log log = LogFactory.getLog(VerifyConditionUtils.class);
	private static final String RULE_KEY = "taskCenterRule";
	private static final String FOLDER = "folder";

	private VerifyConditionUtils() {
	}

	/**
	 * 把规则应用到用户当前的待办上（source 为触发来源，仅用于日志）
	 */
	public static void executeTaskRuleCalculate(Long userId, Long ruleId, String source) {
		// With an open command context the calculation runs inside the caller's command instead of
		// starting a separate one.
		CommandContext commandContext = Context.getCommandContext();
		if (commandContext != null) {
			calculate(commandContext, userId, ruleId, source);
			return;
		}
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getCommandExecutor()
				.execute(context -> {
					calculate(context, userId, ruleId, source);
					return null;
				});
	}

	private static void calculate(CommandContext commandContext, Long userId, Long ruleId, String source) {
		TaskCenterRuleEntity rule = commandContext.getTaskCenterRuleEntityManager().findById(ruleId);
		// An unknown rule id is only logged at debug level, and no existing relations are removed.
		if (rule == null) {
			log.debug(String.format("task center rule %s not found, source %s", ruleId, source));
			return;
		}
		for (Long taskId : findUserTaskIds(userId)) {
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			// A participant row whose task no longer loads is skipped, so any relations it still
			// has are left in place.
			if (task == null) {
				continue;
			}
			// The deletion is keyed by task, user and rule type, not by rule. It therefore also
			// drops relations that other rules of the same type created for this task, and a task
			// that stops matching is left with no relation of this type.
			TaskUtils.deleteRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, rule.getType());
			verifyOneRuleAndExecute(userId, taskId, commandContext, rule, task);
		}
	}

	/**
	 * 任务满足规则条件（未配置条件视为满足）时记下规则关系
	 *
	 * @return 是否满足
	 */
	public static boolean verifyOneRuleAndExecute(Long userId, Long taskId, CommandContext commandContext,
			TaskCenterRuleEntity rule, TaskEntity task) {
		boolean matched;
		// The conditional model takes precedence over the expression, and both are evaluated
		// against the task under RULE_KEY.
		if (rule.getConditionalRuleModel() != null) {
			matched = ConditionUtil.hasTrueCondition(rule.getConditionalRuleModel(), task, RULE_KEY);
		} else if (WfUtils.isNotEmpty(rule.getExpression())) {
			matched = ConditionUtil.hasTrueCondition(rule.getExpression(), task, RULE_KEY);
		} else {
			matched = true;
		}
		if (matched) {
			RuleTaskRelationEntityManager manager = commandContext.getRuleTaskRelationEntityManager();
			RuleTaskRelationEntity relation = manager.create();
			relation.setTaskid(taskId);
			relation.setUserid(userId);
			relation.setRuletype(rule.getType());
			relation.setRuleid(getRelationRuleId(rule));
			// 已有同样的关系时不再记
			manager.insert(relation);
		}
		return matched;
	}

	/**
	 * 关系所记的规则：文件夹规则记其文件夹（任务中心按文件夹计数），其余记规则本身
	 */
	private static Long getRelationRuleId(TaskCenterRuleEntity rule) {
		// For a folder rule, the relation records the id of the wf_tasknavigation row whose
		// taskcenterruleid is this rule. When no such row exists, the relation's rule id is null.
		if (!FOLDER.equals(rule.getType())) {
			return rule.getId();
		}
		DynamicObject folder = QueryServiceHelper.queryOne("wf_tasknavigation", "id",
				new QFilter[] { new QFilter("taskcenterruleid", "=", rule.getId()) });
		return folder == null ? null : folder.getLong("id");
	}

	private static List<Long> findUserTaskIds(Long userId) {
		// A LinkedHashSet collapses duplicate task ids when the user has several participant rows
		// for one task, and keeps the query order.
		Set<Long> taskIds = new LinkedHashSet<>();
		QFilter[] filters = new QFilter[] { new QFilter("userid", "=", userId), new QFilter("type", "=", "participant") };
		for (DynamicObject row : QueryServiceHelper.query("wf_participant", "taskid", filters)) {
			taskIds.add(row.getLong("taskid"));
		}
		return new ArrayList<>(taskIds);
	}
}

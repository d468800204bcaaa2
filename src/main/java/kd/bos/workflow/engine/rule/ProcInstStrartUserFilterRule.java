/*
 * Filters a workflow process's initiator out of a list of participant ids when the main process's
 * "same person" design setting enables it. Both constructors first resolve a process instance id,
 * either directly or by looking up a historical task row, and use it to load the BPMN model and
 * read the switch. execute() then runs only if the switch is on and the instance is not recorded
 * as a sub-process. In that case it queries the initiator from the historical process-instance
 * table and removes that id from the caller's list in place. getFilterResult() returns that same
 * list object.
 */
package kd.bos.workflow.engine.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.WhenSamePersonModel;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 流程发起人过滤规则
 * <p>
 * 规则启用时，从参与者中过滤掉流程实例发起人，并输出日志
 *
 */
public class ProcInstStrartUserFilterRule<T extends Long> implements IFilterRule<T> {

	private final Log logger = LogFactory.getLog(getClass());

	private static final String PROCESS_INSTANCE_START_USER_BLOCK = "processInstanceStartUserBlockRule";
	// 规则启用开关
	private boolean ruleSwitch = false;
	// 外部输入的流程实例id
	private Long processInstanceId;
	// 外部输入的参与者id
	private List<T> participantIdList;
	// 外部传进来的任务实例id
	private Long processTaskInstId;
	// 任务类别
	private String processTaskCategory;
	// 流程实例发起人
	private Long processInstanceStartUserId;

	/**
	 * Stays null until execute() gets past failureScenario() and finds a wf_hiprocinst row, so
	 * callers that read it after a skipped run get null.
	 */
	public Long getProcessInstanceStartUserId() {
		return processInstanceStartUserId;
	}

	/**
	 * 
	 * 构造函数#传入流程任务实例id，内部查询出对应的流程实例id和任务类别
	 * 
	 */
	public ProcInstStrartUserFilterRule(String processTaskInstId, List<T> participantIdList) {
		// Must run before initConstructor, because that call reads the fields this lookup fills
		// in. If no task row matches, those fields stay null, ruleSwitch stays false and execute()
		// does nothing.
		this.initConstructorProcessInstanceId(processTaskInstId);
		this.initConstructor(this.processTaskInstId, this.processInstanceId, participantIdList, this.processTaskCategory);
	}

	/**
	 * 
	 * 构造函数#直接传入流程实例id
	 * 
	 */
	public ProcInstStrartUserFilterRule(Long processInstanceId, List<T> participantIdList) {
		// Task id and category stay null here; only the process instance id drives the switch and
		// the filtering.
		this.initConstructor(null, processInstanceId, participantIdList, null);
	}

	@Override
	public Boolean getRuleSwitch() {
		return ruleSwitch;
	}

	@Override
	public boolean failureScenario() {
		// A disabled rule counts as a failure scenario, so execute() returns without touching the
		// list.
		if (!this.getRuleSwitch()) {
			return true;
		}
		// With the switch on, filtering is still skipped when a wf_trddatasourcerecord row marks
		// this instance with parentFlag "sub".
		return this.isCrossSubProcess();
	}

	@Override
	public void execute() {

		if (failureScenario()) {
			return;
		}
		// 查询流程实例发起人
		this.setProcessInstanceStartUserId();
		// 流程实例发起人过滤
		this.filterUser();
	}

	/**
	 * 
	 * 初始化规则上下文
	 * 
	 */
	private void initConstructor(Long processTaskInstId, Long processInstanceId, List<T> participantIdList,
			String processTaskCategory) {
		this.processTaskInstId = processTaskInstId;
		this.processInstanceId = processInstanceId;
		this.participantIdList = participantIdList;
		this.processTaskCategory = processTaskCategory;
		// Without an instance id no model can be loaded, so ruleSwitch keeps its default false.
		if (null == processInstanceId) {
			return;
		}
		// 规则开关从主流程的设计参数中取
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
		WhenSamePersonModel whenSamePerson = bpmnModel.getMainProcess().getWhenSamePerson();
		// Both a missing WhenSamePerson model and a disabled flag leave the rule off.
		ruleSwitch = null != whenSamePerson && whenSamePerson.getFilterUserWhenSamePerson();
	}

	/**
	 * 
	 * 初始化流程任务实例id、流程任务类别、流程实例id
	 * 
	 */
	public final void initConstructorProcessInstanceId(String processTaskInstId) {

		// 通过任务实例id查询历史任务实例表
		QFilter[] taskFilters = new QFilter[] { new QFilter("id", "=", Long.valueOf(processTaskInstId)) };
		// Long.valueOf throws NumberFormatException when the task id string is not numeric, before
		// any query runs.
		DynamicObject taskDynamicObject = QueryServiceHelper.queryOne("wf_hitaskinst",
				"processInstanceId, category", taskFilters);

		if (null == taskDynamicObject) {
			return;
		}

		// 获取流程实例
		this.processTaskInstId = Long.valueOf(processTaskInstId);
		processInstanceId = taskDynamicObject.getLong("processInstanceId");
		// 获取流程任务类别
		processTaskCategory = taskDynamicObject.getString("category");
	}

	/**
	 * 
	 * 查询并记录流程实例发起人id
	 * 
	 */
	private void setProcessInstanceStartUserId() {

		if (null == processInstanceId) {
			return;
		}

		// 通过流程实例id查询历史流程实例表
		QFilter[] processInstfilters = new QFilter[] {
				new QFilter("id", "=", processInstanceId) };
		DynamicObject processDynamicObject = QueryServiceHelper.queryOne("wf_hiprocinst",
				"startuserid", processInstfilters);

		if (null == processDynamicObject) {
			return;
		}

		// 获取流程实例发起人
		processInstanceStartUserId = processDynamicObject.getLong("startuserid");
	}

	/**
	 * 
	 * 流程实例发起人过滤
	 * 
	 */
	private void filterUser() {
		// Passing a Long selects List.remove(Object), so this removes only the first entry equal
		// to the initiator id and leaves later duplicates. The list passed into the constructor is
		// changed in place, so the caller sees the removal. The log line is written even when
		// nothing matched.
		participantIdList.remove(processInstanceStartUserId);
		logger.info("流程实例发起人:" + processInstanceStartUserId + "被过滤");
	}

	/**
	 * 
	 * 获取过滤结果
	 * 
	 */
	@Override
	public List<T> getFilterResult() {
		return participantIdList;
	}

	/**
	 * 
	 * 是否为跨子流程场景
	 * 
	 */
	private boolean isCrossSubProcess() {
		// 判断当前流程实例是否为子流程
		QFilter[] processInstfilters = new QFilter[] {
				new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter("parentFlag", "=", "sub") };
		DynamicObject processDynamicObject = QueryServiceHelper.queryOne("wf_trddatasourcerecord",
				"id", processInstfilters);

		return null != processDynamicObject;
	}
}

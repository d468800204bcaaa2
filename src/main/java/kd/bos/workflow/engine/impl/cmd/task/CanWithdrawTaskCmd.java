/*
 * Decides, for a batch of business records, which ones can have their workflow submission
 * withdrawn and why the others cannot. The keys are batched into quoted IN-lists and matched
 * against scope executions that carry the historic variable lastUserDealNode. Each key lands in
 * one bucket: not in a process, only in a business flow, withdrawable, withdrawable by abandoning
 * the process, or blocked with a localized cause. Subprocess rows are resolved afterwards through
 * their parent execution. Keys with no execution are then checked against the start-in-progress
 * cache, timer jobs, dead-letter jobs and job records.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class CanWithdrawTaskCmd implements Command<Map<String, List<String>>>, Serializable {

	private static final Log logger = LogFactory.getLog(CanWithdrawTaskCmd.class);

	private static final long serialVersionUID = 3892395658852847628L;

	/**
	 * Records to check; entity number and database route are read only from the first element and
	 * applied to the whole batch.
	 */
	private final DynamicObject[] objs;

	/**
	 * Algo key passed to DB.queryDataSet for the main execution query.
	 */
	private static final String WFWITHDRAW = "wf.withdraw";
	
	/**
	 * Set in execute from the first record's dynamic object type and read by validateCanWithdraw
	 * to look up tasks; it stays empty when that type is null.
	 */
	private String entityNumber = "";

	public CanWithdrawTaskCmd(DynamicObject[] objs) {
		this.objs = objs;
	}

	@Override
	public Map<String, List<String>> execute(CommandContext commandContext) {
		// Returned empty, with no lists at all, when there are no records.
		Map<String, List<String>> ret = new HashMap<>(4);
		if (objs == null || objs.length == 0) {
			return ret;
		}
		DynamicObject dynObj = objs[0];
		if (dynObj.getDynamicObjectType() != null) {
			entityNumber = dynObj.getDynamicObjectType().getName();
		}
		// 所有提交的业务主键
		List<String> allUnsubmitPks = new ArrayList<>(objs.length);
		// Each entry is a parenthesized, single-quoted list of at most 100 keys, ready to append
		// after "IN ".
		List<String> pksQuerySet = new ArrayList<>(objs.length);
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		char c = '\'';
		int j = 0;
		// Every 100th key closes the current chunk with ')'; other keys end with ','. With 250
		// keys, chunks close at j = 100 and j = 200, and the last 50 keys remain open for the step
		// below.
		for (int i = 0; i < objs.length; i++) {
			String pkValue = objs[i].getPkValue().toString();
			allUnsubmitPks.add(pkValue);
			j++;

			if (j % 100 == 0) {
				sb.append(c).append(pkValue).append(c).append(')');
				pksQuerySet.add(sb.toString());
				sb = new StringBuilder();
				sb.append('(');
			} else {
				sb.append(c).append(pkValue).append(c).append(',');
			}
		}
		// A length above 1 means keys remain after the last full chunk; the trailing comma is
		// swapped for ')', e.g. "('a','b'," becomes "('a','b')". When the count is a multiple of
		// 100, sb holds only "(" and is skipped.
		if (sb.length() > 1) {
			pksQuerySet.add(sb.substring(0, sb.length() - 1) + ")");
		}
		// Local variable that shadows the field, taken from the data entity type; it drives the
		// definition check and the cache calls below.
		String entityNumber = objs[0].getDataEntityType().getName();
		//没有流程定义直接返回
		if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
			// Without a process definition for the entity, every key is reported as notInProcess
			// and no database query runs.
			ret.put("notInProcess", allUnsubmitPks);
			logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
			return ret;
		}
		logger.debug("exist process definition, start query db.");
		Set<String> wfCanWithdrawPksByAbandonProcess = new HashSet<>(16);
		Map<String, String> canNotWithdrawCauses = new HashMap<>(16);
		Set<String> wfCanWithdrawPks = new HashSet<>(16);
		Set<String> onlyHaveBizFlowPks = new HashSet<>(16);
		Set<String> haveWfProcessPks = new HashSet<>(16);
		//先加入所有单据，再逐步删除能找到的单据
		Set<String> noProcessPks = new LinkedHashSet<>(allUnsubmitPks);
		// Keyed by the parent execution id of subprocess rows; holds the subprocess's last-node
		// text and its definition and instance ids until dealSubProc resolves them.
		Map<Long, Map<String, Object>> superExeInfos = new HashMap<>(16);
		if (!pksQuerySet.isEmpty()) {
			// Caches each process's withdrawProcInAuditing flag under "procDefId_procInstId", so
			// one model is read once per call.
			Map<String, Boolean> procsStatus = new HashMap<>();
			StringBuffer sql = new StringBuffer();
			// The WHERE filter on b.FNAME keeps only executions whose instance has the
			// lastUserDealNode variable. A key whose instance lacks it therefore stays in
			// noProcessPks.
			sql.append("SELECT ").append("b.ftext text1,")
					.append("a.FBUSINESSKEY businessKey, a.FPROCDEFID procDefId, a.FPROCINSTID procInstId, a.fprocesstype processType, a.FSUPEREXEC superExecId, a.fsuspensionstate suspensionState ")
					.append("FROM  ").append("t_wf_execution a ")
					.append("LEFT JOIN t_wf_hivarinst b ON b.FPROCINSTID = a.FPROCINSTID ").append("WHERE ")
					.append("b.FNAME = 'lastUserDealNode' ").append("AND a.FISSCOPE = '1' ")
					.append("AND a.FBUSINESSKEY IN ");
			DataSet unionDs = null;
			try{
				// Each chunk is queried on its own and unioned into one DataSet, so the finally
				// block has a single handle to close.
				for (String businessKeyStr : pksQuerySet) {
					DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow,
							sql + businessKeyStr);
					if (unionDs == null) {
						unionDs = ds;
					} else {
						unionDs = unionDs.union(ds);
					}
				}
				if (null != unionDs) {
					Iterator<Row> iter = unionDs.iterator();
					while (iter.hasNext()) {
						Row r = iter.next();
						String businessKey = r.getString("businessKey");
						noProcessPks.remove(businessKey);
						String processType = r.getString("processType");
						// A key seen only in BizFlow rows is kept as business-flow-only. Any
						// workflow row for the same key moves it out, in whichever order the rows
						// arrive.
						if (processType.equals("BizFlow")) {
							if (!haveWfProcessPks.contains(businessKey)) {
								onlyHaveBizFlowPks.add(businessKey);
							}
							continue;
						} else {
							haveWfProcessPks.add(businessKey);
							onlyHaveBizFlowPks.remove(businessKey);
						}
						String suspensionState = r.getString("suspensionState");
						// Suspension state "2" records a cause and leaves the key out of every
						// withdrawable set.
						if ("2".equals(suspensionState)) {
							canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager.loadKDString("撤回失败。当前流程已挂起，不能撤回。",
									"CanWithdrawTaskCmd_1", "bos-wf-engine", new Object[0])));
							continue;
						}
						String hiVarInst = r.getString("text1");
						Long superExeId = r.getLong("superExecId");
						// A row with a parent execution belongs to a subprocess; the decision is
						// deferred to dealSubProc. A later row with the same parent id overwrites
						// the earlier info.
						if (WfUtils.isNotEmpty(superExeId)) {
							Map<String, Object> info = new HashMap<>(4);
							superExeInfos.put(superExeId, info);
							info.put("var", hiVarInst);
							Long procDefId = r.getLong("procDefId");
							Long procInstId = r.getLong("procInstId");
							info.put("procDefId", procDefId);
							info.put("procInstId", procInstId);
							continue;
						} else {
							// A top-level process is withdrawable only while the last user-handled
							// node is a start node and the can-withdraw listeners agree.
							wfCanWithdrawPks.add(businessKey);
							if (hiVarInst.equals("start")
									|| hiVarInst.equals("startProcessInstance")) {
								boolean canWD = validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses);
								if (!canWD) {
									wfCanWithdrawPks.remove(businessKey);
								}
							} else {
								// Otherwise the process is already approved. The cause stays
								// unless addAbandonWitdrawBusinesskey moves the key to the abandon
								// set.
								canNotWithdrawCauses.put(businessKey, String
										.format("%s_%s", businessKey,
												ResManager
														.loadKDString("撤回失败：当前流程已审批，不能撤回。",
																"CanWithdrawTaskCmd_2",
																"bos-wf-engine", new Object[0])));
								wfCanWithdrawPks.remove(businessKey);
								Long procDefId = r.getLong("procDefId");
								Long procInstId = r.getLong("procInstId");
								addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId,
										procInstId, businessKey, commandContext, canNotWithdrawCauses);
							}
						}
					}
					logger.debug("wfCanWithdrawPks filter start end:" + WfUtils.listToString(wfCanWithdrawPks, ","));
				}
			} finally {
				if (null != unionDs) {
					unionDs.close();
				}
			}

			//处理可撤回的子流程情况
			dealSubProc(commandContext, wfCanWithdrawPksByAbandonProcess, canNotWithdrawCauses, wfCanWithdrawPks,
					superExeInfos, procsStatus);
			// Only keys with no matching execution reach the cache and job checks.
			if (!noProcessPks.isEmpty()) {
				Set<String> currentStartProcessPks = new HashSet<>(noProcessPks.size());
				// 当前正在启动中的流程业务主键，不能撤回
				for (String pk : noProcessPks) {
					// A key whose process start is still running, per the cache, gets a cause and
					// leaves noProcessPks, so it is not reported as notInProcess.
					if (WfCacheHelper.existCurrentStartProcessBusinessKey(entityNumber, pk)) {
						currentStartProcessPks.add(pk);
						canNotWithdrawCauses.put(pk, String.format("%s_%s", pk,
								ResManager.loadKDString("撤回失败：当前流程正在启动中，暂时不能撤回，请稍后重试。", "CanWithdrawTaskCmd_4",
										"bos-wf-engine", new Object[0])));
					}
				}
				// Removal happens after the loop so the set is not modified while it is being
				// iterated.
				noProcessPks.removeAll(currentStartProcessPks);

				//已经执行的定时器撤回判断
				filterExeutedTimerjobPks(noProcessPks, wfCanWithdrawPks, canNotWithdrawCauses);

				//已经进入死信的异步任务撤回判断
				filterDeadletterStartjob(wfCanWithdrawPks, noProcessPks, canNotWithdrawCauses);
			}

		}
		logger.debug(String.format("notInProcess : %s", WfUtils.listToString(noProcessPks, ",")));
		logger.debug(String.format("notInProcess-onlyBizflowPks : %s", WfUtils.listToString(onlyHaveBizFlowPks, ",")));
		logger.debug(String.format("wfCanWithdrawPks : %s", WfUtils.listToString(wfCanWithdrawPks, ",")));
		logger.debug(String.format("wfCanWithdrawPksByAbandonProcess : %s",
				WfUtils.listToString(wfCanWithdrawPksByAbandonProcess, ",")));
		logger.debug(String.format("canNotWithdrawCauses : %s",
				WfUtils.listToString(canNotWithdrawCauses.values(), ",")));
		//流程未启动和只存在业务流程的单据都可以退回
		List<String> notInProcessPks = new ArrayList<>(16);
		// Keys with no execution and keys seen only in business flows are both reported as
		// notInProcess.
		notInProcessPks.addAll(noProcessPks);
		notInProcessPks.addAll(onlyHaveBizFlowPks);
		ret.put("notInProcess", new ArrayList<>(notInProcessPks));
		ret.put("wfCanWithdraw", new ArrayList<>(wfCanWithdrawPks));
		ret.put("wfCanWithdrawByAbandonProc", new ArrayList<>(wfCanWithdrawPksByAbandonProcess));
		// Each cause is formatted "businessKey_message", so callers can split off the key.
		ret.put("notWithdrawCause", new ArrayList<>(canNotWithdrawCauses.values()));
		//查找业务数据的延时任务
		if (!noProcessPks.isEmpty()) {
			List<String> bizJobIds = findInBizJobsAndCache(noProcessPks);
			ret.put("withdrawDeleteBizJobIds", bizJobIds);
		}
		return ret;
	}

	/**
	 * Loads the parent executions in chunks of 500 ids. A BizFlow parent adds its business key and
	 * judges it by the subprocess's last node and ids. A workflow parent only rechecks keys
	 * already withdrawable, using the parent row's ids. Other keys are left unchanged.
	 */
	private void dealSubProc(CommandContext commandContext, Set<String> wfCanWithdrawPksByAbandonProcess,
			Map<String, String> canNotWithdrawCauses, Set<String> wfCanWithdrawPks,
			Map<Long, Map<String, Object>> superExeInfos, Map<String, Boolean> procsStatus) {
		if (!superExeInfos.isEmpty()) {
			List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(new ArrayList<>(superExeInfos.keySet()), 500, false);
			String superExeSql = "select fid, fprocdefid, fprocinstid, fprocesstype, fbusinesskey from t_wf_execution where fid in ";
			try (DataSet ds = WfUtils.batchQueryByIn(superExeSql, inProcessCanWdPksSet, "wf.superExe.wdExe", false);) {
				if (ds != null) {
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row r = iter.next();
						Long superExeId = r.getLong("fid");
						String businessKey = r.getString("fbusinesskey");
						String processType = r.getString("fprocesstype");
						// The query is limited to superExeInfos keys, so info is found for each
						// row returned.
						Map<String, Object> info = superExeInfos.get(superExeId);
						Object var = info.get("var");
						if (processType.equals("BizFlow")) {
							wfCanWithdrawPks.add(businessKey);
							if (var.equals("start")
									|| var.equals("startProcessInstance")) {
								boolean canWD = validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses);
								if (!canWD) {
									wfCanWithdrawPks.remove(businessKey);
								}
							} else {
								canNotWithdrawCauses.put(businessKey, String
										.format("%s_%s", businessKey,
												ResManager
														.loadKDString("撤回失败：当前流程已审批，不能撤回。",
																"CanWithdrawTaskCmd_2",
																"bos-wf-engine", new Object[0])));
								wfCanWithdrawPks.remove(businessKey);
								// Definition and instance ids come from the subprocess row stored
								// earlier, not from the parent row.
								Long procDefId = (Long) info.get("procDefId");
								Long procInstId = (Long) info.get("procInstId");
								addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId,
										procInstId, businessKey, commandContext, canNotWithdrawCauses);
							}
							continue;
						} else {
							if (wfCanWithdrawPks.contains(businessKey)) {
								if (var.equals("start")
										|| var.equals("startProcessInstance")) {
									boolean canWD = validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses);
									if (!canWD) {
										wfCanWithdrawPks.remove(businessKey);
									}
								} else {
									canNotWithdrawCauses.put(businessKey, String
											.format("%s_%s", businessKey,
													ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。",
															"CanWithdrawTaskCmd_2", "bos-wf-engine",
															new Object[0])));
									wfCanWithdrawPks.remove(businessKey);
									// Here the ids are the parent execution's own, read from the
									// current row.
									Long procDefId = r.getLong("fprocdefid");
									Long procInstId = r.getLong("fprocinstid");
									addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus,
											procDefId, procInstId, businessKey, commandContext, canNotWithdrawCauses);
								}
								continue;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans dead-letter start and address jobs. Any key found leaves noProcessPks. An
	 * address-process-event job makes the key withdrawable and its id is cached as a root job for
	 * the entity. A start-process-event job blocks the key with a cause.
	 */
	private void filterDeadletterStartjob(Set<String> wfCanWithdrawPks, Set<String> noProcessPks,
			Map<String, String> canNotWithdrawCauses) {
		List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(new ArrayList<>(noProcessPks), 500, true);
		String deadJobQuerySql = "select fid id,FBUSINESSKEY businesskey,FHANDLERTYPE handleType from t_wf_deadletterjob twd where fhandlertype in ('start-process-event','address-process-event') and fbusinesskey in ";
		try (DataSet ds = WfUtils.batchQueryByIn(deadJobQuerySql, inProcessCanWdPksSet,
				"wf.deadletter.wdExe", false);) {
			if (ds != null) {
				List<String> rootJobIds = new ArrayList<>(16);
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row r = iter.next();
					String pk = r.getString("businesskey");
					noProcessPks.remove(pk);
					String handlerType = r.getString("handleType");
					if ("address-process-event".equals(handlerType)) {
						rootJobIds.add(String.valueOf(r.getLong("id")));
						wfCanWithdrawPks.add(pk);
					} else {
						wfCanWithdrawPks.remove(pk);
						canNotWithdrawCauses.put(pk, String.format("%s_%s", pk, ResManager
								.loadKDString("撤回失败：当前流程启动时挂起，不能撤回。", "CanWithdrawTaskCmd_3", "bos-wf-engine", new Object[0])));
					}
				}
				// Root ids are cached only when at least one address job was found.
				if (!rootJobIds.isEmpty()) {
					String entityNumber = objs[0].getDataEntityType().getName();
					WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
				}
			}
		}
	}

	/**
	 * Checks both keys without an execution and keys already withdrawable against timer jobs of
	 * the listed handler types. An address-process-event job makes the key withdrawable and caches
	 * the job id. Any other listed type means the process is retrying after an error, so the key
	 * is removed from the withdrawable set and gets a cause.
	 */
	private void filterExeutedTimerjobPks(Set<String> noProcessPks, Set<String> wfCanWithdrawPks,
			Map<String, String> canNotWithdrawCauses) {
		List<Object> filterPks = new ArrayList<>(noProcessPks);
		filterPks.addAll(wfCanWithdrawPks);
		// The timer query is skipped when no key is left to check.
		if (!filterPks.isEmpty()) {
			List<String> inProcessCanWdPksSet = WfUtils
					.formatInQueryParam(filterPks, 500, true);
			String timerJobQuerySql = "SELECT FBUSINESSKEY businesskey,FHANDLERTYPE handlerType,fid id FROM t_wf_timerjob WHERE FHANDLERTYPE in ('address-process-event','async-continuation','async-trigger','start-process-event','multi-async-continuation') AND FBUSINESSKEY in ";
			try (DataSet ds = WfUtils.batchQueryByIn(timerJobQuerySql, inProcessCanWdPksSet,
					"wf.timerjob.wdExe", false);) {
				if (ds != null) {
					List<String> rootJobIds = new ArrayList<>(16);
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row r = iter.next();
						String pk = r.getString("businesskey");
						noProcessPks.remove(pk);
						String handlerType = r.getString("handlerType");
						if ("address-process-event".equals(handlerType)) {
							rootJobIds.add(String.valueOf(r.getLong("id")));
							wfCanWithdrawPks.add(pk);
						} else {
							wfCanWithdrawPks.remove(pk);
							canNotWithdrawCauses.put(pk,
									String.format("%s_%s", pk, ResManager.loadKDString("撤回失败：当前流程出错正在重试，不能撤回。",
											"CanWithdrawTaskCmd_5", "bos-wf-engine", new Object[0])));
						}
					}
					if (!rootJobIds.isEmpty()) {
						String entityNumber = objs[0].getDataEntityType().getName();
						WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
					}
				}
			}
		}
	}

	/**
	 * Runs for already-approved processes. A pending shared-service approval blocks the key first,
	 * and the abandon set is left untouched. Otherwise, a true withdrawProcInAuditing flag on the
	 * process model moves the key to the abandon set and removes its approved cause.
	 */
	private void addAbandonWitdrawBusinesskey(Set<String> wfCanWithdrawObjsByAbandonProcess,
			Map<String, Boolean> procsStatus, Long procDefId, Long procInstId, String pk,
			CommandContext commandContext, Map<String, String> canNotWithdrawCauses) {
		if (validateSSCApprove(pk, procInstId, commandContext, canNotWithdrawCauses)) {
			return;
		}
		// For example, procDefId 10 and procInstId 20 give the cache key "10_20".
		String procsStatusMapKey = String.valueOf(procDefId) + '_' + procInstId;
		Boolean status = procsStatus.get(procsStatusMapKey);
		if (status == null) {
			kd.bos.workflow.bpmn.model.Process proc = ProcessDefinitionUtil.getProcess(procDefId, procInstId);
			status = proc.getWithdrawProcInAuditing();
			// A null flag is not cached, so that model is read again on the next key that needs
			// it.
			if (status != null) {
				procsStatus.put(procsStatusMapKey, status);
			}
		}
		if (status != null && status) {
			wfCanWithdrawObjsByAbandonProcess.add(pk);
			canNotWithdrawCauses.remove(pk);
		}
	}

	/**
	 * Returns true when the key is blocked. It scans the instance's historic activities for an
	 * SSCApprove activity with an empty execution type, which marks a shared-service task not yet
	 * handled. Any exception also blocks the key, with a generic cause.
	 */
	private boolean validateSSCApprove(String businessKey, Long procinstId, CommandContext commandContext,
			Map<String, String> notWitdrawCauses) {
		boolean isSSCApprove = false;
		if (WfConfigurationUtil.allowWithdrawSSCTask()) {// 如果允许撤回共享任务则不校验
			return isSSCApprove;
		}
		try {
			HistoricActivityInstanceEntityManager hiActInstEntityManager = commandContext
					.getHistoricActivityInstanceEntityManager();
			List<HistoricActivityInstanceEntity> hiActInst = hiActInstEntityManager
					.findByProcessInstanceId(procinstId);
			if (hiActInst != null && !hiActInst.isEmpty()) {
				for (HistoricActivityInstanceEntity actInst : hiActInst) {
					if ("SSCApprove".equals(actInst.getActivityType())
							&& WfUtils.isEmpty(actInst.getExecutionType())) {// 有共享节点的未处理的任务
						notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager
								.loadKDString("撤回失败，原因：共享节点不能撤回。", "CanWithdrawTaskCmd_6", "bos-wf-engine", new Object[0])));
						isSSCApprove = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.warn("validateCanWithdraw error : " + WfUtils.getExceptionStacktrace(e));
			notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
					ResManager.loadKDString("撤回失败，原因：当前节点不能撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0])));
			isSSCApprove = true;
		}
		return isSSCApprove;
	}

	/**
	 * Returns true when the business key has no tasks, when the process model is missing, or when
	 * a task's element is not found; these cases return early. Otherwise each task's can-withdraw
	 * listeners run in turn, and the first false records a cause and stops. Exceptions, including
	 * a failed UserTask cast, yield false with a cause.
	 */
	private boolean validateCanWithdraw(String businessKey, CommandContext commandContext,
			Map<String, String> notWitdrawCauses) {
		boolean ret = true;
		try {
			TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
			List<TaskEntity> taskEntitys = taskEntityManager.findTasksByEntityNumberAndBusinessKey(entityNumber,
					businessKey);
			if (taskEntitys == null || taskEntitys.isEmpty()) {
				return ret;
			}
			// The model is resolved from the first task's ids and used for every task in the list.
			kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntitys.get(0).getProcessDefinitionId(),
					taskEntitys.get(0).getProcessInstanceId());
			if (process == null) {
				return true;
			}
			for (TaskEntity taskEntity : taskEntitys) {
				UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
				if (userTask == null) {
					return true;
				}
				ret = commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
						.executeCanWithdrawListeners(userTask, taskEntity);
				if (!ret) {
					notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey, ResManager
							.loadKDString("撤回失败，原因：当前节点不能撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0])));
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			logger.warn("validateCanWithdraw error : " + WfUtils.getExceptionStacktrace(e));
			notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
					ResManager.loadKDString("撤回失败，原因：当前节点不能撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0])));
			ret = false;
		}
		return ret;
	}

	/**
	 * @param notInProcessPks
	 * 查找t_wf_jobrecord 中是否存在，存在则记录下来
	 */
	private List<String> findInBizJobsAndCache(Collection<String> notInProcessPks) {
		List<String> bizJobIds = new ArrayList<>(16);
		List<String> bizDBPKs = new ArrayList<>(16);
		//获取当前业务使用的数据库路由键
		String dbRouteKey = objs[0].getDataEntityType().getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		//如果不存在该表，不用查询
		boolean existTable = DB.exitsTable(dbRoute, "t_wf_jobrecord");
		// If the job record table does not exist in this database, an empty list is returned
		// without querying.
		if (!existTable) {
			return bizJobIds;
		}
		String queryBizJobsSql = "SELECT fid jobId,FBUSINESSKEY businesskey from t_wf_jobrecord where FBUSINESSKEY in  ";
		// Chunks of 100 keys, each queried separately and unioned into one DataSet.
		List<String> queryPksSet = WfUtils.formatInQueryParam(new ArrayList<>(notInProcessPks), 100, true);
		DataSet unionDs = null;
		try {
			for (String queryPks : queryPksSet) {
                logger.debug("current query is " + queryBizJobsSql + queryPks);
				DataSet ds = DB.queryDataSet("wf.withdraw.queryBizJobs", dbRoute,
						queryBizJobsSql + queryPks);
				if (unionDs == null) {
					unionDs = ds;
				} else {
					unionDs = unionDs.union(ds);
				}
			}
			if (unionDs == null) {
				return bizJobIds;
			}
			Iterator<Row> iter = unionDs.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				bizJobIds.add(String.valueOf(row.getLong("jobId")));
				bizDBPKs.add(row.getString("businesskey"));
			}
			String entityNumber = objs[0].getDataEntityType().getName();
			// Both cache calls run only after every row has been read, so a query failure skips
			// them.
			WfCacheHelper.putWithdrawDeleteBizJobs(entityNumber, bizJobIds.toArray(new String[0]));
			WfCacheHelper.removeAddressPksBatch(entityNumber, bizDBPKs.toArray(new String[0]));
		} catch (Exception e) {
			logger.warn("withdraw.queryBizJobs error : " + WfUtils.getExceptionStacktrace(e));
		} finally {
			if (null != unionDs) {
				unionDs.close();
				unionDs = null;
				logger.debug("close DataSet!");
			}
		}
		return bizJobIds;
	}

}

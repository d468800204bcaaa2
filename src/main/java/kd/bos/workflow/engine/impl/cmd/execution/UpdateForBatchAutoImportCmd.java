/*
 * Rewrites automatically imported workflow and message records so that their users and timestamps
 * are spread over a chosen time window and a pool of user keys. execute hands off to
 * batchUpdateData, which fetches the user keys once and runs three passes in a fixed order:
 * workflow tables, then historic messages, then current messages. Each pass selects its source
 * rows and gives row i the date start + i × interval and the user at position i mod the pool size.
 * It then queues one parameter array per target table. Queued rows are sent through
 * WfUtils.executeBatch in groups of BATCH_COUNT, each group under its own TX.required() handle.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class UpdateForBatchAutoImportCmd implements Command<Void> {

	/**
	 * Start of the time window; the first selected row of each pass gets exactly this instant.
	 */
	private Date start;
	/**
	 * End of the window, used only to size the step between rows; no row is stamped with it, since
	 * the last row gets start + (n − 1) × interval.
	 */
	private Date end;
	/**
	 * Upper bound on how many user keys are fetched as the pool that rows cycle through.
	 */
	private int userAmount;
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Flush size for every pass, and also the chunk size handed to WfUtils.executeBatch.
	 */
	private static final int BATCH_COUNT = 100;

	/**
	 * The arguments are only stored here; no work happens until execute runs.
	 */
	public UpdateForBatchAutoImportCmd(Date start, Date end, int userAmount) {
		this.start = start;
		this.end = end;
		this.userAmount = userAmount;
	}

	/**
	 * Ignores the command context and always returns null.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		batchUpdateData(start, end, userAmount);
		return null;
	}

	/**
	 * All three passes share the same user list and window, so each pass restarts its own date
	 * sequence at start.
	 */
	public void batchUpdateData(Date start, Date end, int userAmount) {
		// The user pool must hold at least one key, because every pass computes i %
		// userList.size(). Each key is later cast to Long.
		List<Object> userList = QueryServiceHelper.queryPrimaryKeys("bos_user", null, null, userAmount);
		//更新工作流相关表数据
		update4Wf(start, end, userList);
		//更新历史消息相关表数据
		update4HiMsg(start, end, userList);
		//更新消息相关表数据
		update4Msg(start, end, userList);
	}

	/**
	 * Source rows are historic process instances, and each one updates nine tables. Some tables
	 * are matched by business key and others by process instance id.
	 */
	private void update4Wf(Date start, Date end, List<Object> userList) {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		// Only instances whose billno begins with auto_import are rewritten.
		QFilter[] filters = new QFilter[] { new QFilter("billno", "like", "auto_import%") };
		List<HistoricProcessInstanceEntity> hisProcessEntities = service.getRepositoryService().findEntitiesByFilters("wf_hiprocinst", filters);
		if (WfUtils.isEmptyForCollection(hisProcessEntities)) {
			return;
		}
		int wfdataqty = hisProcessEntities.size();
		//计算数据平均间隔
		long duration = (end.getTime() - start.getTime());
		// Integer division drops the remainder: a 1000 ms window over 3 rows gives 333 ms steps,
		// so the dates are start, start+333 and start+666. If end is before start the step is
		// negative and the dates run backwards.
		long wfInterval = duration / wfdataqty;
		long time = start.getTime();
		String taskSql = "UPDATE t_wf_task SET FSTARTERID = ?, FSENDERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> taskParams = new ArrayList<>(BATCH_COUNT);
		String executionSql = "UPDATE t_wf_execution SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> executionParams = new ArrayList<>(BATCH_COUNT);
		String hiprocinstSql = "UPDATE t_wf_hiprocinst SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> hiprocinstParams = new ArrayList<>(BATCH_COUNT);
		String hicommentSql = "UPDATE t_wf_hicomment SET FTIME = ?, FUSERID = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> hicommentParams = new ArrayList<>(BATCH_COUNT);
		String participantSql = "UPDATE t_wf_participant SET FUSERID = ?, FCREATEDATE = ? WHERE FPROCINSTID = ?;";
		List<Object[]> participantParams = new ArrayList<>(BATCH_COUNT);
		String hitaskInstSql = "UPDATE t_wf_hitaskinst SET FASSIGNEE = ?, FSTARTERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> hitaskinstParams = new ArrayList<>(BATCH_COUNT);
		String hiparticipantSql = "UPDATE t_wf_hiparticipant SET FUSERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
		List<Object[]> hiparticipantParams = new ArrayList<>(BATCH_COUNT);
		String hiactinstSql = "UPDATE t_wf_hiactinst SET FASSIGNEE = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
		List<Object[]> hiactinstParams = new ArrayList<>(BATCH_COUNT);
		String evtlogSql = "UPDATE t_wf_evtlog SET FUSERID = ?, FTIMESTAMP = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
		List<Object[]> evtlogParams = new ArrayList<>(BATCH_COUNT);
		log.debug("开始更新工作流相关表");
		// logSb is never cleared, so each debug line after a flush also holds the counts from
		// every earlier batch.
		StringBuilder logSb = new StringBuilder();
		// For 250 rows, flushes happen at i = 99, 199 and 249, sending 100, 100 and 50 rows.
		for (int i = 0; i < wfdataqty; i++) {
			String businessKey = hisProcessEntities.get(i).getBusinessKey();
			long procinstid = hisProcessEntities.get(i).getProcessInstanceId();
			Date newDate = new Date(time);
			time += wfInterval;
			// Users are assigned round robin: with 3 keys, rows 0, 3 and 6 share the first user.
			long user = ((Long) userList.get(i % userList.size())).longValue();
			taskParams.add(new Object[] { user, user, newDate, businessKey });
			executionParams.add(new Object[] { user, user, user, newDate, businessKey });
			hiprocinstParams.add(new Object[] { user, user, user, newDate, businessKey });
			hicommentParams.add(new Object[] { newDate, user, businessKey });
			participantParams.add(new Object[] { user, newDate, procinstid });
			// For historic tasks and the other history tables, the start and end times are both
			// set to the same date.
			hitaskinstParams.add(new Object[] { user, user, newDate, newDate, businessKey });
			hiparticipantParams.add(new Object[] { user, newDate, newDate, procinstid });
			hiactinstParams.add(new Object[] { user, newDate, newDate, procinstid });
			evtlogParams.add(new Object[] { user, newDate, newDate, businessKey });
			// A batch is sent after every 100th row and after the last row. The parameter lists
			// are cleared after each send so no row goes out twice.
			if (i == wfdataqty - 1 || (i + 1) % BATCH_COUNT == 0) {
				// Each flush opens and closes its own transaction handle, and the nine tables are
				// updated inside it in a fixed order.
				try (TXHandle h = TX.required()) {
					log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
					int taskSucc = WfUtils.executeBatch(taskSql, taskParams, BATCH_COUNT);
					logSb.append("T_WF_TASK update success ").append(taskSucc).append(",");
					int executeSucc = WfUtils.executeBatch(executionSql, executionParams, BATCH_COUNT);
					logSb.append("T_WF_EXECUTION update success ").append(executeSucc).append(",");
					int hiprocinstSucc = WfUtils.executeBatch(hiprocinstSql, hiprocinstParams, BATCH_COUNT);
					logSb.append("T_WF_HIPROCINST update success ").append(hiprocinstSucc).append(",");
					int hicommentSucc = WfUtils.executeBatch(hicommentSql, hicommentParams, BATCH_COUNT);
					logSb.append("T_WF_HICOMMENT update success ").append(hicommentSucc).append(",");
					int participantSucc = WfUtils.executeBatch(participantSql, participantParams, BATCH_COUNT);
					logSb.append("T_WF_PARTICIPANT update success ").append(participantSucc).append(",");
					int hitaskinstSucc = WfUtils.executeBatch(hitaskInstSql, hitaskinstParams, BATCH_COUNT);
					logSb.append("T_WF_HITASKINST update success ").append(hitaskinstSucc).append(",");
					int hiparticipantSucc = WfUtils.executeBatch(hiparticipantSql, hiparticipantParams, BATCH_COUNT);
					logSb.append("T_WF_HIPARTICIPANT update success ").append(hiparticipantSucc).append(",");
					int hiactinstSucc = WfUtils.executeBatch(hiactinstSql, hiactinstParams, BATCH_COUNT);
					logSb.append("T_WF_HIACTINST update success ").append(hiactinstSucc).append(",");
					int evtlogSucc = WfUtils.executeBatch(evtlogSql, evtlogParams, BATCH_COUNT);
					logSb.append("T_WF_EVTLOG update success ").append(evtlogSucc).append(",");
					logSb.append("update finished(").append(i + 1).append(")");
				}
				// The queues are cleared only after the handle closes. If the batch throws, the
				// method exits before this point.
				log.debug(logSb.toString());
				// 清空集合
				taskParams.clear();
				executionParams.clear();
				hiprocinstParams.clear();
				hicommentParams.clear();
				participantParams.clear();
				hitaskinstParams.clear();
				hiparticipantParams.clear();
				hiactinstParams.clear();
				evtlogParams.clear();
			}
		}
		log.debug("工作流相关表更新完成");
	}

	/**
	 * This pass works like update4Wf but uses historic message ids, and it updates the message row
	 * and its receiver rows.
	 */
	private void update4HiMsg(Date start, Date end, List<Object> userList) {
		// Messages are matched on exact content auto_import, not on a prefix as the workflow pass
		// does.
		QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
		DynamicObjectCollection himessageDynamicObjects = QueryServiceHelper.query("wf_msg_himessage", "id", filter4Content);
		if (WfUtils.isEmptyForCollection(himessageDynamicObjects)) {
			return;
		}
		int hiMsgQty = himessageDynamicObjects.size();
		String himessageSql = "UPDATE t_wf_himessage SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
		List<Object[]> himessageParams = new ArrayList<>(BATCH_COUNT);
		String himsgreceiverSql = "UPDATE t_wf_himsgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
		List<Object[]> himsgreceiverParams = new ArrayList<>(BATCH_COUNT);
		//计算数据平均间隔
		long duration = (end.getTime() - start.getTime());
		// The emptiness check above keeps hiMsgQty above zero, so this division cannot divide by
		// zero.
		long himsgInterval = duration / hiMsgQty;
		long time = start.getTime();
		log.debug("开始更新历史消息相关表");
		for (int i = 0; i < hiMsgQty; i++) {
			Date newDate = new Date(time);
			time += himsgInterval;
			long user = ((Long) userList.get(i % userList.size())).longValue();
			// The id column is read as a Long. Both the message and its receiver rows are keyed by
			// it.
			Long pk = (Long) himessageDynamicObjects.get(i).get("id");
			himessageParams.add(new Object[] { newDate, newDate, pk });
			himsgreceiverParams.add(new Object[] { user, pk });
			// The same flush rule as the workflow pass applies: a flush happens after every 100th
			// row and after the last one.
			if (i == hiMsgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
				try (TXHandle h = TX.required()) {
					log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
					int himessageSucc = WfUtils.executeBatch(himessageSql, himessageParams, BATCH_COUNT);
					log.debug("T_WF_HIMESSAGE更新成功：" + himessageSucc);
					int himsgreceiverSucc = WfUtils.executeBatch(himsgreceiverSql, himsgreceiverParams, BATCH_COUNT);
					log.debug("T_WF_HIMSGRECEIVER更新成功：" + himsgreceiverSucc);
				}
				himessageParams.clear();
				himsgreceiverParams.clear();
			}
		}
		log.debug("历史消息相关表更新完成");
	}

	/**
	 * This pass mirrors update4HiMsg over the current message entity and its tables.
	 */
	private void update4Msg(Date start, Date end, List<Object> userList) {
		QFilter[] filter4Content = {new QFilter("content", "=", "auto_import")};
		DynamicObjectCollection messageDynamicObjects = QueryServiceHelper.query("wf_msg_message", "id", filter4Content);
		if (WfUtils.isEmptyForCollection(messageDynamicObjects)) {
			return;
		}
		int msgQty = messageDynamicObjects.size();
		String messageSql = "UPDATE t_wf_message SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
		List<Object[]> messageParams = new ArrayList<>(BATCH_COUNT);
		String msgreceiverSql = "UPDATE t_wf_msgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
		List<Object[]> msgreceiverParams = new ArrayList<>(BATCH_COUNT);
		//计算数据平均间隔
		long duration = (end.getTime() - start.getTime());
		long time = start.getTime();
		// The step is computed after time is set, but the result is the same because neither value
		// depends on the other.
		long msgInterval = duration / msgQty;
		log.debug("开始更新消息相关表");
		for (int i = 0; i < msgQty; i++) {
			Date newDate = new Date(time);
			time += msgInterval;
			long user = ((Long) userList.get(i % userList.size())).longValue();
			Long pk = (Long) messageDynamicObjects.get(i).get("id");
			messageParams.add(new Object[] { newDate, newDate, pk });
			msgreceiverParams.add(new Object[] { user, pk });
			// The message and receiver updates for a group share one transaction handle, and the
			// queues are cleared after it closes.
			if (i == msgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
				try (TXHandle h = TX.required()) {
					log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
					int messageSucc = WfUtils.executeBatch(messageSql, messageParams, BATCH_COUNT);
					log.debug("T_WF_MESSAGE更新成功：" + messageSucc);
					int msgreceiverSucc = WfUtils.executeBatch(msgreceiverSql, msgreceiverParams, BATCH_COUNT);
					log.debug("T_WF_MSGRECEIVER更新成功：" + msgreceiverSucc);
				}
				messageParams.clear();
				msgreceiverParams.clear();
			}
		}
		log.debug("消息相关表更新完成");
	}

	/**
	 * Formats a date as year-month-day hour:minute:second, building a new formatter on each call.
	 */
	private String getFormatDate(Date date) {
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

}

/*
 * Builds the clean task list for an application and a clean moment from fixed tables. Only app
 * "wfs" yields tasks. At the retention moment, each row of WFS_RETENTION_DATA becomes a
 * business-form task with its plugin class and an optional condition filter. At END, the log-form
 * tasks of WFS_END_LOGS come first, followed by the business-form task of WFS_END_DATA. Any other
 * app or moment returns an empty list, and every task seeks by createdate.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.clean.cleaner.TimerJobCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.WeLinkToDoCleaner;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 清理配置：各应用在各清理时机要清理的实体。工作流（wfs）在流程结束（END）时清理流程的解析日志与明细日志，
 * 过了保留期（retention，DeleteClosedJobHandler）时清理已结束流程留下的数据，与该处理不用清理框架时清理的相同
 */
public class CleanConfigFactory {

	public static final String APP_WFS = "wfs";
	public static final String MOMENT_END = "END";
	public static final String MOMENT_RETENTION = "retention";
	/** 关联流程的字段为它时按单据（businessKey）清理，否则按流程实例清理 */
	public static final String BUSINESSKEY = "businesskey";

	/**
	 * Each row is {entity, field holding the process instance id}. These entities are cleaned as
	 * log forms at END.
	 */
	private static final String[][] WFS_END_LOGS = { { "wf_conditionparselog", "processinstanceid" },
			{ "wf_runtimeparselog", "processinstanceid" }, { "wf_eventlogentryes", "processInstanceId" } };
	private static final String[][] WFS_END_DATA = { { "wf_detaillog", "procinstid" } };
	/** {实体, 关联流程的字段, 清理插件} */
	private static final String[][] WFS_RETENTION_DATA = { { "wf_evtlog", BUSINESSKEY, null },
			{ "wf_job", BUSINESSKEY, null }, { "wf_historicjobrecord", BUSINESSKEY, null },
			{ "wf_hiuseractinst", "proinstid", null }, { "wf_idempotent", "instanceid", null },
			{ "wf_timerjob", BUSINESSKEY, TimerJobCleaner.class.getName() }, { "wf_deadletterjob", BUSINESSKEY, null },
			{ "msg_welinktodo", "procinstid", WeLinkToDoCleaner.class.getName() }, { "wf_yzjtodo", "procinstid", null },
			{ "wf_hiconditionalrulemodel", BUSINESSKEY, null }, { "wf_hivarinst", "processinstanceid", null },
			{ "wf_hiparticipant", "processinstanceid", null } };

	private CleanConfigFactory() {
	}

	public static List<CleanTaskConfigParam> getCleanTaskConfigParams(String appNumber, String cleanMoment) {
		List<CleanTaskConfigParam> params = new ArrayList<>();
		// Retention is matched case-sensitively, but END below ignores case, so "end" also yields
		// the END tasks while "RETENTION" yields nothing.
		if (APP_WFS.equals(appNumber) && MOMENT_RETENTION.equals(cleanMoment)) {
			for (String[] data : WFS_RETENTION_DATA) {
				CleanTaskConfigParam param = config(data[0], data[1], cleanMoment, false);
				// The plugin column may be null, for example for wf_evtlog; then a null plugin is
				// set.
				param.setExecutePlugin(data[2]);
				// Only wf_job and wf_hivarinst get a condition; every other entity gets null and
				// is filtered on its process field alone.
				param.setConditionFilters(retentionCondition(data[0]));
				params.add(param);
			}
			return params;
		}
		// Reached only when the retention branch did not return. An app other than wfs, or a
		// moment other than END, ends here with the empty list.
		if (!APP_WFS.equals(appNumber) || !MOMENT_END.equalsIgnoreCase(cleanMoment)) {
			return params;
		}
		for (String[] log : WFS_END_LOGS) {
			params.add(config(log[0], log[1], cleanMoment, true));
		}
		for (String[] data : WFS_END_DATA) {
			params.add(config(data[0], data[1], cleanMoment, false));
		}
		return params;
	}

	/**
	 * 作业记录只清理已完成、已出错的；流程变量保留配置要保留的
	 */
	private static QFilter retentionCondition(String entityNumber) {
		if ("wf_job".equals(entityNumber)) {
			return new QFilter("state", "in", new String[] { JobStateEnum.COMPLETED.getNumber(), JobStateEnum.ERRORED.getNumber() });
		}
		if ("wf_hivarinst".equals(entityNumber)) {
			// The keep list is comma-separated. For example, "a,b" gives name not in [a, b], so
			// those variables survive the clean.
			return new QFilter("name", "not in", WfConfigurationUtil.getKeepFieldsInVariable().split(","));
		}
		return null;
	}

	private static CleanTaskConfigParam config(String entityNumber, String processField, String cleanMoment, boolean logForm) {
		CleanTaskConfigParam param = new CleanTaskConfigParam();
		param.setMainEntityNumber(entityNumber);
		param.setProcessField(processField);
		param.setCleanMoment(cleanMoment);
		param.setLogForm(logForm);
		// The seek field is createdate for every task, log and business form alike.
		param.setSeekFieldName("createdate");
		return param;
	}
}

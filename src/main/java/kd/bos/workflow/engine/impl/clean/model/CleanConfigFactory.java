/*
 * Builds the cleaning configurations for an app and clean moment from two fixed tables of entity
 * and process-field pairs. Only app wfs with moment END gets entries: three log-database entities
 * first, then one business-database entity. Any other input gets an empty, modifiable list.
 */
package kd.bos.workflow.engine.impl.clean.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 清理配置：各应用在各清理时机要清理的实体。工作流（wfs）在流程结束（END）时清理流程的解析日志与明细日志
 */
public class CleanConfigFactory {

	public static final String APP_WFS = "wfs";
	public static final String MOMENT_END = "END";

	/**
	 * Each row is an entity number followed by the field holding the process instance id; the
	 * field name's case differs between rows.
	 */
	private static final String[][] WFS_END_LOGS = { { "wf_conditionparselog", "processinstanceid" },
			{ "wf_runtimeparselog", "processinstanceid" }, { "wf_eventlogentryes", "processInstanceId" } };
	private static final String[][] WFS_END_DATA = { { "wf_detaillog", "procinstid" } };

	private CleanConfigFactory() {
	}

	public static List<CleanTaskConfigParam> getCleanTaskConfigParams(String appNumber, String cleanMoment) {
		List<CleanTaskConfigParam> params = new ArrayList<>();
		// The app match is case-sensitive while the moment match ignores case, so end passes but
		// WFS does not.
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

	private static CleanTaskConfigParam config(String entityNumber, String processField, String cleanMoment, boolean logForm) {
		CleanTaskConfigParam param = new CleanTaskConfigParam();
		param.setMainEntityNumber(entityNumber);
		param.setProcessField(processField);
		param.setCleanMoment(cleanMoment);
		param.setLogForm(logForm);
		// Every generated config seeks on createdate, though the per-process cleaners filter on
		// the process field instead.
		param.setSeekFieldName("createdate");
		return param;
	}
}

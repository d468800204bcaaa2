/*
 * Looks up display information for one task-center entry, where the row that fId identifies
 * depends on type: a task for toHandle, a historic task for handled, a historic process instance
 * for applyed, and an execution for toApply. Each branch issues one parameterized query whose
 * column aliases match the keys exeSql reads, so every branch yields the same string keys. handled
 * and applyed then fill formkeyview from the bill subject model by entity number. An unrecognized
 * type returns null, and a null type makes the String switch throw NullPointerException.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

public class GetTCBillInfoCmd implements Command<Map<String, String>>, Serializable {

	private static final long serialVersionUID = 1L;
	private Long fId;
	private String type;

	public GetTCBillInfoCmd(Long fId, String type) {
		this.fId = fId;
		this.type = type;
	}

	@Override
	public Map<String, String> execute(final CommandContext commandContext) {
		Map<String, String> billInfo = null;
		switch (type) {
		case "toHandle":
			billInfo = getToHandleBillInfo();
			break;
		case "handled":
			billInfo = getHandledBillInfo(commandContext);
			break;
		case "applyed":
			billInfo = getApplyedBillInfo();
			break;
		case "toApply":
			billInfo = getToApplyBillInfo();
			break;
		}
		return billInfo;
	}

	public Map<String, String> getToHandleBillInfo() {
		// formkeyview comes from the left-joined bill subject model, so it is null when no model
		// matches the entity number.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,a.fformkey formkey,b.fformkey formkeyview,"
				+ "a.fbilltype billtype,a.fprocinstid processinstanceid,a.FTASKDEFID taskDefinitionKey,a.fcontrol control,a.fprocesstype processtype "
				+ " from t_wf_task a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_task.queryBillInfo", params);
	}

	public Map<String, String> getHandledBillInfo(final CommandContext commandContext) {
		StringBuilder sql = new StringBuilder();
		// formkeyview is first selected as the task's own formkey and serves as the fallback when
		// no bill subject model is found.
		sql.append("select ").append("a.fentitynumber entitynumber, ").append("a.fbusinesskey businesskey, ")
				.append("a.fformkey formkey, ").append("a.fformkey formkeyview, ").append("a.fbilltype billtype, ")
				.append("a.fprocinstid processinstanceid, ").append("a.FTASKDEFKEY taskDefinitionKey, ")
				.append("a.fprocesstype processtype ").append("from ").append(TableNameConstant.getHiTaskInstTableName())
				.append(" a where a.fid =?");
		Object[] params = new Object[] { fId };
		Map<String, String> billInfo = exeSql(sql.toString(), "WfTaskCenter.wf_hitaskinst.queryBillInfo", params);
		// Returns an immutable empty map when the historic task is not found, so callers cannot
		// add to it.
		if (null == billInfo || billInfo.isEmpty()) {
			return Collections.emptyMap();
		}
		Object entityNumberObj = billInfo.get("entitynumber");
		// Only a non-empty entity number triggers the model lookup; a found model's form key
		// replaces the fallback formkeyview.
		if(null != entityNumberObj && !WfUtils.isEmptyString(entityNumberObj)) {
			BillSubjectModelEntity billSubjectModelEntity = commandContext.getBillSubjectModelEntityManager().findBillSubjectByEntityNumber(entityNumberObj.toString());
			if(null == billSubjectModelEntity) {
				return billInfo;
			}
			billInfo.put("formkeyview", billSubjectModelEntity.getFormKey());
		}	
		return billInfo;
	}

	public Map<String, String> getApplyedBillInfo() {
		StringBuilder sql = new StringBuilder();
		// formkey, formkeyview and taskDefinitionKey are selected as empty literals, and the row's
		// own fid is aliased as processinstanceid.
		sql.append("select ").append("a.fentitynumber entitynumber,").append("a.fbusinesskey businesskey,")
				.append("'' formkey, '' formkeyview, ").append("a.fbilltype billtype,")
				.append("a.fid processinstanceid, '' taskDefinitionKey,").append("a.fprocesstype processtype ")
				.append(" from ").append(TableNameConstant.getHiProcInstTableName()).append(" a where a.fid = ?;");
		Object[] params = new Object[] { fId };
		Map<String, String> exeSql = exeSql(sql.toString(), "WfTaskCenter.wf_hiprocinst.queryBillInfo", params);
		String entityNumber = exeSql.get("entitynumber");
		// formkeyview is taken from the first wf_billsubjectmodel row whose entitynumber matches;
		// with no match it keeps the empty literal from the query.
		DynamicObjectCollection load = QueryServiceHelper.query("wf_billsubjectmodel","formkey", new QFilter[] { new QFilter("entitynumber", "=", entityNumber) });
		if(load!=null&&load.size()>0) {
			exeSql.put("formkeyview", load.get(0).getString("formkey"));
		}
		return exeSql;
	}

	public Map<String, String> getToApplyBillInfo() {
		// Same shape as the toHandle query but against the execution table, with formkey and
		// taskDefinitionKey as empty literals and formkeyview from the left join.
		String sql = "select a.fentitynumber entitynumber,a.fbusinesskey businesskey,'' formkey,b.fformkey formkeyview,"
				+ "a.fbilltype billtype,a.fprocinstid processinstanceid, '' taskDefinitionKey,a.fprocesstype processtype "
				+ " from t_wf_execution a left join t_wf_billsubjectmodel b on a.fentitynumber=b.fentitynumber where a.fid =?";
		Object[] params = new Object[] { fId };
		return exeSql(sql, "WfTaskCenter.wf_execution.queryBillInfo", params);
	}

	private Map<String, String> exeSql(String sql, String queryKey, Object[] params) {
		Map<String, String> billInfo = new HashMap<>();
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = DB.queryDataSet(queryKey, WfUtils.WFS, sql, params);) {
			Iterator<Row> iter = ds.iterator();
			// Only the first row is read; with no row the map stays empty but is still a mutable
			// HashMap, so getApplyedBillInfo can put into it.
			if (iter.hasNext()) {
				Row row = iter.next();
				billInfo.put("entitynumber", row.getString("entitynumber"));
				billInfo.put("businesskey", row.getString("businesskey"));
				billInfo.put("formkey", row.getString("formkey"));
				billInfo.put("formkeyview", row.getString("formkeyview"));
				billInfo.put("billtype", row.getString("billtype"));
				billInfo.put("taskDefinitionKey", row.getString("taskDefinitionKey"));
				billInfo.put("processtype", row.getString("processtype"));
				// processinstanceid is added only when WfUtils.isNotEmpty accepts the id, so that
				// key can be absent, while the other keys are always present once a row exists.
				Long procInstanceId = row.getLong("processinstanceid");
				if (WfUtils.isNotEmpty(procInstanceId)) {
					billInfo.put("processinstanceid", String.valueOf(procInstanceId));
				}
			}
		}
		return billInfo;
	}
}

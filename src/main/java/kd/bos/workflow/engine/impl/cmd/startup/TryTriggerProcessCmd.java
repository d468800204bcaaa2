/*
 * Turns a batch of business objects into one job each, built through the job manager, and returns
 * the jobs in input order. Ids for the whole batch are reserved in one call. Every job is built
 * from a single variables map that is refilled for each object. All of this runs inside a trace
 * span that try-with-resources closes on return or on exception.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * <p>
 * Module: kd.bos.workflow
 * </p>
 * 
 * <p>
 * Description: 处理启动流程的请求，成异步Job
 * </p>
 */
public class TryTriggerProcessCmd implements Command<List<JobEntity>>, Serializable {
	private static final long serialVersionUID = 6819137312945949955L;
	private String operation;
	private Map<String, Object> variables;
	/**
	 * All objects are treated as one entity type; only the first object's type name is read.
	 */
	private DynamicObject[] objs;

	public TryTriggerProcessCmd(DynamicObject[] objs, String operation, Map<String, Object> variables) {
		super();
		this.objs = objs;
		this.operation = operation;
		this.variables = variables;
	}

	@Override
	public List<JobEntity> execute(CommandContext commandContext) {
		List<JobEntity> jobEntitys = new ArrayList<>();
		// Null or empty input returns an empty list before any id is reserved or any span is
		// opened.
		if (objs == null || objs.length == 0) {
			return jobEntitys;
		}
		String entityNumber = objs[0].getDataEntityType().getName();
		if (!WfUtils.isTesting() && entityNumber.startsWith("wf_tripreqbill_edit")
				&& operation.equalsIgnoreCase("save")) {
			// The field itself is rewritten, so "save" becomes "wf_save" for this call and for any
			// later call on the same instance.
			operation = "wf_" + operation;
		}
		if (variables == null) {
			variables = new HashMap<>(16);
		}

		try (TraceSpan tracer = Tracer.create("BIZTOWORKFLOW",
				WfTracerHelper.wrapTagValue("TryTriggerProcess", entityNumber, operation))) {
			// =====Job编号=====
			long[] ids = ORM.create().genLongIds("wf_job", objs.length);
			// ids[i] pairs with objs[i], since exactly objs.length ids were reserved.
			for (int i = 0; i < objs.length; i++) {
				String billId = objs[i].getPkValue().toString();
				String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, objs[i]);// 尝试获取单据编号的值
				variables.put("_billno_", billNo);// 单据编号
				// =====Job编号=====
				variables.put("jobId", ids[i]);// 将jobId放入参数内
				variables.put("_bizapp_", BizAppServiceHelp.getAppIdByFormNum(entityNumber));
				variables.put("_orgunit_", TaskBehaviorUtil.getMainOrgId(entityNumber, objs[i],
						Long.valueOf(RequestContext.get().getCurrUserId())));

				// 生成job JobEntity
				JobEntity job;
				// Example with three bills and addressbusinesskey equal to the second bill's id:
				// bills one and three each get a copy without the two switch keys. Bill two gets
				// the shared map itself after the key is removed, so the key matches at most once
				// per call.
				if (variables.get("addressbusinesskey") != null && variables.get("addressbusinesskey").equals(billId)) {
					// 按照传入的addressbusinesskey 判断是哪个数据
					variables.remove("addressbusinesskey");
					job = commandContext.getJobManager().createAddressMessageJob(billId, operation, entityNumber, variables);
				} else {
					/*
					 * 移除切换流程传入的新的流程定义id和schemeid
					 */
					Map<String, Object> variable = new HashMap<>(variables);
					variable.remove("newprocessdefinitionid");
					variable.remove("newschmeid");
					job = commandContext.getJobManager().createAddressMessageJob(billId, operation, entityNumber, variable);
				}

				// The job id is set to the reserved id that was also stored as the jobId variable,
				// so both hold the same value.
				job.setId(ids[i]);
				jobEntitys.add(job);
			}
			return jobEntitys;
		}
	}
}

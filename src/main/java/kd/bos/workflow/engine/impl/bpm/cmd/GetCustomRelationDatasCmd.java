/*
 * Command returning one bill together with its direct source and target bills. It wraps the single
 * business key in a list because BillRelationHelper only accepts lists. It runs two separate
 * queries.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 单据的关联数据：单据转换关系中的直接上游与下游单据
 */
public class GetCustomRelationDatasCmd implements Command<CustomRelationDatas> {

	private final String entityNumber;
	private final String businessKey;

	public GetCustomRelationDatasCmd(String entityNumber, String businessKey) {
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	@Override
	public CustomRelationDatas execute(CommandContext commandContext) {
		// A one-element list, because the helper methods take lists of keys.
		List<String> keys = new ArrayList<>(1);
		keys.add(businessKey);
		CustomRelationDatas datas = new CustomRelationDatas();
		datas.setEntityNumber(entityNumber);
		datas.setBusinessKey(businessKey);
		// Each of these two lines is its own query; a bill with no relations gets an empty map,
		// not null.
		datas.setSourceBills(BillRelationHelper.get().getDirectSourceBill(entityNumber, keys));
		datas.setTargetBills(BillRelationHelper.get().getDirectTargetBill(entityNumber, keys));
		return datas;
	}
}

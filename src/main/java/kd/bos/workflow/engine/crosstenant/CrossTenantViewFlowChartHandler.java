/*
 * Defines the hooks the visual flow chart uses to show cross-tenant processes. These open parent
 * and sub-process charts and approval records, build approval history records and record items
 * from historic activity and third-party data source records, and resolve the super process
 * instance id. Implementations are found through
 * CrossTenantInformationHelper.getCrossTenantViewFlowChartHandler, keyed by "isv_sourceType" or by
 * "default".
 */
package kd.bos.workflow.engine.crosstenant;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * 可视化流程图中与跨租户流程图展示相关的接口定义
 */
public interface CrossTenantViewFlowChartHandler {
	
	/**
	 * Receives the variables map together with the data source record and the form view, and
	 * returns nothing, so any result must be written into the arguments.
	 */
	void setSuperProcInstId(Map<String, Object> variablesMap,HistoricTrdDataSourceRecordEntity trdDataSourceRecord,IFormView view);
	
	/**
	 * 获取跨租户子流程流转记录展示
	 * @param approvalRecordItem
	 * @param trdDataSourceRecord
	 * @return
	 */
	boolean putHistoricSubCrossTenantInfo(ApprovalRecordItem approvalRecordItem, HistoricTrdDataSourceRecordEntity trdDataSourceRecord);
	
	/**
	 * 打开跨租户子流程可视化流程图查看处理
	 * @param view
	 * @param trdDataSourceRecord
	 */
	void openCrossTenantSubViewFlowChart(IFormView view, HistoricTrdDataSourceRecordEntity trdDataSourceRecord);
	
	/**
	 * 打开跨租户父流程可视化流程图查看处理
	 * @param view
	 * @param trdDataSourceRecord
	 */
	void openCrossTenantParentViewFlowChart(IFormView view, HistoricTrdDataSourceRecordEntity trdDataSourceRecord);
	
	/**
	 * 打开跨租户子流程审批记录查看处理
	 * @param view
	 * @param params
	 */
	void openCrossTenantApprovalRecord(IFormView view, Map<String,Object> crossTenantInfo,Map<String,Object> params,
                                       Map<String,Object> variables,String operation);
	
	/**
	 * Returns a boxed Long, so callers should allow for a null result.
	 */
	Long getCrossTenantSuperProcInstIdForView(IFormView view, HistoricTrdDataSourceRecordEntity trdDataSourceRecord);

	/**
	 * Builds one history record for a single historic activity, whereas
	 * getApprovalHistoryRecordsForViewFlowChart returns a list for a whole process instance.
	 */
	ApprovalHistoryRecord getCrossTenantApprovalHistoryRecord(String operation, HistoricActivityInstanceEntity historicActivityInstance,
			HistoricTrdDataSourceRecordEntity trdDataSourceRecord);

	/**
	 * Takes an existing ApprovalRecordItem along with the historic activity and the data source
	 * record, and returns an item that may or may not be the one passed in.
	 */
	ApprovalRecordItem getCurrentCrossApprovalRecord(HistoricActivityInstanceEntity historicActivityInstance,
			ApprovalRecordItem approvalRecordItem, HistoricTrdDataSourceRecordEntity trdDataSourceRecord);
	
	/**
	 * The operation and the addMessageFlow flag are passed through unchanged, so the
	 * implementation decides how each one shapes the returned list.
	 */
	List<ApprovalHistoryRecord> getApprovalHistoryRecordsForViewFlowChart(Long processInstanceId, String operation,
			boolean addMessageFlow, IFormView view);
	
	/**
	 * 查看审批记录
	 * 
	 * @param params
	 * 
	 */
	void getTrdApprovalRecordsForApi(Map<String, Object> params, Map<String, Object> result);
	
}

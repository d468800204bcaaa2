/*
 * Looks up cross-tenant call records that link parent and child workflow instances, and uses them
 * to open the approval record of the related process in another tenant. Every lookup method
 * returns null when an id or flag is empty or when WfConfigurationUtil reports cross-tenant
 * calculation as off. The open methods read tenant context from the form view's page cache or from
 * a JSON string. They build custom parameters holding a source type and an operation tag, and pass
 * them to the handler that CrossTenantInformationHelper picks for that source type.
 * loadTrdDataParentProcess first clears stale parent info, then lets that handler store
 * super-process data in the view parameters.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInformationHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TrdDataSourceProcessUtil {

    public static final String SUPERPROCINSTID = "superProcInstId";

    public static final String SUPEREXECUTIONID = "superExecutionId";

    public static final String CURRENTTENANT = "currentTenant";

    public static final String CURRENTTENANTSOURCETYPE = "currentTenantSourceType";

    public static final String ORIGINALTENANT = "originalTenant";

    public static final String PROCINSTID = "procInstId";

    public final static String PARENTCROSSTENANTINFO = "parentCrossTenantInfo";

    public final static String PARAMS = "params";

    public final static String CUS_PARAMS = "cusParams";

    public final static String TYPE = "type";

    public final static String ISIFRAME = "isIframe";

    public final static String ISIFRAME_TRUE = "1";

    public static final String TARGETTENANT = "targetTenant";

    /**
     * Filled once in the static block with the original-tenant and iframe keys; the set is public
     * and mutable, so any caller can change it.
     */
    public static Set<String> viewFlowChatParamWhiteList = new HashSet<String>(1);

    static {
        viewFlowChatParamWhiteList.add(ORIGINALTENANT);
        viewFlowChatParamWhiteList.add(ISIFRAME);
    }

    /**
     * parentFlag selects which side of the call the record describes; callers in this class pass
     * "sub" or "parent".
     */
    public static HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfo(
        Long procInstId, String parentFlag) {
        if (WfUtils.isEmpty(procInstId))
            return null;
        if (WfUtils.isEmpty(parentFlag))
            return null;
        if (WfConfigurationUtil.isCalculateCrossTenant()) {
            HistoryService historyService = getHistoryService();
            List<HistoricTrdDataSourceRecordEntity> list = historyService
                .findTrdDataSourceRecords(procInstId, parentFlag);// 为父流程参数拿到跨租户的一次调用记录
            // When several records match, only the first one in the list order the history service
            // returns is used.
            if (WfUtils.isNotEmptyForCollection(list)) {
                return list
                    .get(0);
            }
        }
        return null;
    }
    
// 跨租户子流程，传进子流程id
	public static HistoricTrdDataSourceRecordEntity getSubTrdDataSourceBySubProcInstId(
			Long procInstId, Long subProcessInstanceId) {
		if (WfUtils.isEmpty(procInstId))
			return null;
		if (WfUtils.isEmpty(subProcessInstanceId))
			return null;
		if (!WfConfigurationUtil.isCalculateCrossTenant())
			return null;
		
		CommandContext commandContext = Context.getCommandContext();
		// Needs an active command context, so this method only works inside a running engine
		// command; it reads the parent instance's activity history.
		List<HistoricActivityInstanceEntity> list = commandContext.getHistoricActivityInstanceEntityManager()
				.findByProcessInstanceId(procInstId);

		if (WfUtils.isEmptyForCollection(list)) {
			return null;
		}

		Long callExecutionId = null;
		// The first activity whose called process instance matches the child id gives the
		// execution that started the child; later matches are ignored.
		for (HistoricActivityInstanceEntity act : list) {
			if (subProcessInstanceId.equals(act.getCalledProcessInstanceId())) {
				callExecutionId = act.getExecutionId();
				break;
			}
		}
		if (callExecutionId == null) {
			return null;
		}

		// The record for that call is stored against the calling execution with the "parent" flag.
		return TrdDataSourceProcessUtil
				.getTrdDataSourceProcessInfoByCallExecutionId(callExecutionId, "parent");
	}
    
//    子流程返回父流程时的跨租户信息
    public static List<HistoricTrdDataSourceRecordEntity> getTrdDataSourcesProcessInfo(
            Long procInstId, String parentFlag) {
            if (WfUtils.isEmpty(procInstId)) {
                return null;
            }
            if (WfUtils.isEmpty(parentFlag)) {
                return null;
            }
            if (WfConfigurationUtil.isCalculateCrossTenant()) {
                HistoryService historyService = getHistoryService();
                // The list goes back as the service returns it, so callers must handle both an
                // empty list and null.
                List<HistoricTrdDataSourceRecordEntity> list = historyService
                    .findTrdDataSourceRecords(procInstId, parentFlag);
                // 为父流程参数拿到跨租户的一次调用记录
                return list;
            }
            return null;
        }
    
//    根据子流程的execution id找到这次调用来源信息
    public static HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoByCallExecutionId(
            Long callExecutionId, String parentFlag) {
            if (WfUtils.isEmpty(callExecutionId)) {
                return null;
            }
            if (WfUtils.isEmpty(parentFlag)) {
                return null;
            }
            if (WfConfigurationUtil.isCalculateCrossTenant()) {
                HistoryService historyService = getHistoryService();
                // Unlike the list lookups, the service returns a single record here, so there is
                // no first-element choice.
                HistoricTrdDataSourceRecordEntity trdSource = historyService
                    .getTrdDataSourceProcessInfoByCallExecutionId(callExecutionId, parentFlag);
                // 为父流程参数拿到跨租户的一次调用记录
                return trdSource;
            }
            return null;
        }


// 获取父流程审批单据时，拿到子流程的来源信息，用于打开子流程
	public static HistoricTrdDataSourceRecordEntity getTrdDataSourceProcessInfoBySuperProcInstId(
			Long superProcInstId, String parentFlag) {
		if (WfUtils.isEmpty(superProcInstId))
			return null;
		if (WfUtils.isEmpty(parentFlag))
			return null;
		if (WfConfigurationUtil.isCalculateCrossTenant()) {
			HistoryService historyService = getHistoryService();
			// Records are keyed by the super process instance; as above, only the first match is
			// used.
			List<HistoricTrdDataSourceRecordEntity> list = historyService
					.getTrdDataSourceProcessInfoBySuperProcInstId(superProcInstId, parentFlag);
			// 为父流程参数拿到跨租户的一次调用记录
			if (WfUtils.isNotEmptyForCollection(list)) {
				return list.get(0);
			}
		}
		return null;
	}
    
    
    
    
    // 打开子流程审批记录
    public static boolean openSubRecordTrdDataSource(String procInstIdStr, String subCrossTenantInfo,
        IFormView view, Map<String, Object> params) {
        // Goes on when JSON info for the child exists or cross-tenant calculation is on; it stops
        // only when both are missing.
        if (!(WfUtils.isEmpty(subCrossTenantInfo) && !(WfConfigurationUtil.isCalculateCrossTenant()))) {
            String currentTenant = view.getPageCache().get(CURRENTTENANT);
            Long procInstId = null;
            String sourceType;
            Map<String, Object> subCrossTenant = null;
            // Without JSON info, the tenant context must already be in the page cache.
            // Long.valueOf throws on a null or non-numeric procInstIdStr.
            if (WfUtils.isEmpty(subCrossTenantInfo)) {
                if (WfUtils.isEmpty(currentTenant)) {
                    return false;
                }
                procInstId = Long.valueOf(procInstIdStr);
                sourceType = view.getPageCache().get(CURRENTTENANTSOURCETYPE);
            }
            else {
                // With JSON info, the source type comes from it. procInstId stays null, so
                // cusParams gets no procInstId entry and the handler works from subCrossTenant.
                subCrossTenant = SerializationUtils.fromJsonString(subCrossTenantInfo, Map.class);
                sourceType = (String)subCrossTenant.get("sourceType");
            }
            Map<String, Object> cusParams = new HashMap(5);
            cusParams.put("sourceType", sourceType);
            cusParams.put("operationTag", "showChildProcessInfo");
            if (WfUtils.isNotEmpty(procInstId)) {
                cusParams.put(PROCINSTID, procInstId);
            }
            // Handler selection depends only on sourceType; the first argument passed is null.
            CrossTenantInformationHelper
                .getCrossTenantViewFlowChartHandler(null, sourceType)
                .openCrossTenantApprovalRecord(view, params, cusParams, subCrossTenant,
                currentTenant);
            return true;
        }
        return false;
    }

    // 打开父流程审批记录
    public static boolean openParentRecordTrdDataSource(String superProcInstIdStr, IFormView view,
        Map<String, Object> params) {
        String parentCrossTenantInfo = view.getPageCache().get(PARENTCROSSTENANTINFO);
        // Same gate as the child case, written as an early return. For example, an empty cache
        // entry with calculation off returns false.
        if (WfUtils.isEmpty(parentCrossTenantInfo)
            && !(WfConfigurationUtil.isCalculateCrossTenant())) {
            return false;
        }
        String sourceType;
        Map<String, Object> parentCrossTenant = null;
        String currentTenant = view.getPageCache().get(CURRENTTENANT);
        // In the page-cache path, parentCrossTenant stays null and only currentTenant and the
        // cached source type describe the target.
        if (WfUtils.isEmpty(parentCrossTenantInfo)) {
            if (WfUtils.isEmpty(currentTenant)) {
                return false;
            }
            sourceType = view.getPageCache().get(CURRENTTENANTSOURCETYPE);
        }
        else {
            parentCrossTenant = SerializationUtils.fromJsonString(parentCrossTenantInfo,
                Map.class);
            sourceType = (String)parentCrossTenant.get("sourceType");
        }
        Map<String, Object> cusParams = new HashMap(5);
        cusParams.put("sourceType", sourceType);
        cusParams.put("operationTag", "backToParentProcess");
        // Unlike the child case, the process id is always set; a null or non-numeric
        // superProcInstIdStr makes Long.valueOf throw.
        cusParams.put(PROCINSTID, Long.valueOf(superProcInstIdStr));
        CrossTenantInformationHelper
            .getCrossTenantViewFlowChartHandler(null, sourceType)
            .openCrossTenantApprovalRecord(view, params, cusParams, parentCrossTenant,
            currentTenant);
        return true;
    }

    /**
     * Resolves the workflow service on each call and does not cache it.
     */
    public static HistoryService getHistoryService() {
        WorkflowService wfService = ServiceFactory
            .getService(WorkflowService.class);
        return wfService.getHistoryService();
    }

    public static boolean loadTrdDataParentProcess(IFormView view, Map<String, Object> params,
        Long procInstId, String superProcInstIdStr) {
        // Clearing both copies first means a false return leaves no parent info from an earlier
        // load in the params or the page cache.
        params.remove(PARENTCROSSTENANTINFO);
        if (view != null) {
            view.getPageCache().remove(PARENTCROSSTENANTINFO);
        }
        // "0" is treated like an empty id, meaning there is no super process to load.
        if (WfUtils.isEmpty(superProcInstIdStr) || "0".equals(superProcInstIdStr)) {
            return false;
        }
        // Looks up the record stored with the "sub" flag for this instance, which describes the
        // call that created it.
        HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil
            .getTrdDataSourceProcessInfo(procInstId, "sub");
        if (trdSource != null) {
            // The handler for the record's source type writes the super process data into params
            // and the view.
            CrossTenantInformationHelper
                .getCrossTenantViewFlowChartHandler(null, trdSource.getSourceType())
                .setSuperProcInstId(params, trdSource, view);
            return true;
        }
        return false;
    }

}

/*
 * Fills a caller's parameter map with the approval records of one process instance.
 * setApprovalRecordItems queries the record groups, resolves each group's signature image URLs and
 * reverses the order when the client type and configuration ask for it. It stores the list under
 * the approvalRecordItems key, then adds the configured coordinate and transfer label names. The
 * same map supplies the isPC flag and receives every result.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ApprovalRecordUtil {

    public static final String APPROVALRECORDITEMS = "approvalRecordItems";
    public static final String OPERATIONTAG = "operationTag";
    public static final String SHOWCHILDPROCESSINFO = "showChildProcessInfo";
    public static final String BACKTOPARENTPROCESS = "backToParentProcess";
    public static final String KEY = "key";
    public static final String ISPC = "isPC";

    private static final String STR_TRUE = "true";
    private static final String STR_FALSE = "false";

    /**
     * isPC is matched case-insensitively against "true" and "false". Any other value, including
     * null, leaves the order untouched. Mobile and PC each read their own configuration flag.
     */
    public static void sortItems(List<IApprovalRecordGroup> arData, String isPC) {
        if (STR_FALSE.equalsIgnoreCase(isPC)) {
            if (WfConfigurationUtil.getMobApprovalRecordOrder()) {
                ApprovalRecordUtil.approvalRecordOrderDesc(arData);
            }
        } else if (STR_TRUE.equalsIgnoreCase(isPC)) {
            // PC端
            if (WfConfigurationUtil.getRecordSortDesc()) {
                ApprovalRecordUtil.approvalRecordOrderDesc(arData);
            }
        }
    }

    /**
     * 初始化个性化标签名称
     */
    public static void initPersonalLabelName(Map<String, Object> param) {
        String coordinateName = "coordinateName";
        String transferName = "transferName";
        // Both config values are read in one call. The raw strings then go to getCoordinateName
        // and getTransferName, and the labels they return are stored back under the same keys.
        Map<String, Object> config = WfConfigurationUtil.getConfigCenterVals(coordinateName,
                transferName);
        String coordinate = WfConfigurationUtil.getCoordinateName((String) config.get(coordinateName));
        String transfer = WfConfigurationUtil.getTransferName((String) config.get(transferName));
        param.put(coordinateName, coordinate);
        param.put(transferName, transfer);
    }

    /**
     * 查询意见签核记录，添加签核图片路径
     */
    public static void setApprovalRecordItems(Map<String, Object> params, Long procInstId, String operationTag) {
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        Map<String, Object> recordParams = new HashMap<String, Object>();
        recordParams.put(OPERATIONTAG, operationTag);
        List<IApprovalRecordGroup> approvalRecordItems = wfService.getTaskService().queryApprovalRecord(null, procInstId,
                recordParams);
        approvalRecordItems.forEach(t -> SignatureUtils.handleApprovalRecordSignatureUrl(t.getChildren()));
        // isPC is read from params, so the caller must put it in before calling.
        sortItems(approvalRecordItems, (String) params.get(ISPC));
        params.put(APPROVALRECORDITEMS, approvalRecordItems);
        initPersonalLabelName(params);
    }

    /**
     * 签核记录倒序，先反转组数组，再反转各组的子项数组
     */
    private static void approvalRecordOrderDesc(List<IApprovalRecordGroup> arData) {
        if (arData == null || arData.size() <= 0) {
            return;
        }

        // Reversal is in place, so the list must be mutable. For example, [A(a1,a2), B(b1)]
        // becomes [B(b1), A(a2,a1)].
        Collections.reverse(arData);
        for (IApprovalRecordGroup item : arData) {
            List<IApprovalRecordItem> children = item.getChildren();
            // A null child list, or one with fewer than two items, has nothing to reverse.
            if (children == null || children.size() <= 1) {
                continue;
            }

            Collections.reverse(children);
        }
    }
}

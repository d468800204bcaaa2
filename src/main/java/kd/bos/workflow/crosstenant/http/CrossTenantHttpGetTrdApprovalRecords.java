/*
 * Fetches a called sub-process's approval records from another tenant over HTTP and turns the
 * reply into approval record groups. The constructor reads the call execution id from the
 * parameter map. The request body carries that id, the source type of its parent data-source
 * record, and the caller's tenant, account, user and org taken from the current request context.
 * getData reads the response's data attribute and keeps each group that has children, and each
 * child item whose node type is not UserTask.
 */
package kd.bos.workflow.crosstenant.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.crosstenant.CrossTenantAuthorization;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.TrdDataSourceProcessUtil;

/**
 *
 * 跨租户获取子流程的审批记录（http）
 */
public class CrossTenantHttpGetTrdApprovalRecords<T> extends AbstractCrossTenantHttp<T> {

    /**
     * Key used to read the call execution id from the parameter map; the same id is also sent in
     * the request's cusParams.
     */
    public static final String CALL_EXECUTION_ID = "callExecutionId";

    private Long callExecutionId;

    public CrossTenantHttpGetTrdApprovalRecords(CrossTenantInfo crossTenantInfo, Map<String, Object> paramMap) {
        super(crossTenantInfo, paramMap);
        // A missing key leaves the id null; any other value is turned to text and parsed as a
        // long, so a non-numeric value throws NumberFormatException here.
        this.callExecutionId =paramMap.get(CALL_EXECUTION_ID)==null?null:Long.parseLong(paramMap.get(CALL_EXECUTION_ID).toString());

    }

    @Override
    public void buildHttpRequestMethod() {
        setHttpRequestMethod("/kapi/v2/wf/getTrdApprovalRecords");
    }


    @Override
    public void buildHttpRequestBody() {
        // Sent as an empty map; all data for this call travels in cusParams.
        Map<String, Object> params = new HashMap<>();
        // Looks up the data-source record of the call execution with the "parent" argument, and
        // its source type goes into the request.
        HistoricTrdDataSourceRecordEntity trdSource = TrdDataSourceProcessUtil
                .getTrdDataSourceProcessInfoByCallExecutionId(callExecutionId,"parent");
        Map<String, Object> cusParams = new HashMap<>();
        cusParams.put("sourceType", trdSource.getSourceType());
        cusParams.put("operationTag", "showChildProcessInfo");
        cusParams.put("callExecutionId", callExecutionId);
        // Identity of the calling side, built fresh from the current request context rather than
        // taken from any stored authorization.
        cusParams.put("originalTenant", getOriginalAuthorizationNoSearchCache());
        Map<String, Object> body = new HashMap<>();
        body.put("params", params);
        body.put("cusParams", cusParams);
        String bodyStr = JSONObject.toJSONString(body);
        setHttpRequestBody(bodyStr);
    }

    /**
     * Copies the tenant, account, current user and org ids from RequestContext.get() into a new
     * authorization object on each call, so the result reflects the request being served now.
     */
    private CrossTenantAuthorization getOriginalAuthorizationNoSearchCache() {
        CrossTenantAuthorization originalAuthorization = new CrossTenantAuthorization();
        originalAuthorization.setTenantId(RequestContext.get().getTenantId());
        originalAuthorization.setAccountId(RequestContext.get().getAccountId());
        originalAuthorization.setUserId(RequestContext.get().getCurrUserId());
        originalAuthorization.setOrgId(RequestContext.get().getOrgId());
        return originalAuthorization;
    }

    /**
     * 解析返回的子流程审批记录（http）
     */
    public List<IApprovalRecordGroup> getData() {
        // Each early exit below returns this list as it stands, so callers get an empty list, not
        // null, when records are absent or unreadable.
        List<IApprovalRecordGroup> approvalRecordGroupList = new ArrayList();
        Object httpResponse = this.getHttpResponse().get("data");
        if (httpResponse == null) {
            // Only a missing data attribute is an error; every later problem is logged or ignored
            // and just yields fewer groups.
            throw new RuntimeException("The attribute data of httpResponse is empty");
        } else {
            Map<String, Object> httpResponseData = SerializationUtils.fromJsonString(httpResponse.toString(), Map.class);
            if (null == httpResponseData  || null ==httpResponseData.get("approvalRecordItems")) {
                return approvalRecordGroupList;
            }

            JSONArray jsonArray = null;
            try{
               Object approvalRecordItems = httpResponseData.get("approvalRecordItems");
                // Round-trips the value through JSON text so that it ends up as a fastjson
                // JSONArray; a value that cannot be parsed as an array is logged and yields an
                // empty result.
                jsonArray = JSONArray.parseArray(JSONObject.toJSONString(approvalRecordItems));
            }catch (Exception ex) {
                logger.error("Data processing failed.", ex);
                return approvalRecordGroupList;
            }

            if (null == jsonArray || jsonArray.isEmpty()) {
                return approvalRecordGroupList;
            }
            // Inside these lambdas each bare return skips only the current element, acting like
            // continue.
            jsonArray.forEach(data -> {
                JSONObject dataJson = null;
                try {
                    // An element that is not a JSON object throws ClassCastException, which is
                    // logged, and that element is skipped.
                    dataJson = (JSONObject) data;
                }catch (Exception ex1){
                    logger.error("Data processing failed.", ex1);
                    return ;
                }

                if (null ==dataJson  || dataJson.isEmpty()){
                    return ;
                }

                ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
                approvalRecordGroup.setGroup(dataJson.getString("group"));
                approvalRecordGroup.setGroupDecisionType(dataJson.getString("groupDecisionType"));
                approvalRecordGroup.setThroughRule(dataJson.getString("throughRule"));
                approvalRecordGroup.setActivityName(dataJson.getString("activityName"));
                approvalRecordGroup.setAddSignMsg(dataJson.getString("addSignMsg"));
                approvalRecordGroup.setShowAutoCoordinate(dataJson.getBoolean("showAutoCoordinate"));
                approvalRecordGroup.setGroupType(dataJson.getString("groupType"));
                // Every group built here is marked as a call activity, unlike its items below.
                approvalRecordGroup.setCallActivity(true);
                approvalRecordGroup.setShowCoordnate(dataJson.getBoolean("showCoordnate"));

                JSONArray childJsonArr = null;
                try {
                    // A children value that cannot be read as an array drops the whole group.
                    childJsonArr = dataJson.getJSONArray("children");
                }catch (Exception ex1){
                    logger.error("Data processing failed.", ex1);
                    return ;
                }

                // A group without children is not added at all. A group whose children are all
                // filtered out below is still added, with an empty list: children of node types
                // UserTask and UserTask give an empty group, while UserTask plus one other type
                // give a group of one item.
                if (null==childJsonArr  || childJsonArr.isEmpty()){
                    return ;
                }

                List<IApprovalRecordItem> childrenList = new ArrayList<>();
                childJsonArr.forEach(child -> {
                    JSONObject childJson = null;
                    try {
                        childJson = (JSONObject) child;
                    }catch (Exception ex2){
                        logger.error("Data processing failed.", ex2);
                        return ;
                    }

                    if (null ==childJson  || childJson.isEmpty()){
                        return ;
                    }
                    ApprovalRecordItem item =new ApprovalRecordItem();
                    try {
                        // Each child is re-serialized and bound to ApprovalRecordItem; a binding
                        // failure is logged and that child is skipped.
                        item = SerializationUtils.fromJsonString(JSONObject.toJSONString(child), ApprovalRecordItem.class);
                        // UserTask records are left out of the returned children.
                        if("UserTask".equals(item.getNodeType())){
                            return ;
                        }
                        // Cleared and flagged as not a call activity, so only the enclosing group
                        // carries that mark.
                        item.setSubCrossTenantInfo(null);
                        item.setCallActivity(false);
                    }catch (Exception ex2){
                        logger.error("Data processing failed.", ex2);
                        return ;
                    }

                    childrenList.add(item);
                });
                // Groups keep the order of the response array, and items keep the order of their
                // children array.
                approvalRecordGroup.setChildren(childrenList);
                approvalRecordGroupList.add(approvalRecordGroup);
            });

            return approvalRecordGroupList;
        }
    }
}

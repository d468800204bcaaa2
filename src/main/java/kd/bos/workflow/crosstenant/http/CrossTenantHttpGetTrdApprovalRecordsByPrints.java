/*
 * Sends print parameters, a business key and a type to a cross-tenant endpoint, and returns the
 * response's data attribute parsed as a list of string maps. The constructor copies the three
 * values from the parameter map, and the request body carries them under the same keys.
 */
package kd.bos.workflow.crosstenant.http;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.crosstenant.CrossTenantInfo;

/**
 * 跨租户查询审批记录(http)
 */
public class CrossTenantHttpGetTrdApprovalRecordsByPrints extends AbstractCrossTenantHttp {

    public static final String PARAMS = "params";
    private HashMap printParam =  new HashMap();

    public static final String BUSINESSKEY = "businessKey";
    private String businessKey ;

    public static final String TYPE = "type";
    private String type;

    public CrossTenantHttpGetTrdApprovalRecordsByPrints(CrossTenantInfo crossTenantInfo, Map<String, Object> paramMap) {
        super(crossTenantInfo,paramMap);
        // The empty map from the field initializer is always replaced here. A missing key leaves
        // null, and a map that is not a HashMap throws ClassCastException.
        this.printParam = (HashMap)paramMap.get(PARAMS);
        // A missing business key or type becomes an empty string.
        this.businessKey =paramMap.get(BUSINESSKEY)==null?"":paramMap.get(BUSINESSKEY).toString();
        this.type = paramMap.get(TYPE)==null?"":paramMap.get(TYPE).toString();
    }

    @Override
    public void buildHttpRequestMethod() {
        setHttpRequestMethod("/kapi/v2/wf/getTrdApprovalRecordsByPrints");
    }

    @Override
    public void buildHttpRequestBody(){
        Map<String, Object> body = new HashMap<>();
        body.put(PARAMS, this.printParam);
        body.put(BUSINESSKEY, this.businessKey);
        body.put(TYPE, this.type);

        String bodyStr = JSONObject.toJSONString(body);
        setHttpRequestBody(bodyStr);
    }

    public List<Map<String,String>> getData(){
        Object httpResponse = this.getHttpResponse().get("data");
        if(httpResponse==null){
            throw  new RuntimeException("The attribute data of httpResponse is empty");
        }
        // Parses the data text as a list; the element maps are not checked to hold strings, so
        // this cast is unchecked.
        return (List<Map<String,String>>)SerializationUtils.fromJsonString(httpResponse.toString(), List.class);
    }
}

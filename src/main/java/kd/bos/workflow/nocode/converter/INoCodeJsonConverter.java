package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * Converts between the no-code designer's JSON and the workflow designer's JSON.
 */
public interface INoCodeJsonConverter {

    JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson);

    JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson);
}

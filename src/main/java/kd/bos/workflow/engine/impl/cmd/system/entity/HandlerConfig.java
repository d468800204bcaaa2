/*
 * Reads a job's jobHandlerConfiguration JSON into a small view that keeps only variables.initiator
 * and _requestContext_.userId. Unknown properties are ignored both by the class annotations and by
 * the mapper setting in build. acquireInitiator then picks the process initiator from these two
 * values.
 */
package kd.bos.workflow.engine.impl.cmd.system.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 作业处理配置（作业的 jobHandlerConfiguration）：流程变量与发起时的请求上下文。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HandlerConfig {

    @JsonProperty("variables")
    private Variables variables;

    @JsonProperty("_requestContext_")
    private RequestContextInfo requestcontext;

    public Variables getVariables() {
        return variables;
    }

    public RequestContextInfo getRequestcontext() {
        return requestcontext;
    }

    /**
     * The configuration of the job.
     */
    public static HandlerConfig build(ExecuteJob job) {
        String configuration = job.getJobHandlerConfiguration();
        // Empty configuration gives an instance with both parts null, and acquireInitiator on it
        // returns null.
        if (WfUtils.isEmpty(configuration)) {
            return new HandlerConfig();
        }
        // A new mapper on every call; nothing is shared between calls.
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            return mapper.readValue(configuration, HandlerConfig.class);
        } catch (JsonProcessingException e) {
            // Parse errors are rethrown as WFEngineException, keeping the message and the cause.
            throw new WFEngineException(e.getMessage(), e);
        }
    }

    /**
     * 流程发起人：变量中的 initiator，没有时为请求上下文中的用户；都没有时为null。
     */
    public Long acquireInitiator() {
        // An empty initiator falls through to the request context. For example, initiator "" with
        // userId "1001" gives "1001".
        String initiator = variables != null && WfUtils.isNotEmpty(variables.getInitiator()) ? variables.getInitiator()
            : (requestcontext != null ? requestcontext.getUserid() : null);
        // The chosen text must be numeric; Long.valueOf throws NumberFormatException otherwise.
        return WfUtils.isEmpty(initiator) ? null : Long.valueOf(initiator);
    }

    /**
     * 流程变量中用到的部分。
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Variables {
        @JsonProperty("initiator")
        private String initiator;

        public String getInitiator() {
            return initiator;
        }
    }

    /**
     * 请求上下文中用到的部分。
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RequestContextInfo {
        @JsonProperty("userId")
        private String userid;

        public String getUserid() {
            return userid;
        }
    }
}

/*
 * Holds the string keys used in cross-tenant calls. The CALL_ keys name call context such as
 * tenant ids, the main process instance and the sub-node execution. The BODY_ keys carry a
 * trigger's business key, operation, entity number and variables, which matches the parameters of
 * CrossTenantProcessHandler.tryTriggerProcess.
 */
package kd.bos.workflow.engine.crosstenant;

/**
 * 跨租户常量对象
 *
 */
public final class CrossTenantConstants {

    public final static String CALL_MAINPROCESSINSTANCEID = "mainProcessInstanceId";

    public final static String CALL_SUBNODEEXECUTIONID = "subNodeExecutionId";

    /**
     * Unlike the other camel-case keys, this value is wrapped in underscores, so lookups must use
     * it exactly as written.
     */
    public final static String CALL_INITIATOR = "_initiator_";

    public final static String CALL_TARGETTENANTID = "targetTenantId";

    public final static String CALL_CURRENTTENANTID = "currentTenantId";

    public final static String CALL_CROSSTENANTINFO = "crossTenantInfo";

    public final static String CALL_CURRENTTENANTACCOUNTID = "currentTenantAccountId";

    public final static String CALL_SUPERACTIVITYID = "superActivityId";

    public final static String CALL_ISCROSSTENANT = "isCrossTenant";

    public final static String CALL_ISCALLACTITY = "isCallActity";

    public final static String CALL_OUTPARAMETERS = "outParameters";

    public final static String CALL_ROOTTENANTINFO = "rootTenantInfo";

    /**
     * The value is all lower case, so a lookup spelled businessKey will not match it.
     */
    public final static String BODY_BUSINESSKEY = "businesskey";

    public final static String BODY_OPERATION = "operation";

    public final static String BODY_ENTITYNUMBER = "entityNumber";

    public final static String BODY_VARIABLES = "variables";
}

/*
 * Models a call-activity node in a BPMN process. It holds how another process or flow is called
 * (type, way, called element, and process id, name and number), the bound entity, parameter
 * mappings, in and out message settings, decision options, a skip condition and multi-instance
 * settings. Most members are plain accessors. The behaviour sits in setValues, which clone uses to
 * build a deep copy, and in two clean-up methods: cleanPluginAndScriptInfo strips plugin-backed
 * settings, and replaceBillName points messages at entityName and clears the called-process
 * binding. The dynamic-reject flag is not a field but a TRUE or FALSE string in the inherited
 * attribute map.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.ProcBaseDataBillSummary;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class CallActivity extends Activity implements IMessageSupport, IEntitySupport, ISupportSkipCondition,
    IPluginSupport {

    private static final long serialVersionUID = 1L;

    public static final String CALLEDWAY_PROCESSADDRESS = "processAddress";

    public static final String CALLEDWAY_BINDBYPRODEFID = "bindByProdefId";

    // 通过开发中心绑定审核流的流程引擎标准实现
    public static final String CALLEDTYPE_AUDITFLOW = "auditFlow";
    // 通过开发中心部署的业务流程(业务编排流程实现)
    public static final String CALLEDTYPE_BIZFLOW = "bizFlow";

    protected String entityName;
    protected String entityId;
    protected String entityNumber;
    protected String calledType;
    /**
     * Defaults to true, so a new node blocks the main process unless setBlockMainProcess(false) is
     * called.
     */
    protected boolean blockMainProcess = true;

    protected String calledWay;
    protected String callProcessName;
    protected String callProcessNumber;
    /**
     * A wrapper type, so null means no called process id is set; replaceBillName resets it to
     * null.
     */
    protected Long callProcessId;
    /**
     * 是否开启多实例(开启并发节点功能,若开启了该属性,那么当节点执行到这里的时候,会根据维度字段的值拉取根据维度字段的值查询所有 符合该维度字段值的数据进行并发的生成 callActivity)
     */
    protected boolean enableMultiInstance;
    // 多实例启动维度
    protected MultiInstanceStartDimension multiInstanceStartDimension;

    protected String addressKey;

    protected String addressKeyName;

    /**
     * setValues deep-clones it, and cleanPluginAndScriptInfo drops it entirely when it names a
     * plugin.
     */
    @ConditionRule
    protected ConditionalRuleEntity skipCondition;

    /**
     * Decision options and both parameter lists start as empty lists, so their getters return
     * non-null unless a setter is given null. setValues replaces them only when the source list
     * has entries.
     */
    protected List<DecisionOption> decisionOptions = new ArrayList<DecisionOption>();

    protected List<IOParameter> inParameters = new ArrayList<IOParameter>();

    protected List<IOParameter> outParameters = new ArrayList<IOParameter>();

    /**
     * Both message lists start as null, and setValues leaves them as they are when the source list
     * is null or empty.
     */
    protected List<MessageSendModel> inMsg;

    protected List<MessageSendModel> outMsg;

    @ProcBaseDataBillSummary
    private String floatLayerBillSummary;

    @ProcBaseDataBillSummary
    private String bizFlowbillSummary;
    /**
     * 流程记录格式化配置
     */
    protected String flowRecordFormatter;

    /**
     * 审核服务节点属性
     */
    protected boolean inheritBusinessKey;

    protected String auditFlowId;

    protected String calledElement;

    protected boolean inheritVariables;

    /**
     * setValues assigns this by reference, so a clone and its source share the same map instance.
     */
    private Map<String, String> addSignMsg;

    public String getFlowRecordFormatter() {
        return this.flowRecordFormatter;
    }

    public void setFlowRecordFormatter(String flowRecordFormatter) {
        this.flowRecordFormatter = flowRecordFormatter;
    }

    public Map<String, String> getAddSignMsg() {
        return this.addSignMsg;
    }

    public void setAddSignMsg(Map<String, String> addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    public String getCalledElement() {
        return calledElement;
    }

    public void setCalledElement(String calledElement) {
        this.calledElement = calledElement;
    }

    public boolean isInheritVariables() {
        return inheritVariables;
    }

    public void setInheritVariables(boolean inheritVariables) {
        this.inheritVariables = inheritVariables;
    }

    public List<IOParameter> getInParameters() {
        return inParameters;
    }

    public void setInParameters(List<IOParameter> inParameters) {
        this.inParameters = inParameters;
    }

    public List<IOParameter> getOutParameters() {
        return outParameters;
    }

    public void setOutParameters(List<IOParameter> outParameters) {
        this.outParameters = outParameters;
    }

    public boolean isInheritBusinessKey() {
        return inheritBusinessKey;
    }

    public void setInheritBusinessKey(boolean inheritBusinessKey) {
        this.inheritBusinessKey = inheritBusinessKey;
    }

    public String getAuditFlowId() {
        return auditFlowId;
    }

    public void setAuditFlowId(String auditFlowId) {
        this.auditFlowId = auditFlowId;
    }

    public String getCalledType() {
        return calledType;
    }

    public void setCalledType(String calledType) {
        this.calledType = calledType;
    }

    public boolean isBlockMainProcess() {
        return blockMainProcess;
    }

    public void setBlockMainProcess(boolean blockMainProcess) {
        this.blockMainProcess = blockMainProcess;
    }

    public String getCalledWay() {
        return calledWay;
    }

    public void setCalledWay(String calledWay) {
        this.calledWay = calledWay;
    }

    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public ConditionalRuleEntity getSkipCondition() {
        return skipCondition;
    }

    public void setSkipCondition(ConditionalRuleEntity skipCondition) {
        this.skipCondition = skipCondition;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getCallProcessName() {
        return callProcessName;
    }

    public void setCallProcessName(String callProcessName) {
        this.callProcessName = callProcessName;
    }

    public String getCallProcessNumber() {
        return callProcessNumber;
    }

    public void setCallProcessNumber(String callProcessNumber) {
        this.callProcessNumber = callProcessNumber;
    }

    public Long getCallProcessId() {
        return callProcessId;
    }

    public void setCallProcessId(Long callProcessId) {
        this.callProcessId = callProcessId;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    @Override
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAddressKey() {
        return addressKey;
    }

    public void setAddressKey(String addressKey) {
        this.addressKey = addressKey;
    }

    public String getAddressKeyName() {
        return addressKeyName;
    }

    public void setAddressKeyName(String addressKeyName) {
        this.addressKeyName = addressKeyName;
    }

    public String getFloatLayerBillSummary() {
        return floatLayerBillSummary;
    }

    public void setFloatLayerBillSummary(String floatLayerBillSummary) {
        this.floatLayerBillSummary = floatLayerBillSummary;
    }

    public String getBizFlowbillSummary() {
        return bizFlowbillSummary;
    }

    public void setBizFlowbillSummary(String bizFlowbillSummary) {
        this.bizFlowbillSummary = bizFlowbillSummary;
    }

    public boolean isEnableMultiInstance() {
        return enableMultiInstance;
    }

    public void setEnableMultiInstance(boolean enableMultiInstance) {
        this.enableMultiInstance = enableMultiInstance;
    }

    public MultiInstanceStartDimension getMultiInstanceStartDimension() {
        return multiInstanceStartDimension;
    }

    public void setMultiInstanceStartDimension(MultiInstanceStartDimension multiInstanceStartDimension) {
        this.multiInstanceStartDimension = multiInstanceStartDimension;
    }

    @Override
    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> operation) {
        this.decisionOptions = operation;
    }

    /**
     * Reads the string attribute dynamicReject, and any letter case of TRUE counts. So "true" or
     * "True" gives true, while a missing attribute or "FALSE" gives false.
     */
    public boolean isDynamicReject() {
        String val = getAttributeValue("dynamicReject");
        return val != null && "TRUE".equalsIgnoreCase(val);
    }

    /**
     * Stores the flag as the text TRUE or FALSE through addAttribute, which is what
     * isDynamicReject reads back.
     */
    public void setDynamicReject(boolean dynamicReject) {
        if (dynamicReject) {
            addAttribute("dynamicReject", "TRUE");
        } else {
            addAttribute("dynamicReject", "FALSE");
        }
    }

    /**
     * Builds an empty node and fills it through setValues, so exactly the fields copied there are
     * carried into the clone.
     */
    @Override
    public CallActivity clone() {
        CallActivity clone = new CallActivity();
        clone.setValues(this);
        return clone;
    }

    /**
     * Copies another call activity into this one in three steps. Inherited state comes first via
     * super.setValues, then the scalar fields by assignment. Last come the skip condition, the
     * start dimension, the parameter lists, the messages and the decision options, each cloned
     * element by element so that edits to the copy do not reach the source.
     */
    public void setValues(CallActivity otherElement) {
        super.setValues(otherElement);

        setCalledElement(otherElement.getCalledElement());
        setInheritVariables(otherElement.isInheritVariables());
        setAuditFlowId(otherElement.getAuditFlowId());
        setFlowRecordFormatter(otherElement.getFlowRecordFormatter());
        setInheritBusinessKey(otherElement.isInheritBusinessKey());
        setBlockMainProcess(otherElement.isBlockMainProcess());
        setCalledType(otherElement.getCalledType());
        setCalledWay(otherElement.getCalledWay());
        setEntityNumber(otherElement.getEntityNumber());
        setEntityName(otherElement.getEntityName());
        setCallProcessId(otherElement.getCallProcessId());
        setCallProcessName(otherElement.getCallProcessName());
        setCallProcessNumber(otherElement.getCallProcessNumber());
        setEntityId(otherElement.getEntityId());
        setAddressKey(otherElement.getAddressKey());
        setAddressKeyName(otherElement.getAddressKeyName());
        setBizFlowbillSummary(otherElement.getBizFlowbillSummary());
        setFloatLayerBillSummary(otherElement.getFloatLayerBillSummary());
        setEnableMultiInstance(otherElement.isEnableMultiInstance());
        // The add-sign message map is assigned as is, not copied.
        setAddSignMsg(otherElement.getAddSignMsg());

        // A null or empty source list keeps this node's current list, which for a fresh clone is
        // the initial empty list.
        List<IOParameter> ti = otherElement.getInParameters();
        if (ti != null && !ti.isEmpty()) {
            inParameters = new ArrayList<IOParameter>(ti.size());
            for (IOParameter st : ti) {
                inParameters.add(st.clone());
            }
        }

        // Cloned through BaseConditionalRuleEntity, so a source condition of any other type throws
        // ClassCastException. A null source condition leaves this node's condition untouched.
        if (otherElement.getSkipCondition() != null) {
            setSkipCondition((ConditionalRuleEntity)((BaseConditionalRuleEntity)otherElement.getSkipCondition()).clone());
        }
        // 多实例启动维度
        if (otherElement.getMultiInstanceStartDimension() != null) {
            setMultiInstanceStartDimension(otherElement.getMultiInstanceStartDimension().clone());
        }

        List<IOParameter> to = otherElement.getOutParameters();
        if (to != null && !to.isEmpty()) {
            outParameters = new ArrayList<IOParameter>(to.size());
            for (IOParameter st : to) {
                outParameters.add(st.clone());
            }
        }

        // Cloned into a new list and set through setInMsg. An empty source list leaves inMsg as it
        // was, which for a fresh clone is null rather than an empty list.
        List<MessageSendModel> s = otherElement.getInMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setInMsg(t);
        }
        List<DecisionOption> ops = otherElement.getDecisionOptions();
        if (ops != null && !ops.isEmpty()) {
            decisionOptions = new ArrayList<DecisionOption>(ops.size());
            for (DecisionOption op : ops) {
                decisionOptions.add(op.clone());
            }
        }
        // Reuses s for the outgoing messages, which are copied under the same rules as inMsg.
        s = otherElement.getOutMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setOutMsg(t);
        }
    }

    /**
     * Removes plugin-dependent configuration. A skip condition that names a plugin is discarded as
     * a whole rather than edited. The message lists and execution listeners are replaced by what
     * BpmnModelUtil returns after removing plugins, and the record formatter becomes an empty
     * string.
     */
    @Override
    public void cleanPluginAndScriptInfo() {

        ConditionalRuleEntity skipCondition = getSkipCondition();
        if (skipCondition != null) {
            if (StringUtils.isNotEmpty(skipCondition.getPlugin())) {
                setSkipCondition(null);
            }
        }

        setInMsg(BpmnModelUtil.removePluginForMessageSendModel(getInMsg()));
        setOutMsg(BpmnModelUtil.removePluginForMessageSendModel(getOutMsg()));
        setExecutionListeners(BpmnModelUtil.removePluginForActivitiListener(getExecutionListeners()));
        // The formatter is left as an empty string, not null.
        setFlowRecordFormatter("");
    }

    /**
     * Points the in and out message settings at the bill named by entityName, then clears the
     * called-process binding.
     */
    @Override
    public void replaceBillName() {
        // 变更发送消息和接收消息中的业务单据标识
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(getInMsg(), getEntityName());
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(getOutMsg(), getEntityName());
        // Name and number become empty strings, while the Long id becomes null.
        this.callProcessName = "";
        this.callProcessId = null;
        this.callProcessNumber = "";
    }
}

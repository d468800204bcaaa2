/*
 * Models an automatic (system-executed) task with external interface entries, a bound entity,
 * inbound and outbound message models and a service executor stored as JSON text. setValues copies
 * another task, cloning each message model. cleanPluginAndScriptInfo keeps only operation-type
 * interface entries and passes both message lists through BpmnModelUtil. copy rewrites model-key
 * references in the service executor JSON before the base copy, and replaceBillName refreshes
 * entity names in the executor and the messages.
 */
package kd.bos.workflow.bpmn.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impexp.ReferenceBaseData;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 自动节点
 */
public class AutoTask extends Task implements IMessageSupport, IPluginSupport {

    private static final long serialVersionUID = -1086927108807606218L;

    /**
     * Each entry is a JSON string; cleanPluginAndScriptInfo reads its "type" key.
     */
    protected List<String> extItf;

    protected String entityId;//对应实体

    protected String entityName;

    private List<MessageSendModel> outMsg;//发出消息

    private List<MessageSendModel> inMsg;//接收消息

    @ReferenceBaseData
    private String serviceExecutor;

    @Override
    public FlowElement clone() {

        AutoTask clone = new AutoTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(AutoTask otherTask) {

        super.setValues(otherTask);
        // The interface list is shared by reference, while the message lists below are cloned
        // element by element.
        setExtItf(otherTask.getExtItf());
        setEntityId(otherTask.getEntityId());
        setEntityName(otherTask.getEntityName());
        setServiceExecutor(otherTask.getServiceExecutor());

        // A null or empty source list leaves this task's own list untouched rather than clearing
        // it.
        List<MessageSendModel> s = otherTask.getInMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            this.setInMsg(t);
        }
        s = otherTask.getOutMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            this.setOutMsg(t);
        }
    }

    public String getEntityId() {

        return entityId;
    }

    public void setEntityId(String entityId) {

        this.entityId = entityId;
    }

    public List<String> getExtItf() {

        return extItf;
    }

    public void setExtItf(List<String> extItf) {

        this.extItf = extItf;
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
    public List<MessageSendModel> getInMsg() {

        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {

        this.inMsg = inMsg;
    }

    public String getEntityName() {

        return entityName;
    }

    public void setEntityName(String entityName) {

        this.entityName = entityName;
    }

    public String getServiceExecutor() {

        return serviceExecutor;
    }

    public void setServiceExecutor(String serviceExecutor) {

        this.serviceExecutor = serviceExecutor;
    }

    @Override
    public void cleanPluginAndScriptInfo() {
        //清空外部接口插件
        List<String> extItfs = this.getExtItf();
        if (extItfs != null && !extItfs.isEmpty()) {
            List<String> newExtItfs = new ArrayList<String>(extItfs.size());
            for (String extItf : extItfs) {
                if (ExternalInterfaceUtil.isValidValue(extItf)) {
                    JSONObject extItfJsonObj = JSONObject.parseObject(extItf);
                    if (extItfJsonObj != null && "operation".equals(extItfJsonObj.getString("type"))) {
                        newExtItfs.add(extItf);
                    }
                }
            }
            this.setExtItf(newExtItfs);
        }

        this.setInMsg(BpmnModelUtil.removePluginForMessageSendModel(this.getInMsg()));

        this.setOutMsg(BpmnModelUtil.removePluginForMessageSendModel(this.getOutMsg()));

    }

    /**
     * Updates the service executor JSON and both message lists with this task's entity name.
     */
    public void replaceBillName() {
        // 服务执行人
        String newServiceExecutor = BpmnModelUtil.replaceBillNameForFilterDimensions(this.getServiceExecutor(),
            this.getEntityName());
        this.setServiceExecutor(newServiceExecutor);

        //自动节点入参消息
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(this.getInMsg(), this.getEntityName());
        //自动节点出参消息
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(this.getOutMsg(), this.getEntityName());

    }

    @Override
    public BaseElement copy(DuplicateModel dupModel) {
        copyForServiceExecutor(dupModel); //服务执行人
        return super.copy(dupModel);
    }

    private void copyForServiceExecutor(DuplicateModel dupModel) {
        // Nothing to rewrite when there is no executor text or no duplicate model.
        if (StringUtils.isEmpty(this.serviceExecutor) || dupModel == null) {
            return;
        }
        try {
            String modelKeyOld = dupModel.getModelKeyOld();
            String modelKey = dupModel.getModelKey();
            JSONObject serviceExecutorJson = JSONObject.parseObject(this.serviceExecutor);
            int selectType = serviceExecutorJson.getIntValue("selectType");
            String parseInfo = serviceExecutorJson.getString("parseInfo");
            String entityNumber = serviceExecutorJson.getString("entityNumber");
            // Only a user-entity executor with selectType 3 and a parseInfo beginning with "proc"
            // is rewritten. For old key A and new key B, parseInfo "procA.x" becomes "procB.x";
            // String.replace changes every occurrence.
            if ("bos_user".equals(entityNumber) && 3 == selectType && StringUtils.isNotEmpty(parseInfo)
                    && parseInfo.startsWith("proc")) {
                parseInfo = parseInfo.replace(modelKeyOld, modelKey);
                serviceExecutorJson.put("parseInfo", parseInfo);
            }
            // The JSON is re-serialized even when nothing was replaced, so the stored text can
            // change form without any change in content.
            this.setServiceExecutor(serviceExecutorJson.toJSONString());
        } catch (Exception e) {
            // Any failure while parsing or rewriting is logged as a warning, and the executor
            // keeps its previous value.
            log.warn("自动节点服务执行人json解析异常", e);
        }
    }

}

/*
 * Holds a wait task node. On top of EventSupportTask it adds an entity number, a timing model, an
 * event ID, and inbound and outbound message lists. clone delegates to setValues, which first
 * copies the inherited state and then deep-copies the timing model, the messages and the event
 * parameters. copy rewrites model-key references in the timing condition and the message settings
 * before handing off to the superclass copy. cleanPluginAndScriptInfo strips plugin data from the
 * timing condition, messages and listeners. replaceBillName rewrites the participant bill names in
 * both message lists.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WaitTask extends EventSupportTask implements IMessageSupport, IEntitySupport, IPluginSupport {

    private static final long serialVersionUID = -8954595768832310960L;
    private String entityNumber;
    private TimingModel timingModel; // 计时条件
    private Long eventId;
    private List<MessageSendModel> inMsg;// 入站消息
    private List<MessageSendModel> outMsg;// 出站消息
    

    public TimingModel getTimingModel() {
        return timingModel;
    }

    public void setTimingModel(TimingModel timingModel) {
        this.timingModel = timingModel;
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

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
    
    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public WaitTask clone() {
        WaitTask task = new WaitTask();
        // Copying goes through setValues, so the same field-by-field logic serves both clone and
        // any caller that fills an existing task.
        task.setValues(this);
        return task;
    }

    public void setValues(WaitTask otherElement) {
        super.setValues(otherElement);
        
        // The entity ID and entity name use inherited accessors but are copied here along with
        // this class's own fields.
        this.setEntityId(otherElement.getEntityId());
        this.setEventId(otherElement.getEventId());
        this.setEntityName(otherElement.getEntityName());
        this.setEntityNumber(otherElement.getEntityNumber());

        // The timing model is cloned rather than shared. A null source leaves the target's timing
        // model unchanged, which is null on a fresh instance.
        if (otherElement.timingModel != null) {
            this.setTimingModel(otherElement.timingModel.clone());
        }
        
        // Message lists are copied through BpmnModelUtil.getClonedMessageModel only when they are
        // non-empty. Otherwise the target keeps its own list, which is null on a new task.
        if (otherElement.inMsg != null && !otherElement.inMsg.isEmpty()) {
            this.setInMsg(BpmnModelUtil.getClonedMessageModel(otherElement.inMsg));
        }

        if (otherElement.outMsg != null && !otherElement.outMsg.isEmpty()) {
            this.setOutMsg(BpmnModelUtil.getClonedMessageModel(otherElement.outMsg));
        }
        
        // Event parameters are copied last, through the inherited cloneEventParams.
        cloneEventParams(otherElement);
    }
 
    
    /**
     * 克隆时，批量处理流程模型，参数modelKeyOld和modelKey是重生成ID内部处理使用
     * @param model 元数据包模型 DuplicateModel
     * @return 
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
    	
    	//计时条件 条件脚本
        copyForTimingModel(model);
        
        //消息通知配置
        copyForMessage(model);
        
        // The timing and message rewrites modify this instance before the superclass copy runs,
        // and its return value is the result.
        return super.copy(model);
    }
    
    private void copyForTimingModel(DuplicateModel model) {
    	TimingModel timingModel = this.getTimingModel();
        if(null != timingModel) {
        	ConditionalRuleEntity condition = timingModel.getCondition();
            if(null != condition) {
            	// Only the timing model's condition is rewritten, and it is skipped when either
            	// the timing model or its condition is null.
            	super.copyForConditionalRuleEntity(condition, model.getModelKeyOld(), model.getModelKey());        	
            }		
        }
	}
    
    private void copyForMessage(DuplicateModel model) {
		
    	// The inbound and outbound lists are both passed to the superclass copyForMessage with the
    	// same old and new keys, including when a list is null.
    	String oldValue=model.getModelKeyOld();
		String newValue=model.getModelKey();		 
		 
		//入站消息
		super.copyForMessage(getInMsg(), oldValue, newValue);
		//出站消息
		super.copyForMessage(getOutMsg(), oldValue, newValue);
		
	}

    @Override
    public void cleanPluginAndScriptInfo() {
        TimingModel timingModel = this.getTimingModel();
        // If the timing condition names a plugin, the whole condition is removed, not just the
        // plugin. A condition with an empty plugin is kept.
        if(timingModel != null && timingModel.getCondition() != null){
            if (StringUtils.isNotEmpty(timingModel.getCondition().getPlugin())) {
                timingModel.setCondition(null);
            }
        }
        // Each message list and the execution listeners are replaced by the filtered result that
        // BpmnModelUtil returns.
        this.setInMsg(BpmnModelUtil.removePluginForMessageSendModel(this.getInMsg()));
        this.setOutMsg(BpmnModelUtil.removePluginForMessageSendModel(this.getOutMsg())); 
        this.setExecutionListeners(BpmnModelUtil.removePluginForActivitiListener(getExecutionListeners()));
    }

    @Override
    public void replaceBillName() {
        //替换 表单标识、参与者字段标识为单据名称
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(this.getInMsg(), this.getEntityName());
        // Both message lists use this task's entity name as the bill name.
        BpmnModelUtil.replaceParticipantBillNameForMessageSendModel(this.getOutMsg(), this.getEntityName());
    }

}

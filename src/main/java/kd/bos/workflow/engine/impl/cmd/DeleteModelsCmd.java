/*
 * Deletes each listed process model and writes one operation log entry per model with its id and
 * key. The log's app type is "bpm" for models of type BizFlow and "wf" for all others.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 
 * 删除多个流程
 */
public class DeleteModelsCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long[] modelIds;

    public DeleteModelsCmd(Long[] modelIds) {
        this.modelIds = modelIds;
    }
    
    @Override
    public Void execute(CommandContext commandContext) {
        // A null array is rejected, but an empty one passes and does nothing.
        if (modelIds == null) {
            throw new WFIllegalArgumentException("modelIds is null");
        }

        ModelEntityManager modelEntityManager = commandContext.getModelEntityManager();
        ModelEntity  model = null;
        for (Long modelId : modelIds) {
            // The model is loaded before the delete so that its type and key are still available
            // for the log entry.
            model = modelEntityManager.findById(modelId);
        	modelEntityManager.delete(modelId);
        	String appType = "wf";
        	// Only an exact, case-sensitive "BizFlow" type switches the app type to "bpm".
        	if("BizFlow".equals(model.getType())) {
        		appType = "bpm";
        	}
        	WfUtils.addOpLogByAppType(appType, "wf_model", "delete", 
        			ResManager.getLocaleString("删除流程", "DeleteModelsCmd_1", "bos-wf-engine").getLocaleValue_zh_CN(),
        			new MultiLangEnumBridge("流程ID：%1$s，流程编码：%2$s。","DeleteModelsCmd_2","bos-wf-engine"), modelId, model.getKey());
        }
        return null;
    }
}

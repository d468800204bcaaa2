/*
 * Deletes each listed process category and writes one operation log entry per category with its id
 * and number. Each category is fetched before it is deleted so its number can still go into the
 * log.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class DeleteProcessCategoriesByIdsCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private List<Long> categoryIds;

    public DeleteProcessCategoriesByIdsCmd(List<Long> categoryIds) {
        this.categoryIds = categoryIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null and empty lists are both rejected with the same message, unlike DeleteModelsCmd,
        // which accepts an empty array.
        if (categoryIds == null || categoryIds.isEmpty()) {
            throw new WFIllegalArgumentException("categoryIds is null");
        }
        ProcessCategoryEntityManager processCategoryEntityManager = commandContext.getProcessCategoryEntityManager();
        ProcessCategoryEntity processCategory = null;
        // Ids are handled in list order, and an exception for one id stops the loop before later
        // ids are reached.
        for (Long categoryId : categoryIds) {
        	// Fetched before the delete so getNumber still works for the log entry.
        	processCategory = processCategoryEntityManager.findById(categoryId);
        	processCategoryEntityManager.delete(categoryId);
        	WfUtils.addOpLog("wf_processcagetory", "delete", 
            		new MultiLangEnumBridge("删除流程分类","DeleteProcessCategoriesByIdsCmd_1","bos-wf-engine"), 
            		new MultiLangEnumBridge("流程分类ID：%1$s，流程分类编码：%2$s。","DeleteProcessCategoriesByIdsCmd_2","bos-wf-engine"), 
            		categoryId,processCategory.getNumber());
        }

        return null;
    }
}

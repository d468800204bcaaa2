/*
 * Saves several process models as templates of one app in a single call. Old and new entity
 * numbers are first turned into metadata ids. That id map and the role map go into one
 * EntityProcessor, which every model shares. For each model, a wf_proctemplate object is built
 * from the model's fields and passed to SaveAsTemplateAndReplaceEntityInfoCmd, and its result is
 * stored under the model id.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/**
 * 批量把流程另存为应用下的模板：实体按新旧实体编码对照、角色按新旧角色对照替换。返回流程模型主键→模板主键。
 */
public class SaveProcessesAsTemplatesCmd implements Command<Map<Long, Long>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private List<Long> procIds;
    private Map<String, String> entityNumberMap;
    private Map<String, String> roleMap;

    public SaveProcessesAsTemplatesCmd(String appId, List<Long> procIds, Map<String, String> entityNumberMap,
        Map<String, String> roleMap) {
        this.appId = appId;
        this.procIds = procIds;
        this.entityNumberMap = entityNumberMap;
        this.roleMap = roleMap;
    }

    @Override
    public Map<Long, Long> execute(CommandContext commandContext) {
        // The map keeps the order of procIds. A repeated id keeps its first position and holds the
        // last result.
        Map<Long, Long> ret = new LinkedHashMap<>();
        // A null list returns the empty map. A null entity map leaves the id map empty.
        if (procIds == null) {
            return ret;
        }
        Map<String, String> entityIdRelation = new HashMap<>();
        if (entityNumberMap != null) {
            // Keys and values are entity ids looked up by number, not the numbers themselves.
            entityNumberMap.forEach((oldNumber, newNumber) -> entityIdRelation.put(
                MetadataDao.getIdByNumber(oldNumber, MetaCategory.Entity), MetadataDao.getIdByNumber(newNumber, MetaCategory.Entity)));
        }
        EntityProcessor processor = new EntityProcessor(entityIdRelation, roleMap);
        for (Long modelId : procIds) {
            ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
            // A model id that is not found is skipped and gets no entry in the result.
            if (model == null) {
                continue;
            }
            DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("wf_proctemplate");
            tpl.set("number", model.getNumber());
            tpl.set("name", model.getName());
            tpl.set("description", model.getDescription());
            tpl.set("identification", model.getBusinessId());
            tpl.set("entity", model.getEntraBill());
            tpl.set("processtype", model.getType());
            tpl.set("bizapp", appId);
            // The org falls back to 0 when the model has no org unit.
            tpl.set("org", model.getOrgUnitId() == null ? 0L : model.getOrgUnitId());
            // copyfrom carries the source model id, the field that SaveAsProcTemplateCmd reads to
            // find the model it copies.
            tpl.set("copyfrom", modelId);
            tpl.set("createdate", new java.util.Date());
            tpl.set("modifydate", new java.util.Date());
            ret.put(modelId, new SaveAsTemplateAndReplaceEntityInfoCmd(tpl, processor).execute(commandContext));
        }
        return ret;
    }
}

/*
 * Saves a process template as a copy, as SaveAsProcTemplateCmd does, but moves its business entity
 * to a new one through EntityProcessor. The constructor runs the superclass setup, stores the
 * processor and then rewrites the template's entity number and business app. When the resource is
 * copied later, getCopiedResourceData passes the copied JSON through the processor's replacement.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 另存为流程模板，并替换模板关联的实体信息
 */
public class SaveAsTemplateAndReplaceEntityInfoCmd extends SaveAsProcTemplateCmd {

    /**
     * Supplies the entity and role id mappings and performs the text replacement in the resource
     * data.
     */
    private EntityProcessor entityProcessor;

    private Log log = LogFactory.getLog(getClass());

    public SaveAsTemplateAndReplaceEntityInfoCmd(DynamicObject procTplDynObj, EntityProcessor entityProcessor) {
        super(procTplDynObj);
        this.entityProcessor = entityProcessor;
        // Must run after entityProcessor is assigned, because updateTemplateEntity reads the
        // mapping.
        updateTemplateEntity();

        log.debug(String.format("SaveAsTemplateAndReplaceEntityInfo. modelId: %s, entityMap: %s, roleMap: %s", modelId,
                entityProcessor.getEntityIdRelationString(), entityProcessor.getRoleIdRelationString()));
    }

    private void updateTemplateEntity() {
        // With no entity number there is nothing to map, and the template keeps its values.
        String entityNumber = template.getDynamicObject().getString("entity");
        if (WfUtils.isEmpty(entityNumber)) {
            log.debug(String.format("entityNumber is empty. modelId: %s", modelId));
            return;
        }
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        // The entity number is turned into a metadata id, which is mapped to a new id. With no
        // mapping, the relation is recorded as null and the template is left unchanged.
        String newEntityId = entityProcessor.getNewEntityId(entityId);
        //实体映射中没有对应的新实体，提前返回
        if (newEntityId == null) {
            log.debug(String.format("not entityId in entityMap, modelId: %s, entityId: %s, entityNumber: %s", modelId, entityId, entityNumber));
            entityProcessor.addNullEntityIdRelation(entityNumber, entityId);
            return;
        }
        String newEntityNumber = entityProcessor.getEntityNumber(newEntityId);
        template.setEntityNumber(newEntityNumber);
        // 更新业务应用
        template.setBizApp(BizAppServiceHelp.getAppIdByFormNum(newEntityNumber));
    }

    @Override
    protected String getCopiedResourceData(CommandContext commandContext){
        String data = super.getCopiedResourceData(commandContext);
        // The superclass copy is rewritten using modelId and the template's id.
        return entityProcessor.getReplacedData(data, modelId, template.getId());
    }
}

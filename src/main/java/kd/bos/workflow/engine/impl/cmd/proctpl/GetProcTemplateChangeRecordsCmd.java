/*
 * Loads the release log by its id and reads the old and new resource ids it points to. It fetches
 * both resources in one query and hands their JSON to CompareVersionDifferenceCmd, new data first
 * and old data second. The list of differences comes back from that command. If either id is
 * empty, it returns an empty list and loads no resources.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;

/**
 * 根据发布日志ID，查询流程模板当前版本和上个版本 的差异值
 */
public class GetProcTemplateChangeRecordsCmd implements Command<List<ModelModifyLogEntity>> {

    /**
     * Set only in the constructor; findById uses it to fetch the release log.
     */
    private Long releaseLogId;

    private Log log = LogFactory.getLog(getClass());

    public GetProcTemplateChangeRecordsCmd(Long releaseLogId) {
        this.releaseLogId = releaseLogId;
    }

    @Override
    public List<ModelModifyLogEntity> execute(CommandContext commandContext) {
        ProcTemplateReleaseLogEntity releaseLog = commandContext.getProcTemplateReleaseLogEntityManager()
                .findById(releaseLogId);
        Long oldResId = releaseLog.getOldResourceId();
        Long newResId = releaseLog.getNewResourceId();
        // Both ids must be present to compare, so a template with only one version yields an empty
        // list rather than an error.
        if (WfUtils.isEmpty(oldResId) || WfUtils.isEmpty(newResId)) {
            log.debug(String.format("oldResId(%s) is null or newResId(%s) is null.", oldResId, newResId));
            return new ArrayList<ModelModifyLogEntity>();
        }
        String oldResourceJson = null;
        String newResourceJson = null;

        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        EntityQueryBuilder<ResourceEntity> resourceQueryBuilder = resourceManager.createQueryBuilder();
        // One query fetches both rows. A row whose id equals oldResId becomes the old JSON and
        // every other row becomes the new JSON. A resource that is not found leaves its JSON null
        // when it is handed on.
        resourceQueryBuilder.addFilter("id", "in", new Long[]{oldResId, newResId});
        List<ResourceEntity> resources = resourceManager.findByQueryBuilder(resourceQueryBuilder);
        for (ResourceEntity resource : resources) {
            if (oldResId.equals(resource.getId())) {
                oldResourceJson = resource.getData();
            } else {
                newResourceJson = resource.getData();
            }
        }
        // The log passed to the comparison carries only newResId. The comparison also receives an
        // empty set as its last argument.
        ModelModifyLogImpl modifyLog = new ModelModifyLogImpl(null, null, newResId);
        return new CompareVersionDifferenceCmd(newResourceJson, oldResourceJson,
                modifyLog, new HashSet<>()).execute(commandContext);
    }
}

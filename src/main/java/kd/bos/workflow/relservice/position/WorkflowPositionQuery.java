package kd.bos.workflow.relservice.position;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 岗位关系查询（可由扩展替换）
 */
public interface WorkflowPositionQuery {

    /**
     * 岗位按汇报类型的直接上级岗位
     */
    List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params);

    /**
     * 岗位按汇报类型的所有间接上级岗位
     */
    List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId, Map<String, Object> params);

    /**
     * 人员在组织下任职的岗位
     */
    List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds,
        Map<String, Object> params);

    /**
     * 汇报类型（id到名称），可按id过滤
     */
    LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds);
}

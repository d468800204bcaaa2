/*
 * Finds the bills one link step before or after the given ones, answering with entity numbers
 * mapped to sets of primary keys.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单据关系服务：查直接上游、下游单据（实体编码到单据主键集合）
 */
public interface IRelationService {

    /**
     * params is passed through unchanged; its keys are not defined in this interface.
     */
    Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> targetPks,
        Map<String, Object> params);

    Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> srcPks,
        Map<String, Object> params);
}

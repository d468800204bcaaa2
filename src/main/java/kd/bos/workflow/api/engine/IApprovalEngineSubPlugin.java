/*
 * Exposes an extension point for approval-engine plugins, whose only hook returns the bill ids a
 * user may act on, grouped by entity.
 */
package kd.bos.workflow.api.engine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 提供审批流引擎内部的一些扩展能力
 */

public interface IApprovalEngineSubPlugin extends IWorkflowPlugin {


    String CASENAME_CLASS= "kd.bos.workflow.api.engine.IApprovalEngineSubPlugin";
    String CASENAME_EXECUTECHECKINGRIGHT = "executeCheckingRight";


        /**
         * 根据权限检查，获得可处置的单据id列表；默认返回空
         * @param entityInfos   单据所在实体信息
         * @param userId 当前执行人id
         * @return 可处置的单据id列表
         */
        public default Map<String, List<Object>> executeCheckingRight(Map<String, List<Object>> entityInfos,
                                                                      Long userId){
            // Collections.EMPTY_MAP is immutable, so a caller that adds to this default result
            // gets UnsupportedOperationException.
            return Collections.EMPTY_MAP;
        }



}

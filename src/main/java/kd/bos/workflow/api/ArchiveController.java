/*
 * Exposes a workflow OpenAPI POST endpoint that returns route keys for an archive store. It checks
 * the archive entity name and the condition map, turns each map entry into one route-index
 * condition, and passes the list with the entity to the workflow service from ServiceFactory.
 * Missing input or a failure while building conditions gives the parameter-check error. A
 * KDException from the service gives the archive-query error, and success wraps the service's
 * result unchanged.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 获取可供归档库使用的结果集接口
 */
@ApiController(value = "wf", desc = "workflow archive api")
@ApiMapping("/")
public class ArchiveController implements Serializable {

	private static Log logger = LogFactory.getLog(ArchiveController.class);

	/**
	 * 根据归档库指定的结构体和条件来获取范围路由集
	 * 
	 * @param archiveEntity 归档库定义的结构体
	 * @param conditions    归档库定义的路由条件
	 * @return CustomApiResult<Object> 结果集
	 */
	@ApiErrorCodes({ @ApiErrorCode(code = "39500", desc = "MLang_bos-wf-engine_ArchiveErrorCode_1"),
			@ApiErrorCode(code = "39600", desc = "MLang_bos-wf-engine_ArchiveErrorCode_2") })
	@ApiPostMapping(value = "/getArchiveRouteKeys", desc = "MLang_bos-wf-engine_ArchiveController_1")
	public CustomApiResult<Object> getArchiveRouteKeys(
			@ApiParam("archiveEntity") String archiveEntity,
            @ApiParam("conditions") Map<String,Object> conditions) {

        // An empty entity name or a null map fails before anything is logged; an empty but
        // non-null map passes and sends an empty condition list to the service.
        if (WfUtils.isEmpty(archiveEntity) || conditions == null) {
			return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
                    EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
		}
        // Only the entity name is written to the debug log, never the conditions.
        logger.debug(String.format("requestApi[%s] and param[%s]", "getArchiveRouteKeys", archiveEntity));

        List<ArchiveRouteIndexCondition> archiveRouteIndexConditions = new ArrayList<>();
        // Any exception while building a condition, e.g. a value the condition constructor
        // rejects, is reported as a parameter error rather than a query error.
        try {
            Set<Map.Entry<String, Object>> entrySet = conditions.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                archiveRouteIndexConditions.add(new ArchiveRouteIndexCondition(entry.getKey(), entry.getValue()));
            }
        } catch (Exception e) {
            return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(),
                    EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
        }
		// Only KDException is mapped to the archive-query code; other runtime exceptions from the
		// service are not caught here.
		try {
			WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
			Object result = workflowService.getArchiveRouteKeys(archiveEntity, archiveRouteIndexConditions);
			return CustomApiResult.success(result);
		} catch (KDException e) {
			return CustomApiResult.fail(EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getCode(),
                    EngineAPIExceptionEnum.ARCHIVEQUERYERROR.getDesc());
		}
	}

}

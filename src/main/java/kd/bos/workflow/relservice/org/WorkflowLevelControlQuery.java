/*
 * Declares the tiered-control lookup that returns the ids of the organizations an administrator,
 * described by the given parameter, is allowed to control.
 */
package kd.bos.workflow.relservice.org;

import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.admin.WFAdminOrgControlParameter;

public interface WorkflowLevelControlQuery {

	/**
	 * 分级管控根据管理员获取授予的组织范围,即可以控制的组织
	 *
	 * @param extParams                  扩展参数
	 */
	Set<Long> getControlOrgIdsByUserId(WFAdminOrgControlParameter wfAdminOrgControlParameter, Map<String, Object> extParams);
}

/*
 * Declares deprecated lookups of workflow administrator records by user id and of user ids by
 * administrator keys.
 */
package kd.bos.workflow.relservice.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface WorkflowAdminQuery {

	@Deprecated
	List<DynamicObject> getWFAdminByUserId(Long userId);

	@Deprecated
	List<Long> getUserIdsByAdminPk(List<Long> userIds);
}

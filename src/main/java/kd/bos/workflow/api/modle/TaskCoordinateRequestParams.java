/*
 * Request bean for task coordination. It carries one task id, the users asked to help, a message,
 * a public flag and the id of the user who added them. Values are stored and returned as given,
 * with no checks or copies, so the required flags are not checked by this class.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 
 * 说明: 任务协办请求参数
 *
 */
@KSObject
@ApiModel
public class TaskCoordinateRequestParams implements Serializable{

	/**
	 * Keeps serialized instances readable across builds as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 7271804825189346958L;

	/**
	 * 任务ID
	 */
	@ApiParam(value = "MLang_bos-wf-engine_TaskCoordinateRequestParams_1", required = true)
    private Long taskId;
	
    /**
     * 协办人员ID
     */
	@ApiParam(value = "MLang_bos-wf-engine_TaskCoordinateRequestParams_2", required = true)
	private List<Long> userIds;

	/**
     * 协办消息
     */
	@ApiParam(value = "MLang_bos-wf-engine_TaskCoordinateRequestParams_3", required = true)
    private String coordinateMsg;

    /**
     * 是否公开
     */
    @ApiParam(value = "MLang_bos-wf-engine_TaskCoordinateRequestParams_4", required = false)
    private boolean isPublic;
    /**
     * 添加人ID
     */
	@ApiParam(value = "MLang_bos-wf-engine_TaskCoordinateRequestParams_5", required = true)
    private Long ownerId;


	@KSMethod
	public Long getTaskId() {
		return taskId;
	}
	@KSMethod
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	@KSMethod
	public List<Long> getUserIds() {
		return userIds;
	}
	@KSMethod
	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}
	@KSMethod
	public String getCoordinateMsg() {
		return coordinateMsg;
	}
	@KSMethod
	public void setCoordinateMsg(String coordinateMsg) {
		this.coordinateMsg = coordinateMsg;
	}
	/**
	 * Because the field is a boolean named isPublic, the getter isPublic() and the setter
	 * setPublic() give the bean property the name public, not isPublic.
	 */
	@KSMethod
	public boolean isPublic() {
		return isPublic;
	}
	@KSMethod
	public void setPublic(boolean aPublic) {
		isPublic = aPublic;
	}
	/**
	 * Static accessor that exposes the serialization constant to script callers.
	 */
	@KSMethod
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	@KSMethod
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
}

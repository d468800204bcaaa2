/*
 * Request bean for circulating tasks to other users: it names the tasks, the users who receive
 * copies, the sending user and the message text. Getters return the stored references and setters
 * replace them, so the lists are shared with the caller. No field is validated or defaulted, and
 * the required flags are not checked by this class.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
@ApiModel
public class TaskCirculateRequestParams implements Serializable {

    /**
     * Fixed so that serialized requests read back only while the field layout stays compatible;
     * changing it breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 8653513829307766416L;
    /**
     * 任务id
     */
    @ApiParam(value = "MLang_bos-wf-engine_TaskCirculateRequestParams_1", required = true)
    private List<Long> taskIds;

    /**
     * 抄送人id
     */
    @ApiParam(value = "MLang_bos-wf-engine_TaskCirculateRequestParams_2", required = true)
    private List<Long> circulationUserIds;

    /**
     * 发送人用户id
     */
    @ApiParam(value = "MLang_bos-wf-engine_TaskCirculateRequestParams_3", required = true)
    private Long senderUserId;

    /**
     *  抄送消息
     */
    @ApiParam(value = "MLang_bos-wf-engine_TaskCirculateRequestParams_4", required = true)
    private String circulationMsg;

    /**
     * Returns null until it is set; otherwise it returns the caller's own list, not a copy.
     */
    @KSMethod
    public List<Long> getTaskIds() {
        return taskIds;
    }
    @KSMethod
    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }
    @KSMethod
    public List<Long> getCirculationUserIds() {
        return circulationUserIds;
    }
    @KSMethod
    public void setCirculationUserIds(List<Long> circulationUserIds) {
        this.circulationUserIds = circulationUserIds;
    }

    /**
     * Boxed Long that is null when the request did not supply a sender, so unboxing an unset value
     * throws.
     */
    @KSMethod
    public Long getSenderUserId() {
        return senderUserId;
    }
    @KSMethod
    public void setSenderUserId(Long senderUserId) {
        this.senderUserId = senderUserId;
    }
    @KSMethod
    public String getCirculationMsg() {
        return circulationMsg;
    }
    @KSMethod
    public void setCirculationMsg(String circulationMsg) {
        this.circulationMsg = circulationMsg;
    }
}

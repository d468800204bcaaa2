/*
 * Catalogue of error codes for the task API: each constant pairs a five-digit code string with a
 * MultiLangEnumBridge built from a default Chinese message, a resource key and the "bos-wf-engine"
 * project. Callers read the code through getCode and the message through getDesc, and the enum
 * holds no other state. Codes run from 37001 to 37043 in declaration order, and each resource key
 * ends in the code minus 37000, so 37008 uses TaskErrorCodeEnum_8.
 */
package kd.bos.workflow.exception;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * 任务接口异常编码
 */
public enum TaskErrorCodeEnum {

    /**
     * PARAMS_CHECK_ERROR carries a fixed message, while the next constant keeps a placeholder for
     * the failing detail.
     */
    PARAMS_CHECK_ERROR("37001", new MultiLangEnumBridge("参数校验失败，请检查参数。", "TaskErrorCodeEnum_1", "bos-wf-engine")),
    /**
     * getDesc returns whatever the bridge loads and nothing in this enum fills the %s, so the
     * caller must format it, e.g. String.format(PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), "taskId").
     */
    PARAMS_CHECK_ERROR_WITHPARAM("37002", new MultiLangEnumBridge("参数校验失败：%s", "TaskErrorCodeEnum_2", "bos-wf-engine")),
    /**
     * PERMISSION_DENIED refuses the call to the interface itself, while USER_DONT_HAVE_PERMISSION
     * refuses the current user the operation.
     */
    PERMISSION_DENIED("37003", new MultiLangEnumBridge("没有调用此接口的权限。", "TaskErrorCodeEnum_3", "bos-wf-engine")),
    USER_DONT_HAVE_PERMISSION("37004", new MultiLangEnumBridge("当前用户没有该操作的权限。", "TaskErrorCodeEnum_4", "bos-wf-engine")),
    USER_IS_NULL("37005", new MultiLangEnumBridge("用户为空。", "TaskErrorCodeEnum_5", "bos-wf-engine")),
    USERID_NOT_EXTIS("37006", new MultiLangEnumBridge("用户不存在。", "TaskErrorCodeEnum_6", "bos-wf-engine")),
    USER_NOT_ASSIGNEE("37007", new MultiLangEnumBridge("当前用户不是任务处理人。", "TaskErrorCodeEnum_7", "bos-wf-engine")),
    /**
     * One code covers both a task that does not exist and one already handled, so callers cannot
     * tell the two apart by code alone.
     */
    TASK_NOT_EXITS("37008", new MultiLangEnumBridge("任务不存在或已处理。", "TaskErrorCodeEnum_8", "bos-wf-engine")),
    HISTASK_NOT_EXITS_BY_BUSINESS("37009", new MultiLangEnumBridge("该单据不存在已处理的任务。", "TaskErrorCodeEnum_9", "bos-wf-engine")),
    PROCESS_NOT_EXTIS("37010", new MultiLangEnumBridge("流程不存在。", "TaskErrorCodeEnum_10", "bos-wf-engine")),
    PARSE_ACTIVITY_FAILE("37011", new MultiLangEnumBridge("解析节点信息失败。", "TaskErrorCodeEnum_11", "bos-wf-engine")),
    PARTICIPANT_IS_NOT_EXIST("37012", new MultiLangEnumBridge("参与人不存在。", "TaskErrorCodeEnum_12", "bos-wf-engine")),
    /**
     * From here to 37025 the codes cover reminders and coordination: a missing or duplicate
     * participant, an empty coordinator, a node that forbids coordination, and failures to
     * request, reply to or withdraw it.
     */
    PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS("37013", new MultiLangEnumBridge("参与人不存在，不能催办。", "TaskErrorCodeEnum_13", "bos-wf-engine")),
    PARTICIPANT_EXIST_FOR_COORDINATE_ERROR("37014", new MultiLangEnumBridge("协办人已是任务参与人，不能发起协办。", "TaskErrorCodeEnum_14", "bos-wf-engine")),
    PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR("37015", new MultiLangEnumBridge("转交人已是任务参与人，不能转交。", "TaskErrorCodeEnum_15", "bos-wf-engine")),
    PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR("37016", new MultiLangEnumBridge("协办人为空。", "TaskErrorCodeEnum_16", "bos-wf-engine")),
    TASK_ACTIVITY_NOT_COORDINATE("37017", new MultiLangEnumBridge("当前节点不允许协办。", "TaskErrorCodeEnum_17", "bos-wf-engine")),
    TASK_COORDINATE_REQUEST_FAILE("37018", new MultiLangEnumBridge("发起协办失败。", "TaskErrorCodeEnum_18", "bos-wf-engine")),
    COORDINATE_IS_NOT_ME("37019", new MultiLangEnumBridge("当前用户不是协办人。", "TaskErrorCodeEnum_19", "bos-wf-engine")),
    COORDINATE_TASK_IS_NOT_ME("37020", new MultiLangEnumBridge("当前用户没有待回复的协办任务。", "TaskErrorCodeEnum_20", "bos-wf-engine")),
    COORDINATE_TASK_REPLY_FAILE("37021", new MultiLangEnumBridge("回复协办失败。", "TaskErrorCodeEnum_21", "bos-wf-engine")),
    USER_NOT_COORDINATE_REPLY("37022", new MultiLangEnumBridge("当前用户不能回复协办。", "TaskErrorCodeEnum_22", "bos-wf-engine")),
    WITHDRAW_COORDINATE_IS_NOT_ME("37023", new MultiLangEnumBridge("协办不是当前用户发起的，不能撤回。", "TaskErrorCodeEnum_23", "bos-wf-engine")),
    WITHDRAW_COORDINATE_TASK_REPLY_FAILE("37024", new MultiLangEnumBridge("撤回协办失败。", "TaskErrorCodeEnum_24", "bos-wf-engine")),
    WITHDRAW_COORDINATE_TASK_RULE_VAILD_FAILE("37025", new MultiLangEnumBridge("协办已回复，不能撤回。", "TaskErrorCodeEnum_25", "bos-wf-engine")),
    /**
     * Codes 37026 to 37029 cover circulation: wrong handler, empty opinion, and single or batch
     * failure.
     */
    CIRCULATE_TASK_IS_NOT_ME("37026", new MultiLangEnumBridge("当前用户不是传阅任务的处理人。", "TaskErrorCodeEnum_26", "bos-wf-engine")),
    TASK_CIRCULATE_MSG_ERROR("37027", new MultiLangEnumBridge("传阅意见不能为空。", "TaskErrorCodeEnum_27", "bos-wf-engine")),
    TASK_CIRCULATION_FAILE("37028", new MultiLangEnumBridge("传阅失败。", "TaskErrorCodeEnum_28", "bos-wf-engine")),
    TASK_CIRCULATION_FORBATCH_FAILE("37029", new MultiLangEnumBridge("批量传阅失败。", "TaskErrorCodeEnum_29", "bos-wf-engine")),
    REDMINES_TASK_IS_NOT_ME("37030", new MultiLangEnumBridge("任务不是当前用户发起的，不能催办。", "TaskErrorCodeEnum_30", "bos-wf-engine")),
    TASK_REMINDERS_FAILE("37031", new MultiLangEnumBridge("催办失败。", "TaskErrorCodeEnum_31", "bos-wf-engine")),
    /**
     * Codes 37032 to 37035 cover withdrawing a submitted task, including when the next node has
     * already handled it.
     */
    WITHDRAW_TASK_BY_TASKID_IS_NOT_ME("37032", new MultiLangEnumBridge("任务不是当前用户提交的，不能撤回。", "TaskErrorCodeEnum_32", "bos-wf-engine")),
    WITHDRAW_TASK_FAILE("37033", new MultiLangEnumBridge("撤回任务失败。", "TaskErrorCodeEnum_33", "bos-wf-engine")),
    WITHDRAW_TASK_RULE_VAILD_FAILE("37034", new MultiLangEnumBridge("下一节点任务已处理，不能撤回。", "TaskErrorCodeEnum_34", "bos-wf-engine")),
    BILL_TASK_NOT_WITHDRAW("37035", new MultiLangEnumBridge("单据不存在可撤回的任务。", "TaskErrorCodeEnum_35", "bos-wf-engine")),
    /**
     * Codes 37036 to 37040 cover withdrawing a transfer.
     */
    WITHDRAW_TRANSFER_IS_NOT_ME("37036", new MultiLangEnumBridge("转交不是当前用户发起的，不能撤回。", "TaskErrorCodeEnum_36", "bos-wf-engine")),
    WITHDRAW_TRANSFER_TASK_FAILE("37037", new MultiLangEnumBridge("撤回转交失败。", "TaskErrorCodeEnum_37", "bos-wf-engine")),
    NOT_EXTIS_HANDLE_LOG("37038", new MultiLangEnumBridge("不存在可撤回的转交记录。", "TaskErrorCodeEnum_38", "bos-wf-engine")),
    EXTIS_TRANSFER_TWO("37039", new MultiLangEnumBridge("存在多条转交记录，不能撤回。", "TaskErrorCodeEnum_39", "bos-wf-engine")),
    /**
     * This has the same default text as WITHDRAW_TRANSFER_IS_NOT_ME but its own code and key, so
     * only the code separates the two cases.
     */
    OWNERID_ISNOT_TASK_ASSIGNEE("37040", new MultiLangEnumBridge("转交不是当前用户发起的，不能撤回。", "TaskErrorCodeEnum_40", "bos-wf-engine")),
    /**
     * Second constant with a %s placeholder, here for the task type name; as with 37002, the
     * caller formats it.
     */
    TASKTYPENOTEXTIS("37041", new MultiLangEnumBridge("任务类型“%s”不存在。", "TaskErrorCodeEnum_41", "bos-wf-engine")),
    DELEGATESETTING_SAVEERROR("37042", new MultiLangEnumBridge("保存委托设置失败。", "TaskErrorCodeEnum_42", "bos-wf-engine")),
    /**
     * A constant added after this one would follow the pattern with code 37044 and key
     * TaskErrorCodeEnum_44.
     */
    DELEGATESETTING_DELETEERROR("37043", new MultiLangEnumBridge("删除委托设置失败。", "TaskErrorCodeEnum_43", "bos-wf-engine"));

    /**
     * Kept as a string and returned unchanged by getCode.
     */
    private final String code;
    private final MultiLangEnumBridge bridge;

    /**
     * Both values come only from the constant declarations above, and the fields are final.
     */
    TaskErrorCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is asked of the bridge on every call rather than cached in the enum.
     */
    public String getDesc() {
        return bridge.loadKDString();
    }
}

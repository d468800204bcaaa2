/*
 * Type keys that ValidatorRegistCenter matches in its switch to pick a validator. Because they are
 * static final Strings with literal values, Java accepts them as case labels. Matching is exact
 * and case-sensitive.
 */
package kd.bos.workflow.validation.validator;

public class ValidatorTypeConstant {
    public static final String PROCESS = "process";
    public static final String USERTASK = "UserTask";
    public static final String AUTOTASK = "AutoTask";
    public static final String BROADCASTTASK = "BroadcastTask";
    public static final String WAITTASK = "WaitTask";
    /**
     * Dispatches to the audit-task validator, the same as AUDITTASK.
     */
    public static final String YUNZHIJIATASK = "YunzhijiaTask";
    public static final String AUDITTASK = "AuditTask";
    public static final String STARTSIGNALEVENT = "StartSignalEvent";
    public static final String SEQUENCEFLOW = "SequenceFlow";
    public static final String BOUNDARYERROREVENT = "BoundaryErrorEvent";
    public static final String ENDNONEEVENT = "EndNoneEvent";
    public static final String DATA = "data";
    public static final String SSCAPPROVE = "SSCApprove";
    public static final String SSCIMAGEUPLOAD = "SSCImageUpload";
    /**
     * Resolves to the same image-upload validator as SSCIMAGEUPLOAD.
     */
    public static final String SSCIMAGEUPLOADNEW = "SSCImageUploadNew";
}

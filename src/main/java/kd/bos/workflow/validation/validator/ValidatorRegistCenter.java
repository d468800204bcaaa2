/*
 * Maps a workflow element type string to a newly built validator object. Each call creates a fresh
 * ValidatorFactory and hands off to one of its create methods, so no state is kept between calls.
 * The type keys come partly from ValidatorTypeConstant and partly from string literals. An
 * unmatched type gives null.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.ValidatorFactory;

public class ValidatorRegistCenter {

    /**
     * Returns Object, so callers must cast to the type the chosen create method produces. Matching
     * is exact and case-sensitive: "usertask" falls to default and returns null, not a UserTask
     * validator. A null type throws NullPointerException, because a Java switch on a String
     * dereferences it.
     */
    public static Object getValidatorByType(String type){
        switch(type){
            case ValidatorTypeConstant.PROCESS:
                return new ValidatorFactory().createMainProcessValidator();
            case ValidatorTypeConstant.STARTSIGNALEVENT:
                return new ValidatorFactory().createStartSignalEventValidator();
            case ValidatorTypeConstant.SEQUENCEFLOW:
                return new ValidatorFactory().createSequenceFlowValidator();
            case ValidatorTypeConstant.USERTASK :
                return new ValidatorFactory().createUserTaskValidator();
            case ValidatorTypeConstant.AUTOTASK :
                return new ValidatorFactory().createAutoTaskValidator();
            // This case and several below use literal labels rather than ValidatorTypeConstant
            // fields. Each literal must still be a distinct compile-time constant, because two
            // case labels with the same value stop the switch from compiling.
            case "AutoMicroServiceTask":
                return new ValidatorFactory().createAutoMicroServiceTaskValidator();
            case "RPATask":
                return new ValidatorFactory().createRPATaskValidator();
            case ValidatorTypeConstant.WAITTASK :
                return new ValidatorFactory().createWaitTaskValidator();
            // No return here, so control falls through: "YunzhijiaTask" and "AuditTask" both reach
            // createAuditTaskValidator.
            case ValidatorTypeConstant.YUNZHIJIATASK:
            case ValidatorTypeConstant.AUDITTASK :          //監査タスク
                return new ValidatorFactory().createAuditTaskValidator();
            case ValidatorTypeConstant.SSCAPPROVE:
                return new ValidatorFactory().createSSCApproveTaskValidator();
            // Both "SSCImageUploadNew" and "SSCImageUpload" fall through to the same image-upload
            // validator.
            case ValidatorTypeConstant.SSCIMAGEUPLOADNEW:
            case ValidatorTypeConstant.SSCIMAGEUPLOAD:
                return new ValidatorFactory().createSSCImageUploadValidator();
            case ValidatorTypeConstant.BOUNDARYERROREVENT:
                return new ValidatorFactory().createBoundaryErrorEventValidator();
            case ValidatorTypeConstant.ENDNONEEVENT:
                return new ValidatorFactory().createEndNoneEventValidator();
            case ValidatorTypeConstant.DATA:
                return new ValidatorFactory().createDataValidator();
            case "NotifyTask":
                return new ValidatorFactory().createNotifyTaskValidator();
            case "CallActivity":
                return new ValidatorFactory().createCallActivityValidator();
            case "BillTask" :
                return new ValidatorFactory().createBillTaskValidator();
            case "InclusiveGateway":
                return new ValidatorFactory().createInclusiveGatewayValidator();
            // The literal "BroadcastTask" has the same value as
            // ValidatorTypeConstant.BROADCASTTASK, so adding a case for that constant would
            // duplicate this label.
            case "BroadcastTask":
                return new ValidatorFactory().createBroadcastTaskValidator();
            default:
                break;
        }
        // Reached only from the default branch, since every matched case returns directly.
        return null;
    }
}

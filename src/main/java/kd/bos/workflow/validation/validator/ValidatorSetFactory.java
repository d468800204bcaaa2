/*
 * Builds the validator sets that check a workflow model. Each public method creates a fresh set
 * tagged with a ValidatorSetNames constant, registers newly constructed validators in it and
 * returns it. Nothing is cached or kept between calls, so two calls to the same method give
 * independent sets and validator instances, and the methods can be called in any order. Most
 * methods return a BaseElementValidatorSet holding exactly one element validator. The main-process
 * and data methods return their own set types, and the data set is the only one that groups
 * several validators.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.validator.impl.AuditTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoMicroServiceTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoTaskValidator;
import kd.bos.workflow.validation.validator.impl.BaseDataValidator;
import kd.bos.workflow.validation.validator.impl.BasicValidator;
import kd.bos.workflow.validation.validator.impl.BillCallActivityValidator;
import kd.bos.workflow.validation.validator.impl.BillFieldValidator;
import kd.bos.workflow.validation.validator.impl.BillOperationValidator;
import kd.bos.workflow.validation.validator.impl.BillSummaryValidator;
import kd.bos.workflow.validation.validator.impl.BillValidator;
import kd.bos.workflow.validation.validator.impl.BoundaryEventValidator;
import kd.bos.workflow.validation.validator.impl.BroadcastTaskValidator;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.ConditionalRuleValidator;
import kd.bos.workflow.validation.validator.impl.DefaultValidator;
import kd.bos.workflow.validation.validator.impl.EndEventValidator;
import kd.bos.workflow.validation.validator.impl.ExtItfValidator;
import kd.bos.workflow.validation.validator.impl.InclusiveGatewayValidator;
import kd.bos.workflow.validation.validator.impl.KScriptValidator;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;
import kd.bos.workflow.validation.validator.impl.OrgValidator;
import kd.bos.workflow.validation.validator.impl.PositionValidator;
import kd.bos.workflow.validation.validator.impl.RPATaskValidator;
import kd.bos.workflow.validation.validator.impl.RoleValidator;
import kd.bos.workflow.validation.validator.impl.SSCApproveTaskValidator;
import kd.bos.workflow.validation.validator.impl.SSCImageUploadValidator;
import kd.bos.workflow.validation.validator.impl.SequenceflowValidator;
import kd.bos.workflow.validation.validator.impl.StartEventValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.impl.UserValidator;
import kd.bos.workflow.validation.validator.impl.WaitTaskValidator;

//设计模式思想之工厂模式
public class ValidatorSetFactory {
    /**
     * Returns the concrete MainProcessValidatorSet rather than the element set type, holding one
     * MainProcessValidator under the process-level name, so callers can use it without a cast.
     */
    public MainProcessValidatorSet createMainProcessValidatorSet(){
        MainProcessValidatorSet mainProcessValidatorSet =new MainProcessValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_PROCESS);

        MainProcessValidator mainProcessValidator = new MainProcessValidator();
        mainProcessValidatorSet.addValidator(mainProcessValidator);

        return mainProcessValidatorSet;
    }


    /**
     * Start signal events are checked by the general StartEventValidator. The start-signal-event
     * name only tags the set, and the validator itself is not specific to signal events.
     */
    public BaseElementValidatorSet createStartSignalEventValidatorSet(){
        BaseElementValidatorSet startSignalEventValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);
        StartEventValidator startEventValidator = new StartEventValidator();
        startSignalEventValidatorSet.addValidator(startEventValidator);
        return startSignalEventValidatorSet;
    }

    /**
     * Wraps a new SequenceflowValidator in a one-member element set. A caller that needs a second
     * sequence-flow check must add it to the returned set or change this method.
     */
    public BaseElementValidatorSet createSequenceFlowValidatorSet(){
        BaseElementValidatorSet sequenceFlowValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);
        SequenceflowValidator sequenceflowValidator = new SequenceflowValidator();
        sequenceFlowValidatorSet.addValidator(sequenceflowValidator);
        return sequenceFlowValidatorSet;
    }

    /**
     * One UserTaskValidator per call. Sharing the returned set between models reuses the same
     * validator instance.
     */
    public BaseElementValidatorSet createUserTaskValidatorSet(){
        BaseElementValidatorSet userTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_USERTASK);
        UserTaskValidator userTaskValidator = new UserTaskValidator();
        userTaskValidatorSet.addValidator(userTaskValidator);
        return userTaskValidatorSet;
    }

    /**
     * Automatic tasks get their own set and name, separate from the microservice variant built
     * further down.
     */
    public BaseElementValidatorSet createAutoTaskValidatorSet(){
        BaseElementValidatorSet autoTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUTOTASK);
        AutoTaskValidator autoTaskValidator = new AutoTaskValidator();
        autoTaskValidatorSet.addValidator(autoTaskValidator);
        return autoTaskValidatorSet;
    }

    /**
     * Broadcast tasks are validated by BroadcastTaskValidator alone, under the broadcast-task
     * name.
     */
    public BaseElementValidatorSet createBroadcastTaskValidatorSet(){
        BaseElementValidatorSet broadcastTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BROADCASTTASK);
        BroadcastTaskValidator broadcastTaskValidator = new BroadcastTaskValidator();
        broadcastTaskValidatorSet.addValidator(broadcastTaskValidator);
        return broadcastTaskValidatorSet;
    }
    
    /**
     * NotifyTaskValidator has no import, so by Java's name rules it is the class of that name in
     * this package, not one of the impl validators.
     */
    public BaseElementValidatorSet createNotifyTaskValidatorSet(){
        BaseElementValidatorSet notifyTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_NOTIFYTASK);
        NotifyTaskValidator notifyTaskValidator = new NotifyTaskValidator();
        notifyTaskValidatorSet.addValidator(notifyTaskValidator);
        return notifyTaskValidatorSet;
    }

    /**
     * Microservice-based automatic tasks get a dedicated set, so they are not covered by the plain
     * AutoTaskValidator set above.
     */
    public BaseElementValidatorSet createAutoMicroServiceTaskValidatorSet(){
        BaseElementValidatorSet autoMicroServiceTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUTOMICROSERVICETASK);
        AutoMicroServiceTaskValidator autoMicroServiceTaskValiditor = new AutoMicroServiceTaskValidator();
        autoMicroServiceTaskValidatorSet.addValidator(autoMicroServiceTaskValiditor);
        return autoMicroServiceTaskValidatorSet;
    }

    /**
     * Returns a set, not a bare validator: a single RPATaskValidator under the RPA-task name.
     */
    public BaseElementValidatorSet createRPATaskValidator(){
        BaseElementValidatorSet rpaTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_RPATASK);
        RPATaskValidator rpaTaskValidator = new RPATaskValidator();
        rpaTaskValidatorSet.addValidator(rpaTaskValidator);
        return rpaTaskValidatorSet;
    }

    /**
     * Audit tasks are checked by one AuditTaskValidator in a set tagged with the audit-task name.
     */
    public BaseElementValidatorSet createAuditTaskValidatorSet(){
        BaseElementValidatorSet auditTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUDITTASK);
        AuditTaskValidator auditTaskValiditor = new AuditTaskValidator();
        auditTaskValidatorSet.addValidator(auditTaskValiditor);
        return auditTaskValidatorSet;
    }

    /**
     * Shared-service approval tasks get their own set, distinct from both the audit-task and the
     * user-task sets.
     */
    public BaseElementValidatorSet createSSCApproveTaskValidatorSet(){
        //SSCの時
        BaseElementValidatorSet sscApproveTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCAPPROVETASK);
        SSCApproveTaskValidator sscApproveTaskValiditor = new SSCApproveTaskValidator();
        sscApproveTaskValidatorSet.addValidator(sscApproveTaskValiditor);
        return sscApproveTaskValidatorSet;
    }

    /**
     * The SSC image upload step is validated on its own, with one SSCImageUploadValidator.
     */
    public BaseElementValidatorSet createSSCImageUploadValidatorSet(){
        //SSCの時
        BaseElementValidatorSet sscImageUploadValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCIMAGEUPLOAD);
        SSCImageUploadValidator sscImageUploadValiditor = new SSCImageUploadValidator();
        sscImageUploadValidatorSet.addValidator(sscImageUploadValiditor);
        return sscImageUploadValidatorSet;
    }


    /**
     * Wait tasks are validated by a single WaitTaskValidator under the wait-task name.
     */
    public BaseElementValidatorSet createWaitTaskValidatorSet(){
        BaseElementValidatorSet waitTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_WAITTASK);
        WaitTaskValidator waitTaskValidator = new WaitTaskValidator();
        waitTaskValidatorSet.addValidator(waitTaskValidator);
        return waitTaskValidatorSet;
    }

    /**
     * Boundary events are checked by BoundaryEventValidator, one instance per returned set.
     */
    public BaseElementValidatorSet createBoundaryErrorEventValidatorSet(){
        BaseElementValidatorSet boundaryEventValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);
        BoundaryEventValidator boundaryEventValdidator = new BoundaryEventValidator();
        boundaryEventValidatorSet.addValidator(boundaryEventValdidator);
        return boundaryEventValidatorSet;
    }

    /**
     * End events without a specific type are checked by the general EndEventValidator.
     */
    public BaseElementValidatorSet createEndNoneEventValidatorSet(){
        BaseElementValidatorSet endEventValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);
        EndEventValidator endEventValidator = new EndEventValidator();
        endEventValidatorSet.addValidator(endEventValidator);
        return endEventValidatorSet;
    }


    /**
     * The only set built with several members: fourteen data-level validators in one
     * DataValidatorSet under the data name. Its content is exactly the addValidator calls below,
     * in the order written. To add or drop a data check, add or remove a call here.
     */
    public DataValidatorSet createDataValidatorSet(){
        DataValidatorSet dataValidatorSet =new DataValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_DATA);
        // Bill-level checks come first in the registration order, followed by operation, external
        // interface and summary checks.
        dataValidatorSet.addValidator(new BillValidator());
        dataValidatorSet.addValidator(new BillOperationValidator());
        dataValidatorSet.addValidator(new ExtItfValidator());
        dataValidatorSet.addValidator(new BillSummaryValidator());
        // Role and user references are registered next to each other, ahead of the script and
        // organisation checks.
        dataValidatorSet.addValidator(new RoleValidator());
        dataValidatorSet.addValidator(new UserValidator());

        dataValidatorSet.addValidator(new KScriptValidator());
        dataValidatorSet.addValidator(new OrgValidator());
        //条件规则校验
        dataValidatorSet.addValidator(new ConditionalRuleValidator());
        // Bill-related call-activity checks sit in the data set, while the element-level
        // CallActivityValidator has its own set in createCallActivityValidatorSet.
        dataValidatorSet.addValidator(new BillCallActivityValidator());
        dataValidatorSet.addValidator(new BillFieldValidator());
        // DefaultValidator is registered among the specific checks, not first or last, so it does
        // not mark the end of the list.
        dataValidatorSet.addValidator(new DefaultValidator());
        dataValidatorSet.addValidator(new PositionValidator());
        // BaseDataValidator is the last one registered before the set is returned.
        dataValidatorSet.addValidator(new BaseDataValidator());
        return dataValidatorSet;
    }

    /**
     * Call activities are validated by one CallActivityValidator, apart from the bill-level
     * call-activity check in the data set.
     */
    public BaseElementValidatorSet createCallActivityValidatorSet(){
        BaseElementValidatorSet callActivityValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_CALLACTIVITY);
        CallActivityValidator callActivityValidator = new CallActivityValidator();
        callActivityValidatorSet.addValidator(callActivityValidator);
        return callActivityValidatorSet;
    }

    /**
     * BasicValidator is wrapped as an element set under the basic name, like the per-element sets,
     * not as a DataValidatorSet.
     */
    public BaseElementValidatorSet createBasicValidatorSet(){
        BaseElementValidatorSet basicValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BASIC);
        BasicValidator basicValidator = new BasicValidator();
        basicValidatorSet.addValidator(basicValidator);
        return basicValidatorSet;
    }

    /**
     * BillTaskValidator is not imported either, so it resolves to the class of that name in this
     * package.
     */
    public BaseElementValidatorSet createBillTaskValidatorSet(){
        BaseElementValidatorSet billTaskValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BILLTASK);
        BillTaskValidator validator = new BillTaskValidator();
        billTaskValidatorSet.addValidator(validator);
        return billTaskValidatorSet;
    }

    /**
     * Returns a one-member set for inclusive gateways, holding a fresh InclusiveGatewayValidator
     * on every call.
     */
    public BaseElementValidatorSet createInclusiveGatewayValidator(){
        BaseElementValidatorSet inclusiveGatewayValidatorSet =new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_INCLUSIVEGATEWAY);
        InclusiveGatewayValidator validator = new InclusiveGatewayValidator();
        inclusiveGatewayValidatorSet.addValidator(validator);
        return inclusiveGatewayValidatorSet;
    }
}

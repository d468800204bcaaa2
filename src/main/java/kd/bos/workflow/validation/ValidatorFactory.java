/*
 * Builds validation runners: one for the main process, one for the collected data, and one for
 * each supported element kind, each wrapping a single set from ValidatorSetFactory. Element
 * runners share the ExecBaseElementValidatorImpl class and are returned as
 * ExecBaseElementValidator, so callers see only validate.
 */
package kd.bos.workflow.validation;

import kd.bos.workflow.validation.validator.ValidatorSetFactory;

/**
 * Builds the runner of each validator type from the sets of ValidatorSetFactory. Each call
 * builds new validators, so runs never share validator state.
 */
public class ValidatorFactory {

    /**
     * One ValidatorSetFactory serves each ValidatorFactory and is shared by every create method,
     * so any state it holds is shared by the runners built here.
     */
    private final ValidatorSetFactory setFactory = new ValidatorSetFactory();

    public ExecMainProcessValidator createMainProcessValidator() {
        // The main process runner takes the process as a whole, not one element, so it has its own
        // type.
        return new ExecMainProcessValidator(setFactory.createMainProcessValidatorSet());
    }

    public ExecBaseElementValidator createStartSignalEventValidator() {
        // Each element runner is created with one set; adding more needs a cast back to
        // ExecBaseElementValidatorImpl to reach getValidatorSets.
        return new ExecBaseElementValidatorImpl(setFactory.createStartSignalEventValidatorSet());
    }

    public ExecBaseElementValidator createSequenceFlowValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createSequenceFlowValidatorSet());
    }

    public ExecBaseElementValidator createUserTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createUserTaskValidatorSet());
    }

    public ExecBaseElementValidator createAutoTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createAutoTaskValidatorSet());
    }

    public ExecBaseElementValidator createBroadcastTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createBroadcastTaskValidatorSet());
    }

    public ExecBaseElementValidator createAutoMicroServiceTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createAutoMicroServiceTaskValidatorSet());
    }

    public ExecBaseElementValidator createRPATaskValidator() {
        // Like createInclusiveGatewayValidator, this uses a set-factory method named without the
        // Set suffix; that method still returns the set the runner wraps.
        return new ExecBaseElementValidatorImpl(setFactory.createRPATaskValidator());
    }

    public ExecBaseElementValidator createWaitTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createWaitTaskValidatorSet());
    }

    public ExecBaseElementValidator createAuditTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createAuditTaskValidatorSet());
    }

    public ExecBaseElementValidator createSSCApproveTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createSSCApproveTaskValidatorSet());
    }

    public ExecBaseElementValidator createSSCImageUploadValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createSSCImageUploadValidatorSet());
    }

    public ExecBaseElementValidator createBoundaryErrorEventValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createBoundaryErrorEventValidatorSet());
    }

    public ExecBaseElementValidator createEndNoneEventValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createEndNoneEventValidatorSet());
    }

    public ExecDataValidator createDataValidator() {
        // The data runner takes no element or keyMap and works on a ValidationDataCollator, so it
        // belongs after the references have been collected and sorted.
        return new ExecDataValidator(setFactory.createDataValidatorSet());
    }

    public ExecBaseElementValidator createNotifyTaskValidator() {
        // Every call returns a new runner, so callers who want to reuse one must keep it
        // themselves.
        return new ExecBaseElementValidatorImpl(setFactory.createNotifyTaskValidatorSet());
    }

    public ExecBaseElementValidator createCallActivityValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createCallActivityValidatorSet());
    }

    public ExecBaseElementValidator createBillTaskValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createBillTaskValidatorSet());
    }

    public ExecBaseElementValidator createInclusiveGatewayValidator() {
        return new ExecBaseElementValidatorImpl(setFactory.createInclusiveGatewayValidator());
    }
}

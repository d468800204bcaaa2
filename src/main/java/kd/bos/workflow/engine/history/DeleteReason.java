/*
 * Holds only static string constants that record why a process instance, execution or task was
 * removed, with no methods. The class is final, and code that compares reasons should use these
 * fields rather than retyped text, since the values mix spaced phrases with underscore and
 * camel-case forms.
 */
package kd.bos.workflow.engine.history;

/**
 * A set of reasons why process instances, executions or tasks were deleted
 */
public final class DeleteReason {
    public static final String PROCESS_INSTANCE_DELETED = "process instance deleted";
    public static final String EXECUTION_DELETED = "execution deleted";
    public static final String TERMINATE_END_EVENT = "terminate end event";
    public static final String TERMINATE_WITHDRAW_BILL = "terminate by withdraw";
    public static final String BOUNDARY_EVENT_INTERRUPTING = "boundary event";
    public static final String EVENT_SUBPROCESS_INTERRUPTING = "event subprocess";
    public static final String EVENT_BASED_GATEWAY_CANCEL = "event based gateway cancel";
    public static final String TASK_COMPLETE = "task complete";
    public static final String TASK_SKIP = "task skip";
    /**
     * Unlike most values here, this one and FORK_JUMPORREJECT use underscores instead of spaces.
     */
    public static final String FIRST_USERTASK_SKIP = "first_usertask_skip";
    public static final String TASK_WITHDRAW = "task withdraw";
    public static final String FORK_JUMPORREJECT = "fork_jumpOrReject";
    public static final String PROCESS_INSTANCE_WITHDRAW = "process instance withdraw";
    public static final String YUNZHIJIATASK_COMPLETED = "yunzhijiaTask completed";
    public static final String YUNZHIJIATASK_REMOVEINSTANCE = "multiInstance delete";
    /**
     * Its value ends with the text of the constant above, so a suffix or contains test would match
     * both.
     */
    public static final String CALLACTIVITY_REMOVEINSTANCE = "callActivity multiInstance delete";
    public static final String COMPENSATION_DELETED = "compensation delete";
}

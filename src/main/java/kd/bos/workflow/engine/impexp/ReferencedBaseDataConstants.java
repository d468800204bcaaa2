/*
 * Holds string keys for referenced data as public static constants. The private constructor stops
 * instances from being created, so the keys are only ever read statically.
 */
package kd.bos.workflow.engine.impexp;

public final class ReferencedBaseDataConstants {
    /**
     * These are compile-time constants, which are inlined into the classes that use them. Changing
     * a value therefore also needs those classes recompiled.
     */
    public static final String BASEDATA_ORG = "bos_org";
    public static final String BASEDATA_USER = "bos_user";
    public static final String BASEDATA_POSITION = "bos_position";
    public static final String BASEDATA_ENTITY = "bos_entityobject";

    /**
     * The keys from here down to the bpm_ pair all share the wf_ prefix.
     */
    public static final String PROC_BASEDATA_ROLE = "wf_role";
    public static final String PROC_BASEDATA_EVENT = "wf_processevent";
    public static final String PROC_BASEDATA_ORGTYPE = "wf_orgtype";
    public static final String PROC_BASEDATA_COMMONAUDIT = "wf_commonauditcommenttree";
    public static final String PROC_BASEDATA_COMMONAUDIT_GROUP = "wf_auditcommentgroup";
    public static final String PROC_BASEDATA_BILLSUMMARY = "wf_mbillsummary_cfg";
    public static final String PROC_BASEDATA_KEYAUDITOR = "wf_keyauditor";
    public static final String PROC_BASEDATA_EXPRESSIONEXT = "wf_expressionext";
    public static final String PROC_BASEDATA_PARTICIPANT_MODELCONFIG = "wf_participantmodelconfig";
    public static final String PROC_BASEDATA_COOPERATION = "wf_cooperation_def";
    public static final String PROC_BASEDATA_BILLSUBJECT = "wf_billsubjectmodel";

    /**
     * These two keys use the bpm_ prefix instead of wf_.
     */
    public static final String PROC_BASEDATA_BILLRELATIONTYPE = "bpm_billrelationtype";
    public static final String PROC_BASEDATA_BILLRELATIONMODEL = "bpm_billrelationmodel";

    public static final String PROC_BASEDATA_PROCESSCAGETORY = "wf_processcagetory";
    public static final String PROC_BASEDATA_PROCTEMPLATECATEGORY = "wf_proctemplatecategory";

    /**
     * This constructor is private and empty, so no instance can be made outside this class.
     */
    private ReferencedBaseDataConstants() {
    }
}

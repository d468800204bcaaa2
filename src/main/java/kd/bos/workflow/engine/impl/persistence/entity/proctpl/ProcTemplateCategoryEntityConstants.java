package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

/**
 * Property names and fixed numbers of the process template category (wf_proctemplatecategory).
 */
public class ProcTemplateCategoryEntityConstants {

    public static final String NUMBER = "number";

    public static final String NAME = "name";

    public static final String PARENTID = "parentid";

    /** The id of the preset category that holds the no-code flow templates. */
    public static final Long CATEGORY_NOCODE = 1L;

    private ProcTemplateCategoryEntityConstants() {
    }
}

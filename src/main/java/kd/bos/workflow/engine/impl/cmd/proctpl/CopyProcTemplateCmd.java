/*
 * Copies a process template by running the SaveProcTemplateCmd flow with the source taken from the
 * template's recorded copy-from template id.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;

public class CopyProcTemplateCmd extends SaveProcTemplateCmd {

    public CopyProcTemplateCmd(DynamicObject procTplDynObj) {
        super(procTplDynObj);
    }

    public CopyProcTemplateCmd(DynamicObject procTplDynObj, String originalEntityNumber) {
        super(procTplDynObj, originalEntityNumber);
    }

    @Override
    protected Long getBeCopiedTemplateId() {

        return template.getCopyFromTplId();
    }

}

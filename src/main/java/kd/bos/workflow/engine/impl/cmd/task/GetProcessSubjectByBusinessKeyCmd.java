/*
 * Reads the process-instance history table for rows whose business key equals the bill's key,
 * newest creation date first and capped at one row, and returns that row's subject as a locale
 * string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The subject of the newest process instance of a bill; null when the bill has none.
 */
public class GetProcessSubjectByBusinessKeyCmd implements Command<ILocaleString> {
    private final String businessKey;

    public GetProcessSubjectByBusinessKeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public ILocaleString execute(CommandContext commandContext) {
        // At most one row comes back, so the loop body runs at most once and returns from inside
        // it.
        for (DynamicObject row : QueryServiceHelper.query("wf_hiprocinst", "id,subject",
                new QFilter[] {new QFilter("businesskey", "=", businessKey)}, "createdate desc", 1)) {
            Object subject = row.get("subject");
            // A subject that is not already a locale string is wrapped by its text; a null subject
            // becomes a LocaleString built from null.
            return subject instanceof ILocaleString ? (ILocaleString) subject
                    : new LocaleString(subject == null ? null : subject.toString());
        }
        return null;
    }
}

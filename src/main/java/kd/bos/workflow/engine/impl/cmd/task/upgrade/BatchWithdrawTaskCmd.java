/*
 * Withdraws the bill process of each business key in an array, all of one entity, by running
 * UpgradeWithdrawTaskCmd once per key in the caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.task.upgrade;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Withdraws the processes of several bills of one entity, one after the other.
 */
public class BatchWithdrawTaskCmd implements Command<Void> {
    private final String[] businessKeys;
    private final String entityNumber;

    public BatchWithdrawTaskCmd(String[] businessKeys, String entityNumber) {
        this.businessKeys = businessKeys;
        this.entityNumber = entityNumber;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null array does nothing; keys run in array order, and because nothing is caught, an
        // exception on one key stops the keys after it.
        if (businessKeys != null) {
            for (String businessKey : businessKeys) {
                new UpgradeWithdrawTaskCmd(businessKey, entityNumber).execute(commandContext);
            }
        }
        return null;
    }
}

/*
 * Reuses UserManagerImpl's parameter parsing and joining, but replaces the per-user lookup with
 * the indirect-superior query. The result therefore lists each user's indirect managers.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PersonQueryType;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.PersonParticipantParser;

/**
 * 用户的间接上级
 *
 */
public class UserIndirectManager extends UserManagerImpl {

    @Override
    protected List<Long> getManager(Long id) {
        List<Long> userIds = new ArrayList<>();
        // Passes 0 as the org argument and the user as the second argument, as the direct-manager
        // call does; the lookup fills userIds.
        String resultForHelper = PersonParticipantParser.handlePerson(0L, id, PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, null, userIds);
        log.debug(String.format("user indirect manager resultForHelper[%s]:userId[%s],ret[%s]",  resultForHelper,id,WfUtils.listToString(userIds,",")));
        return userIds;
    }
}

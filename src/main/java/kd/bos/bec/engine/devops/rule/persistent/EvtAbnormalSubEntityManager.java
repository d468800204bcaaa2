package kd.bos.bec.engine.devops.rule.persistent;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Loads and stores the abnormal subscriptions; relieved ones move to evt_hiabnormalsubs.
 */
public interface EvtAbnormalSubEntityManager extends EntityManager<EvtAbnormalSubEntity> {

    /**
     * The ids of the subscriptions marked with the deal option and not relieved yet.
     */
    List<Long> findAbnormalSubsIdByDealOption(String dealOption);

    /**
     * Copies the record into the history and removes it from the current marks.
     */
    void moveToHistory(EvtAbnormalSubEntity entity);
}

package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A subscription marked abnormal by a devops rule (evt_abnormalsubs). subState is "1" while
 * marked, "2" while its relief is pending and "0" once relieved.
 */
public interface EvtAbnormalSubEntity extends Entity {

    Long getSubscriptionId();

    void setSubscriptionId(Long subscriptionId);

    void setRuleId(Long ruleId);

    String getDealOption();

    void setDealOption(String dealOption);

    void setExplain(LocaleString explain);

    String getSubState();

    void setSubState(String subState);

    void setMarkDate(Date markDate);

    void setRelieveDate(Date relieveDate);

    void setRelieveType(String relieveType);

    void setRelieverId(Long relieverId);

    void setRelieverName(ILocaleString relieverName);
}

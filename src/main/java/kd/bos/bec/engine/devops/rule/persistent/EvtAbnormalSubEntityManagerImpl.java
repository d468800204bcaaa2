/*
 * Manages abnormal subscription marks in evt_abnormalsubs on top of the base entity manager, which
 * it tells the entity class and table to use. It lists the distinct subscription ids still open
 * under a deal option. It also moves a mark into the evt_hiabnormalsubs history by copying the
 * shared fields into a new record, saving that record and then deleting the original.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Abnormal subscription manager (evt_abnormalsubs, history in evt_hiabnormalsubs).
 */
public class EvtAbnormalSubEntityManagerImpl extends AbstractEntityManager<EvtAbnormalSubEntity>
        implements EvtAbnormalSubEntityManager {

    private static final String HISTORY = "evt_hiabnormalsubs";

    public EvtAbnormalSubEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends EvtAbnormalSubEntity> getManagedEntityClass() {
        return EvtAbnormalSubEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "evt_abnormalsubs";
    }

    @Override
    public List<Long> findAbnormalSubsIdByDealOption(String dealOption) {
        QFilter filter = new QFilter(EventRuleConstants.DEALOPTION, "=", dealOption);
        // A mark counts as open only while relieveDate is null.
        filter.and(new QFilter("relieveDate", "is null", null));
        List<Long> ids = new ArrayList<>();
        for (EvtAbnormalSubEntity entity : findByQueryFilters(new QFilter[] {filter})) {
            // Null ids are skipped and duplicates dropped, keeping the first-seen order; for
            // example, marks for 5, 7, 5 give [5, 7].
            if (entity.getSubscriptionId() != null && !ids.contains(entity.getSubscriptionId())) {
                ids.add(entity.getSubscriptionId());
            }
        }
        return ids;
    }

    @Override
    public void moveToHistory(EvtAbnormalSubEntity entity) {
        DynamicObject source = entity.getDynamicObject();
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORY);
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            // Only properties that the history type also declares are copied, matched by name, so
            // a field present on one side only is left out instead of being set on a type that
            // lacks it.
            if (history.getDataEntityType().getProperties().get(property.getName()) != null) {
                history.set(property.getName(), source.get(property.getName()));
            }
        }
        // The history record is saved before the current mark is deleted; if the delete then
        // failed, the mark would exist in both tables rather than in neither.
        SaveServiceHelper.save(new DynamicObject[] {history});
        delete(entity);
    }
}

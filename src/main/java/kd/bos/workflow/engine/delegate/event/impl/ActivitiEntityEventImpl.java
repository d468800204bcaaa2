/*
 * Holds the entity, or a batch of entities, that an engine event is about, along with the event
 * type passed to the parent event. Each constructor sets only its own fields, so for a single
 * entity getEntities and getReferenceData return null, and for a batch getEntity returns null.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ActivitiEntityEventImpl extends ActivitiEventImpl implements ActivitiEntityEvent {

    protected Object entity;
    protected Object[] entities;
    protected Map<String, Object> referenceData;

	public ActivitiEntityEventImpl(Object entity, ActivitiEventType eventType) {
		super(eventType);
		if (entity == null) {
			throw new WFIllegalArgumentException("Entity cannot be null.");
		}
		this.entity = entity;
	}

	public ActivitiEntityEventImpl(Object[] entities, ActivitiEventType eventType, Map<String, Object> refData) {
		super(eventType);
		// A batch must hold at least one entity, but unlike the single form the reference data may
		// be null.
		if (entities.length == 0) {
			throw new WFIllegalArgumentException("entities is empty.");
		}
		this.entities = entities;
		this.referenceData = refData;
	}

	@Override
	public Object getEntity() {
		return entity;
	}

    @Override
    public Object[] getEntities() {
        return entities;
    }

    @Override
    public Map<String, Object> getReferenceData() {
        return referenceData;
    }




}

/*
 * Process template lookups on top of the generic entity manager: one template by id, several by a
 * collection of ids, or all templates of a category. The last two also take a fields argument.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.Collection;
import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcTemplateEntity records.
 */
public interface ProcTemplateEntityManager extends EntityManager<ProcTemplateEntity> {

    ProcTemplateEntity getProcTemplateById(Long templateId);

    List<ProcTemplateEntity> getProcTemplatesByIds(Collection<Long> templateIds, String fields);

    List<ProcTemplateEntity> getProcTemplatesByCategoryId(Long categoryId, String fields);
}

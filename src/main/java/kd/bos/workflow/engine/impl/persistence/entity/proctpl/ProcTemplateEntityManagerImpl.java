/*
 * Loads and deletes process templates for the workflow engine through the shared query machinery
 * of AbstractEntityManager. Queries are built with createQueryBuilder, narrowed by filters, and
 * run through findByQueryBuilder. Id lookups pass a cache matcher together with the same key used
 * in the filter, while the category lookup runs without one. Deleting a template also deletes its
 * resource record first.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcTemplateByIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcTemplatesByIdsMatcher;

/**
 * data process handler
 */
public class ProcTemplateEntityManagerImpl extends AbstractEntityManager<ProcTemplateEntity> 
							 		   implements ProcTemplateEntityManager  {
	
	//cached entity matcher
	private CachedEntityMatcher<ProcTemplateEntity> procTemplateByIdMatcher = new ProcTemplateByIdMatcher();
	/**
	 * Each matcher is used by one lookup method and receives the same id or id collection as that
	 * method's filter.
	 */
	private CachedEntityMatcher<ProcTemplateEntity> procTemplatesByIdsMatcher = new ProcTemplatesByIdsMatcher();
	
	public ProcTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/*
	 * @see kd.bos.workflow.engine.impl.persistence.entity.AbstractManager#getManagedEntityClass()
	 */
	@Override
	public Class<? extends ProcTemplateEntity> getManagedEntityClass() {
		// Names ProcTemplateEntityImpl as the managed class, whose accessors read the properties
		// listed in getSelectFields.
		return ProcTemplateEntityImpl.class;
	}

	/* 
	 * @see kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager#getSelectFields()
	 */
	@Override
    public String getSelectFields() {
        // Twenty placeholders take twenty names, the same set that getPersistentState writes.
        // Adding a field means adding both a placeholder and a name: String.format ignores an
        // extra argument and throws MissingFormatArgumentException for a missing one.
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
        					 "createDate", "modifyDate",
        					 ProcTemplateEntityConstants.NAME, ProcTemplateEntityConstants.NUMBER, ProcTemplateEntityConstants.IDENTIFICATION,
        					 ProcTemplateEntityConstants.ENTITY, ProcTemplateEntityConstants.DESCRIPTION, ProcTemplateEntityConstants.LEVEL,
        					 ProcTemplateEntityConstants.CATEGORY, ProcTemplateEntityConstants.ORG, 
        					 ProcTemplateEntityConstants.CREATORID, ProcTemplateEntityConstants.MODIFIERID,
        					 ProcTemplateEntityConstants.PARENTID, ProcTemplateEntityConstants.RESOURCEID, ProcTemplateEntityConstants.COPYFROM,
        					 ProcTemplateEntityConstants.PROCESSTYPE, ProcTemplateEntityConstants.STATUS, ProcTemplateEntityConstants.PRESET,
        					 ProcTemplateEntityConstants.PARENTVERSION, ProcTemplateEntityConstants.BIZAPP);
	}
	
	/* 
	 * @see kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager#delete(kd.bos.workflow.engine.impl.persistence.entity.Entity)
	 */
	@Override
	public void delete(ProcTemplateEntity entity) {
		// The resource id is read while the entity is still intact, and its resource is deleted
		// before the template row itself.
		Long resourceId = entity.getResourceId();
        getResourceEntityManager().delete(resourceId);
        
        super.delete(entity);
	}

	/*
	 * @see kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager#getProcTemplateById(java.lang.Long)
	 */
	@Override
	public ProcTemplateEntity getProcTemplateById(Long templateId) {
		     	 
    	EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder();
    	queryBuilder.addFilter("id", templateId);
		// Only the first result is returned, or null when nothing matches.
		List<ProcTemplateEntity> list = findByQueryBuilder(queryBuilder, procTemplateByIdMatcher, templateId, true);
		if (!list.isEmpty()) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/*
	 * @see kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager#getProcTemplatesByIds(java.util.Collection, java.lang.String)
	 */
	@Override
	public List<ProcTemplateEntity> getProcTemplatesByIds(Collection<Long> templateIds, String fields) {
		EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder().addFilter("id", "in", templateIds);
		// A null fields string keeps the builder's default select list; otherwise only the given
		// fields are selected.
		if (fields != null) {
			queryBuilder.setSelectFields(fields);
		}
		
		return findByQueryBuilder(queryBuilder, procTemplatesByIdsMatcher, templateIds, true);
	}

	/*
	 * @see kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager#getProcTemplatesByCategoryId(java.lang.Long, java.lang.String)
	 */
	@Override
	public List<ProcTemplateEntity> getProcTemplatesByCategoryId(Long categoryId, String fields) {
		EntityQueryBuilder<ProcTemplateEntity> queryBuilder = createQueryBuilder();
		if (fields != null) {
			queryBuilder.setSelectFields(fields);
		}
		// Uses the one-argument query form with no cache matcher, filtering only on the category
		// reference.
		queryBuilder.addFilter(ProcTemplateEntityConstants.CATEGORY, categoryId);
		
		return findByQueryBuilder(queryBuilder);
	}
}

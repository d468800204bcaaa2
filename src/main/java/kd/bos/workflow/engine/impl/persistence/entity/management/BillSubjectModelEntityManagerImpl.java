/*
 * Loads bill-subject records as BillSubjectModelEntityImpl instances. Each lookup builds a single
 * equality filter with the inherited query builder and fetches one row using the column list from
 * getSelectFields. The three lookups differ only in the column they match: bill id, entity number
 * or primary key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BillSubjectModelEntityManagerImpl extends AbstractEntityManager<BillSubjectModelEntity>
  implements BillSubjectModelEntityManager
{
  public BillSubjectModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration)
  {
    super(processEngineConfiguration);
  }

  public Class<? extends BillSubjectModelEntity> getManagedEntityClass()
  {
    // Names the implementation class this manager uses for its entities.
    return BillSubjectModelEntityImpl.class;
  }

  @Override
  public String getSelectFields()
  {
	  // All three finders pass this list, so it decides which columns they fetch.
	  return "id,billid,billname,subjectshowname,billsubject,sample,entityNumber,formKey,formKeyName,billSubjectMobName,billSubjectMob,billsubjectname,creatorid,createdate,modifierid,modifydate,mainfield,biztraceno,biztracenodesc,pushstatusplugin,permissionsplugin, mobileFormKey, mobileFormKeyName,referorganization,businessFieldMappingInfo,bizapp,filterapprovalrecordplg,viewchatflowpermplugin,configstr";
  }

public BillSubjectModelEntity findBillSubjectByBillId(String billId)
  {
    EntityQueryBuilder<BillSubjectModelEntity> eb = this.createQueryBuilder().addFilter("billid", "=", billId);
    return this.findOneByCondition(eb.getFilters(), this.getSelectFields(), null);
  }

  public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber)
  {
    EntityQueryBuilder<BillSubjectModelEntity> eb = this.createQueryBuilder().addFilter("entityNumber", "=", entityNumber);
    return this.findOneByCondition(eb.getFilters(), this.getSelectFields(), null);
  }

  public BillSubjectModelEntity findBillSubjectByBillPKId(String pkId)
  {
    // Long.valueOf parses pkId, so a null or non-numeric string throws NumberFormatException
    // before any query is built; "42" becomes the filter id = 42L.
    EntityQueryBuilder<BillSubjectModelEntity> eb = this.createQueryBuilder().addFilter("id", "=", Long.valueOf(pkId));
    return this.findOneByCondition(eb.getFilters(), this.getSelectFields(), null);
  }
}

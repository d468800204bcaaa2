/*
 * Declares the storage operations for bill subject models, with three single-record lookups: by
 * bill id, by entity number and by the bill's primary key id, each returning one entity rather
 * than a list.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds BillSubjectModelEntity records.
 */
public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {

    BillSubjectModelEntity findBillSubjectByBillId(String billId);

    BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber);

    BillSubjectModelEntity findBillSubjectByBillPKId(String pkId);
}

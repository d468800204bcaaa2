package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import kd.bos.algo.DataSet;

/**
 * One query of history data in one storage.
 */
public interface ISelector {

    String getSeparateStorageKey();

    DataSet select();

    /** How many rows the query finds. */
    int count();
}

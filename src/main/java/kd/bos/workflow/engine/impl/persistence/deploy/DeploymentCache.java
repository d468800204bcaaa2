package kd.bos.workflow.engine.impl.persistence.deploy;

/**
 * Deployed objects kept in memory by id.
 */
public interface DeploymentCache<T> {

    T get(String id);

    void add(String id, T object);

    /** Drops the entry of the id, given as a number or as text. */
    void remove(Object id);

    void clear();
}

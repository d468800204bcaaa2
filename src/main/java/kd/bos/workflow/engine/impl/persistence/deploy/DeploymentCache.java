package kd.bos.workflow.engine.impl.persistence.deploy;

/**
 * Deployed objects kept in memory by id.
 */
public interface DeploymentCache<T> {

    T get(Long id);

    void add(Long id, T object);

    void remove(Long id);
}

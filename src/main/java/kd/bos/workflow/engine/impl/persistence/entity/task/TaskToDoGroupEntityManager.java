/*
 * Declares a lookup of to-do groups by their rule string, on top of the generic EntityManager
 * operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskToDoGroupEntity records.
 */
public interface TaskToDoGroupEntityManager extends EntityManager<TaskToDoGroupEntity> {

    List<TaskToDoGroupEntity> getTaskToDoGroupEntityByRule(String groupRule);
}

package kd.bos.workflow.engine.extitf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of a plug-in method that carries the entity number, for calls whose
 * arguments hold no bill, task or execution to read it from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface EntityNumberParam {
}

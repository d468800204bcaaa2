/*
 * Declares a marker annotation for fields. It has no elements and is retained at runtime for
 * reflection.
 */
package kd.bos.workflow.engine.impexp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ReferenceBaseData {
}

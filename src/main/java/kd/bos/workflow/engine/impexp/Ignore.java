/*
 * Declares a field marker annotation with no elements, retained at runtime for reflective lookup.
 */
package kd.bos.workflow.engine.impexp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Ignore {
}

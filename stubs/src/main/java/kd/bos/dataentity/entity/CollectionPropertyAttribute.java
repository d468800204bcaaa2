/* Stand-in for the host platform's mark of a bean getter as a serialized collection property. */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface CollectionPropertyAttribute {
    String name() default "";

    Class<?> collectionItemPropertyType() default Object.class;
}

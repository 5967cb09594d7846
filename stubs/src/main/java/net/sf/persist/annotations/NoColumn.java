// Stand-in for the net.sf.persist library (annotation net.sf.persist.annotations.NoColumn), not served by the registry.
// Written from its callers: a getter or setter so marked is not a column.
package net.sf.persist.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoColumn {
}

// Stand-in for the net.sf.persist library (annotation net.sf.persist.annotations.NoTable), not served by the registry.
// Written from its callers: a class so marked has no table of its own; it only receives query results.
package net.sf.persist.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoTable {
}

// Stand-in for the net.sf.persist library (annotation net.sf.persist.annotations.Table), not served by the registry.
// Written from its callers: names the table a mapped class is stored in.
package net.sf.persist.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();
}

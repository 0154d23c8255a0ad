// Stand-in for vinject's record of a library that the root class is built against.
package net.zenvanor.vinject.annotation.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TemplateDependency {

    String groupId();

    String artifactId();

    String version();
}

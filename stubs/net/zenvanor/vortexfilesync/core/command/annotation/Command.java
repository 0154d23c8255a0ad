// Stand-in for VortexCore's mark on a command class: its name and aliases.
package net.zenvanor.vortexfilesync.core.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {

    String value();

    String[] aliases() default {};
}

// Stand-in for vinject's mark on an entity class, mapped to a table.
package net.zenvanor.vinject.annotation.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {

    /**
     * The table; its columns are named as the fields.
     */
    String value();
}

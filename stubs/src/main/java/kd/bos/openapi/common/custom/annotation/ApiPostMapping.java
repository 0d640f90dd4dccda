/*
 * Stand-in for the platform's OpenAPI annotation, so the project runs here; it is read at run
 * time.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {

    String value();
}

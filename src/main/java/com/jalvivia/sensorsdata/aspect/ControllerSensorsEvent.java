/*
 * Marks a controller method whose normal return produces an analytics event; the value is the
 * event name, "default" if not given.
 */
package com.jalvivia.sensorsdata.aspect;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ControllerSensorsEvent {
    String value() default "default";
}

package com.drabelor.flow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Mark this field as a target for data binding */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BoundField {

    // The key Syringe looks up. If one class repeats a key, only one field stays reachable.
    String value();

}

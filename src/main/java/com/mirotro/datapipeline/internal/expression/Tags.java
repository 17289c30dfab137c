/*
 * Declares a method annotation that holds an array of Tag values. The array is empty by default
 * and can be read through reflection at runtime.
 */
package com.mirotro.datapipeline.internal.expression;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface Tags {
    public com.mirotro.datapipeline.internal.expression.Tag[] value() default {};
}

package com.ralrerix.android.utils.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tags a class or method with the log feature (and detail feature) that its log lines belong to.
 * LogTagResolver reads it at run time from the frames of a stack trace; InitValue means "not set".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MSTRLogInclude {
    MSTRLogFeature tag() default MSTRLogFeature.InitValue;

    MSTRLogDetailFeature detailTag() default MSTRLogDetailFeature.InitValue;
}

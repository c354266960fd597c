package app.serial;

import java.lang.annotation.ElementType;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;
import kotlin.annotation.Retention;
import kotlin.annotation.Target;

/**
 * RUNTIME retention in both the Kotlin and Java forms keeps the annotation visible to
 * getAnnotation during Gson serialization.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(allowedTargets = AnnotationTarget.FIELD)
@java.lang.annotation.Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.FIELD)
public @interface  SkipSerialization {}

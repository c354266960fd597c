package app.serial;

import java.lang.annotation.ElementType;
import java.lang.annotation.RetentionPolicy;

/**
 * RUNTIME retention keeps the annotation visible to getAnnotation during Gson serialization.
 */
@java.lang.annotation.Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.FIELD)
public @interface  SkipSerialization {}

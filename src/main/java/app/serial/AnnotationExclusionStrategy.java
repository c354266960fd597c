/*
 * Gson exclusion strategy that drops fields marked with SkipSerialization and never excludes whole
 * classes.
 */
package app.serial;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.jetbrains.annotations.Nullable;

public final class AnnotationExclusionStrategy implements ExclusionStrategy {
  public final boolean shouldSkipField(@Nullable FieldAttributes f) {
    if (f != null) {
      return f.getAnnotation(SkipSerialization.class) != null;
    }
    
    // A null field description is kept rather than skipped.
    return false;
  }

  public final boolean shouldSkipClass(@Nullable Class clazz) {
    return false;
  }
}

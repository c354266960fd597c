/*
 * Wraps any string-keyed map and forwards every Map operation to it, so writes through the wrapper
 * change the wrapped map and the reverse. putValue returns the wrapper for chaining, getString
 * turns any stored value into its String form, and getValueMap views a nested plain map as a
 * ValueMap subclass. Subclasses such as Traits and Properties reuse this over their own delegates.
 */
package io.vallavik.sdk.internal;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of payload values over a delegate map, with typed getters.
 */
public class ValueMap implements Map<String, Object> {
  private final Map<String, Object> delegate;

  public ValueMap() {
    this(new LinkedHashMap<String, Object>());
  }

  public ValueMap(Map<String, Object> delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("Null map");
    }
    this.delegate = delegate;
  }

  /**
   * Returns this rather than the previous value, so puts chain; Kotlin callers cast back, as in
   * Properties().putValue("price", 9.5) as Properties.
   */
  public ValueMap putValue(String key, Object value) {
    delegate.put(key, value);
    return this;
  }

  /**
   * Uses String.valueOf, so a stored 9.5 comes back as "9.5"; a missing key or a stored null gives
   * null.
   */
  public String getString(String key) {
    Object value = get(key);
    return value == null ? null : String.valueOf(value);
  }

  public ValueMap getValueMap(Object key) {
    return getValueMap(String.valueOf(key), ValueMap.class);
  }

  /** Returns the stored value as clazz, building one over a stored plain map. */
  @SuppressWarnings("unchecked")
  public <T extends ValueMap> T getValueMap(String key, Class<T> clazz) {
    Object value = get(key);
    if (clazz.isInstance(value)) {
      return (T) value;
    }
    // An absent key, or a value that is neither clazz nor a Map, gives null.
    if (!(value instanceof Map)) {
      return null;
    }
    try {
      // The subclass needs a constructor taking one Map, as ValueMap(Map) has; without one the
      // call ends in AssertionError rather than null.
      Constructor<T> constructor = clazz.getDeclaredConstructor(Map.class);
      constructor.setAccessible(true);
      return constructor.newInstance(value);
    } catch (Exception e) {
      throw new AssertionError("Could not create instance of " + clazz.getCanonicalName() + ".\n" + e);
    }
  }

  @Override public int size() { return delegate.size(); }
  @Override public boolean isEmpty() { return delegate.isEmpty(); }
  @Override public boolean containsKey(Object key) { return delegate.containsKey(key); }
  @Override public boolean containsValue(Object value) { return delegate.containsValue(value); }
  @Override public Object get(Object key) { return delegate.get(key); }
  @Override public Object put(String key, Object value) { return delegate.put(key, value); }
  @Override public Object remove(Object key) { return delegate.remove(key); }
  @Override public void putAll(Map<? extends String, ?> map) { delegate.putAll(map); }
  @Override public void clear() { delegate.clear(); }
  @Override public Set<String> keySet() { return delegate.keySet(); }
  @Override public Collection<Object> values() { return delegate.values(); }
  @Override public Set<Entry<String, Object>> entrySet() { return delegate.entrySet(); }
  /**
   * Equal to any map with the same entries, not only to another ValueMap.
   */
  @Override public boolean equals(Object other) { return other == this || delegate.equals(other); }
  @Override public int hashCode() { return delegate.hashCode(); }
  @Override public String toString() { return delegate.toString(); }
}

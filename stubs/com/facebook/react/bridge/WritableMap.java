// Stand-in for React Native's WritableMap (the host framework is not on the JVM): a plain map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableMap extends LinkedHashMap<String, Object> {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putArray(String key, WritableArray value) {
    put(key, value);
  }
}

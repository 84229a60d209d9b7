// Stand-in for React Native's WritableArray (the host framework is not on the JVM): a plain list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
  public void pushMap(WritableMap value) {
    add(value);
  }
}

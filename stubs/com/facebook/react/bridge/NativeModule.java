// Stand-in for React Native's NativeModule (the host framework is not on the JVM).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}

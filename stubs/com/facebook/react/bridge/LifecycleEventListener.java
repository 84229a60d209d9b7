// Stand-in for React Native's LifecycleEventListener (the host framework is not on the JVM).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}

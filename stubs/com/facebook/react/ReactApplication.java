// Stand-in for React Native's ReactApplication (the host framework is not on the JVM).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}

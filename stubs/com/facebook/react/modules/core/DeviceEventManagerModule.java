// Stand-in for React Native's DeviceEventManagerModule (the host framework is not on the JVM).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** Device events for the JavaScript side. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}

// Stand-in for React Native's ReactApplicationContext (the host framework is not on the JVM): the
// context of the one React instance. It holds the native modules, passes activity lifecycle and
// results to the listeners, and hands device events and headless tasks to the JavaScript side,
// whose part the example or a test plays.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ReactApplicationContext extends ContextWrapper {
  private final CopyOnWriteArrayList<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<RCTDeviceEventEmitter> jsEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> modules = new ConcurrentHashMap<>();
  private final Map<String, Consumer<WritableMap>> jsTasks = new ConcurrentHashMap<>();
  private final RCTDeviceEventEmitter deviceEventEmitter = (eventName, data) -> {
    for (RCTDeviceEventEmitter listener : jsEventListeners) {
      listener.emit(eventName, data);
    }
  };
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void addNativeModule(NativeModule module) {
    modules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.addIfAbsent(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.addIfAbsent(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** The instance lives as long as the process. */
  public boolean hasActiveReactInstance() {
    return true;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(deviceEventEmitter);
  }

  public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
    Activity activity = currentActivity;
    if (activity == null) throw new IllegalStateException("No current activity");
    activity.startActivityForResult(intent, requestCode, options);
    return true;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    currentActivity = null;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** The JavaScript side: its listener for device events. */
  public void addJSEventListener(RCTDeviceEventEmitter listener) {
    jsEventListeners.addIfAbsent(listener);
  }

  /** The JavaScript side: a headless task, as AppRegistry registers it. */
  public void registerHeadlessTask(String taskKey, Consumer<WritableMap> task) {
    jsTasks.put(taskKey, task);
  }

  public void runHeadlessTask(String taskKey, WritableMap data) {
    Consumer<WritableMap> task = jsTasks.get(taskKey);
    if (task != null) task.accept(data);
  }
}

package com.ixsatec;

import android.content.Intent;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/** Runs the app's JavaScript print task for an order event that arrived while no screen is active. */
public class PrintStationPrintTaskService extends HeadlessJsTaskService {
  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    if (intent == null || intent.getExtras() == null) return null;
    WritableMap data = Arguments.createMap();
    data.putString("event", intent.getStringExtra("event"));
    data.putString("data", intent.getStringExtra("data"));
    data.putString("config", PrintStationPrefs.configJson(this));
    return new HeadlessJsTaskConfig("PrintStationPrintTask", data, 60000, true);
  }
}

/*
 * Static accessors over one private SharedPreferences file named print_station, holding the
 * listening flag, the stream url and API key, and the station config JSON. Writes go through
 * apply, which changes the in-memory values at once and saves to disk in the background. Reads
 * return false or null for anything never saved.
 */
package com.ixsatec;

import android.content.Context;
import android.content.SharedPreferences;

/** Saved settings: the listening choice, the order stream and the station config. */
public final class PrintStationPrefs {
  private static final String FILE = "print_station";
  private static final String LISTENING = "listening";
  private static final String STREAM_URL = "stream_url";
  private static final String API_KEY = "api_key";
  private static final String CONFIG_JSON = "config_json";

  private PrintStationPrefs() {}

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static void setListening(Context context, boolean listening) {
    prefs(context).edit().putBoolean(LISTENING, listening).apply();
  }

  public static boolean isListening(Context context) {
    return prefs(context).getBoolean(LISTENING, false);
  }

  /**
   * Url and key go in one edit, so they are replaced together.
   */
  public static void saveStream(Context context, String url, String apiKey) {
    prefs(context).edit().putString(STREAM_URL, url).putString(API_KEY, apiKey).apply();
  }

  public static String streamUrl(Context context) {
    return prefs(context).getString(STREAM_URL, null);
  }

  public static String apiKey(Context context) {
    return prefs(context).getString(API_KEY, null);
  }

  public static void saveConfigJson(Context context, String configJson) {
    prefs(context).edit().putString(CONFIG_JSON, configJson).apply();
  }

  public static String configJson(Context context) {
    return prefs(context).getString(CONFIG_JSON, null);
  }
}

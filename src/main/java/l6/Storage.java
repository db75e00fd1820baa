/*
 * Wraps the galberia_storage SharedPreferences file as a string key-value store. Writes go through
 * apply(), so they are visible in memory at once and reach the disk later. Reading a missing key
 * gives null.
 */
package l6;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
  private final SharedPreferences preferences;

  private Storage(Context context) {
    preferences = context.getSharedPreferences("galberia_storage", Context.MODE_PRIVATE);
  }

  /**
   * Uses the application context, so every Context passed in reaches the same file.
   */
  public static Storage from(Context context) { return new Storage(context.getApplicationContext()); }

  public void putString(String key, String value) { preferences.edit().putString(key, value).apply(); }

  public void remove(String key) { preferences.edit().remove(key).apply(); }

  public String getString(String key) { return preferences.getString(key, null); }
}

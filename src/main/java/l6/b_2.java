package l6;

import android.content.Context;
import android.content.SharedPreferences;

public class b_2 {
  private final SharedPreferences preferences;

  private b_2(Context context) {
    preferences = context.getSharedPreferences("galberia_storage", Context.MODE_PRIVATE);
  }

  public static b_2 d(Context context) { return new b_2(context.getApplicationContext()); }

  public void a(String key, String value) { preferences.edit().putString(key, value).apply(); }

  public void b(String key) { preferences.edit().remove(key).apply(); }

  public String c(String key) { return preferences.getString(key, null); }
}

/*
 * Holds the current server base URL in a static field. load() fills it from the stored
 * GALBERIA_ADMIN_URL, or from prod_url when that value is missing or empty.
 */
package h6;

import android.content.Context;
import android.text.TextUtils;

import com.galberia.rnpc.R;

public class ApiURL {
  /**
   * The value is "" until load() runs, which happens in the Application's onCreate.
   */
  private static String url = "";

  public static String get() { return url; }

  public static void load(Context context) {
    String storedURL = l6.Storage.from(context).getString("GALBERIA_ADMIN_URL");
    url = !TextUtils.isEmpty(storedURL) ? storedURL : context.getString(R.string.prod_url);
  }
}

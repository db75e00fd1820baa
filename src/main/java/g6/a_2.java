/*
 * The Application object. On start it stores itself as the static instance that c() returns. It
 * then loads the server URL through ApiURL and derives the production flag that k() reports.
 */
package g6;

import android.app.Application;

import com.galberia.rnpc.R;

public class a_2 extends Application {
  private static a_2 instance;
  private boolean isProduction;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    h6.ApiURL.load(this);
    q();
  }

  public static a_2 c() { return instance; }

  public String d() { return getPackageName(); }

  public l6.Storage getStorage() { return l6.Storage.from(this); }

  public boolean k() { return isProduction; }

  public void q() {
    // The flag is true only while the current ApiURL equals prod_url exactly. Call q() again
    // whenever ApiURL changes, or the flag keeps its old value.
    isProduction = h6.ApiURL.get().equals(getString(R.string.prod_url));
  }
}

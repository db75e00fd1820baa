/*
 * An Activity that returns the default_web_client_id string resource for Google sign-in.
 */
package f6;

import android.app.Activity;

import com.galberia.rnpc.R;

public class c_2 extends Activity {
  public String getGoogleWebClientID() { return getString(R.string.default_web_client_id); }
}

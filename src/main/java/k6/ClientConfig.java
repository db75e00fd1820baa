/*
 * Pairs a Bundle of request headers with a URL. ApiHelpers creates these values, and nothing can
 * change them after construction.
 */
package k6;

import android.os.Bundle;

public class ClientConfig {
  private final Bundle headers;
  private final String url;

  public ClientConfig(Bundle headers, String url) {
    this.headers = headers;
    this.url = url;
  }

  public Bundle getHeaders() { return headers; }

  public String getURL() { return url; }
}

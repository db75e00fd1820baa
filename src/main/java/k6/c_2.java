package k6;

import android.os.Bundle;

public class c_2 {
  private final Bundle headers;
  private final String url;

  public c_2(Bundle headers, String url) {
    this.headers = headers;
    this.url = url;
  }

  public Bundle a() { return headers; }

  public String b() { return url; }
}

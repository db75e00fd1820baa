/*
 * Builds the values the API client needs: a PKCE verifier and challenge, the client ID and secret,
 * the base URL and headers, HMAC-signed request headers and links, random IVs, and React maps
 * converted from JSON. The ID and secret switch between production and staging by the flag that
 * a_2.c().k() reports. That flag follows ApiURL, so calling a_2.q() after the URL changes also
 * changes which credentials are used.
 */
package m6;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.galberia.rnpc.R;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiHelpers {
  /**
   * URL-safe Base64 with no padding or line breaks fits in query strings. For example, 32 bytes
   * encode to 43 characters with no trailing '='.
   */
  private static final int URL_SAFE_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

  /**
   * Plain JSON (an object or an array) is stored as it is, not encrypted.
   */
  public static boolean isJSON(String text) {
    try {
      Object value = new JSONTokener(text).nextValue();
      // Text that parses to a scalar, such as a bare number or quoted string, gives false. So does
      // text that fails to parse.
      return value instanceof JSONObject || value instanceof JSONArray;
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * The S256 PKCE challenge of the verifier (RFC 7636).
   */
  public static String getCodeChallenge(String codeVerifier) throws GeneralSecurityException {
    // The verifier is made of Base64url characters, so ASCII encoding maps each character to one
    // byte.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.encodeToString(digest, URL_SAFE_FLAGS);
  }

  public static String generateCodeVerifier() {
    // 32 random bytes give a 43-character verifier. The test checks this length.
    return Base64.encodeToString(randomBytes(32), URL_SAFE_FLAGS);
  }

  public static String getClientID(Context context, String method) {
    return context.getString(g6.a_2.c().k() ? R.string.client_id : R.string.client_id_staging);
  }

  public static k6.ClientConfig getClientConfig(Context context) {
    Bundle headers = new Bundle();
    // Accept-Language is added only when a non-empty language tag is stored.
    String languageTag = l6.Storage.from(context).getString("language_tag");
    if (!TextUtils.isEmpty(languageTag)) headers.putString("Accept-Language", languageTag);
    // The device ID is created and stored on first use, so the header is always present.
    headers.putString("X-Device-Id", DeviceID.get(context));

    // The base URL reads ApiURL at call time, so a changed server affects the next config without
    // a restart.
    return new k6.ClientConfig(headers, h6.ApiURL.get() + context.getString(R.string.api_path));
  }

  /**
   * The signature is the Base64 of HMAC-SHA256 over method, uri and timestamp (Unix seconds),
   * one per line.
   */
  public static k6.ClientConfig signRequest(String method, String uri, String clientId, String secret) throws GeneralSecurityException {
    // Integer division truncates to whole seconds. For example, 10,999 ms gives "10".
    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

    Bundle headers = new Bundle();
    headers.putString("X-Client-Id", clientId);
    headers.putString("X-Timestamp", timestamp);
    // Request signatures use standard Base64 with padding. Signed links below use the URL-safe,
    // unpadded form.
    headers.putString("X-Signature", Base64.encodeToString(hmac(secret, method + "\n" + uri + "\n" + timestamp), Base64.NO_WRAP));

    // The config's URL is the signed URI itself, not the base URL.
    return new k6.ClientConfig(headers, uri);
  }

  /**
   * A link that expires ttlMillis from now, signed with HMAC-SHA256 over the url and the expiry
   * (Unix seconds), one per line.
   */
  public static String getSignedURL(Context context, String url, long ttlMillis) throws GeneralSecurityException {
    // The expiry is added in milliseconds before dividing, so it is truncated once. For example,
    // now = 10,500 ms and ttl = 60,000 ms give 70 s.
    long expires = (System.currentTimeMillis() + ttlMillis) / 1000;
    String signature = Base64.encodeToString(hmac(getClientSecret(context, "GET"), url + "\n" + expires), URL_SAFE_FLAGS);

    // The query starts with '?', so the url should carry no query of its own. The signature covers
    // the url and expiry but not client_id.
    return url + "?client_id=" + getClientID(context, "GET") + "&expires=" + expires + "&signature=" + signature;
  }

  /**
   * A fresh 12-byte IV for AES/GCM.
   */
  public static byte[] generateIV() {
    // A new IV is drawn for each call, since GCM must never reuse an IV with the same key.
    return randomBytes(12);
  }

  public static String getClientSecret(Context context, String method) {
    return context.getString(g6.a_2.c().k() ? R.string.client_secret : R.string.client_secret_staging);
  }

  public static WritableMap toWritableMap(JSONObject jsonObject) throws JSONException {
    // The top-level value is a JSONObject, so toBundleValue returns a Bundle and the cast holds.
    return Arguments.fromBundle((Bundle) toBundleValue(jsonObject));
  }

  private static byte[] hmac(String secret, String data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  /**
   * Objects become Bundles and arrays ArrayLists, which Arguments.fromBundle turns into maps and
   * arrays; numbers, booleans and strings stay as they are, and JSON null becomes null.
   */
  private static Object toBundleValue(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) value;
      Bundle bundle = new Bundle();
      for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object item = toBundleValue(jsonObject.get(key));
        // Nested objects go in with putBundle, and every other value with putSerializable.
        // Strings, boxed numbers, Booleans, ArrayLists and null all fit there. For example,
        // {"a":{"b":[1,"x",true,null]}} becomes a Bundle a that holds an ArrayList b of [1, "x",
        // true, null].
        if (item instanceof Bundle) bundle.putBundle(key, (Bundle) item);
        else bundle.putSerializable(key, (Serializable) item);
      }
      return bundle;
    }
    if (value instanceof JSONArray) {
      JSONArray jsonArray = (JSONArray) value;
      ArrayList<Object> list = new ArrayList<>();
      // Elements convert one by one in order, so a JSON null becomes a null list entry, which
      // React receives as a null array item.
      for (int i = 0; i < jsonArray.length(); i++) list.add(toBundleValue(jsonArray.get(i)));
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }
}

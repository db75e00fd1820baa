/*
 * Exposes device, app, storage, cookie, notification, window and Play Store review functions to
 * React Native JavaScript through @ReactMethod entry points, which answer through a Callback, a
 * Promise or not at all. Key-value data goes through l6.Storage, and only the "userData" entry
 * passes through storageCrypter, so saveString and getString must agree on the "SECURE_RANDOM_ID"
 * entry written beside it. The module registers itself as a lifecycle listener so that onHostPause
 * and onHostResume keep mIsInForeground current. promptWithArgs hands that flag to
 * FragmentManagerHelper, and onHostResume asks a fresh helper to show a pending prompt. Cookie
 * clearing can keep consent cookies by reading them before the asynchronous removal and writing
 * them back in its completion callback. Many methods swallow exceptions, so a failure often leaves
 * the callback uninvoked.
 */
package com.galberia.rnpc.bridges;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.galberia.rnpc.R;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import j6.FragmentManagerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import k6.d_2;

import m6.ApiHelpers;
import m6.DeviceID;

import org.json.JSONObject;

@ReactModule(name = "GalberiaNativeComm")
public class GalberiaNativeComm extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * Cookie-name prefix that marks a cookie to keep in clearCookiesPreservingConsent; startsWith
   * makes the match case-sensitive.
   */
  private static final String COOKIEBOT_NAME_PREFIX = "CookieConsent";
  /**
   * Exported to JavaScript through getConstants: two string event names plus the platform
   * DialogInterface button identifiers, so JS code can use the same button values as the Android
   * dialog API.
   */
  static final Map<String, Object> CONSTANTS = MapBuilder.of("buttonClicked", "buttonClicked", "dismissed", "dismissed", "buttonPositive", DialogInterface.BUTTON_POSITIVE, "buttonNegative", DialogInterface.BUTTON_NEGATIVE, "buttonNeutral", DialogInterface.BUTTON_NEUTRAL);
  private ReactContext reactContext;
  /**
   * Used only for the "userData" key, to encrypt in saveString and decrypt in getString; built
   * once from the application context.
   */
  private l6.StorageCrypter storageCrypter;
  /**
   * Starts true, becomes false in onHostPause and true again in onHostResume; promptWithArgs
   * passes it to FragmentManagerHelper.showPrompt.
   */
  private boolean mIsInForeground;

  public GalberiaNativeComm(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Without this registration the host callbacks never fire, so mIsInForeground would stay true
    // and showPendingPrompt would never be called.
    reactContext.addLifecycleEventListener(this);
    storageCrypter = new l6.StorageCrypter(reactContext);
    // The host counts as foreground until the first pause event arrives.
    mIsInForeground = true;
  }

  @ReactMethod
  private void accessibilityAnnouncement(@NonNull String content) {
    // Does nothing when there is no current activity; otherwise content becomes the text of a
    // TYPE_ANNOUNCEMENT event sent through the accessibility service.
    if (getCurrentActivity() != null) {
      AccessibilityManager accessibilityManager = (AccessibilityManager) getCurrentActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
      AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
      accessibilityEvent.getText().add(content);
      accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
    }
  }

  /**
   * Keeps urls and values as parallel lists: each consent fragment found for domain goes into
   * values at the same index as a copy of domain in urls, and the restore loop pairs them by
   * index. Two consent cookies on one domain add that domain twice.
   */
  private void appendCookiebotConsentPairs(CookieManager cookieManager, String domain, ArrayList<String> urls, ArrayList<String> values) {
    ArrayList<String> cookieValues = extractCookiebotConsentFragments(cookieManager, domain);
    for (String value : cookieValues) {
      urls.add(domain);
      values.add(value);
    }
  }

  /**
   * Reads the raw {@code Cookie} header for {@code url} and returns only the
   * {@code name=value} fragments whose cookie names start with {@value #COOKIEBOT_NAME_PREFIX}.
   */
  private ArrayList<String> extractCookiebotConsentFragments(CookieManager cookieManager, String url) {
    ArrayList<String> fragments = new ArrayList<>();
    try {
      String rawCookies = cookieManager.getCookie(url);
      if (rawCookies == null || rawCookies.isEmpty()) {
        return fragments;
      }
      // getCookie returns one header string such as "a=1; CookieConsent=x; b=2", so splitting on
      // ';' and trimming yields one name=value entry per cookie.
      String[] pairs = rawCookies.split(";");
      for (String pair : pairs) {
        String trimmed = pair.trim();
        int equalsIndex = trimmed.indexOf('=');
        // Drops entries with no '=' (index -1) or an empty name (index 0); for example "=x" is
        // skipped.
        if (equalsIndex <= 0) {
          continue;
        }
        String name = trimmed.substring(0, equalsIndex).trim();
        if (name.startsWith(COOKIEBOT_NAME_PREFIX)) {
          // The whole name=value fragment is kept because setCookie later takes it in that form.
          // The Cookie header carries no path or expiry attributes, so none are carried over.
          fragments.add(trimmed);
        }
      }
    } catch (Exception e) {
    }
    // After an exception this still returns the fragments collected before it, so a bad URL just
    // yields fewer or no kept cookies.
    return fragments;
  }

  /**
   * Returns versionCode as decimal text, or null when the package lookup throws
   * NameNotFoundException.
   */
  private String getAppVersionCode(final Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return String.valueOf(pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  private String getAppVersionName(final Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  private Context getContext() {
    return getReactApplicationContext().getApplicationContext();
  }

  /**
   * Builds a new helper on each call around the activity's platform FragmentManager; callers must
   * handle the null returned when there is no activity.
   */
  @Nullable
  private FragmentManagerHelper getFragmentManagerHelper() {
    Activity activity = getCurrentActivity();

    // getCurrentActivity is non-null when in foreground
    if (activity == null) return null;

    return new FragmentManagerHelper(activity.getFragmentManager(), reactContext);
  }

  /**
   * Parses userData as a JSON object and returns its "id" field as text. Empty input, invalid JSON
   * or a missing "id" all give "". For example {"id":42} gives "42", because JSONObject.getString
   * turns numbers into strings.
   */
  private String getUserID(String userData) {
    String id = "";

    if (!TextUtils.isEmpty(userData)) {
      try {
        JSONObject dataObject = new JSONObject(userData);
        id = dataObject.getString("id");
      } catch (Exception ignore) { }
    }

    return id;
  }

  /**
   * Only ConnectionResult.SUCCESS counts as available; missing, outdated or disabled services make
   * showPlayStoreRatingDialog reject at once.
   */
  private boolean isGooglePlayServicesAvailable(ReactContext reactContext) {
    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactContext);
    return status == ConnectionResult.SUCCESS;
  }

  /**
   * Converts an entry under "current_user": m6.Serialization deserializes it, the result is cast
   * to d_2 and turned into JSON with Gson, and the JSON is written under "userData" without
   * storageCrypter. "current_user" is removed only after that write. A null deserialization result
   * returns null and leaves "current_user" in place.
   */
  private String updateUserData() {
    d_2 galberiaUser = (d_2) m6.Serialization.deserialize(l6.Storage.from(getReactApplicationContext().getApplicationContext()).getString("current_user"));

    if (galberiaUser != null) {
      String jsonAsString = new com.google.gson.Gson().toJson(galberiaUser);

      l6.Storage.from(getReactApplicationContext().getApplicationContext()).putString("userData", jsonAsString);
      l6.Storage.from(getReactApplicationContext().getApplicationContext()).remove("current_user");

      return jsonAsString;
    }

    return null;
  }

  @ReactMethod
  public void checkIfOrientationIsFullUser(Callback callback) {
    try {
      Activity activity = getCurrentActivity();
      if (activity != null) {
        // Reports true only when the requested orientation is exactly
        // SCREEN_ORIENTATION_FULL_USER; other full-sensor or user modes report false.
        int currentOrientation = activity.getRequestedOrientation();
        boolean isFullUser = false;
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
          isFullUser = true;
        }
        callback.invoke(isFullUser);
      } else {
        callback.invoke(false);
      }
    } catch (Exception e) {
      // Stack traces print only when g6.a_2.c().k() returns false; the same guard recurs in most
      // catch blocks below.
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }

      // A missing activity or any exception still answers false, so JS is not left waiting.
      callback.invoke(false);
    }
  }

  @ReactMethod
  public void clearAllStoredData() {
    // Not implemented in Android
  }

  @ReactMethod
  public void clearCookies(final Callback callback) {
    // removeAllCookies is asynchronous, so the flush, the WebStorage wipe and the answer to JS all
    // wait for its completion callback; aBoolean says whether any cookie was removed.
    CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
      @Override
      public void onReceiveValue(Boolean aBoolean) {
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        callback.invoke(aBoolean);
      }
    });
  }

  @ReactMethod
  public void clearCookiesPreservingConsent(ReadableArray urls, final Callback callback) {
    // Consent cookies must be read before removeAllCookies runs, since getCookie has nothing to
    // return afterwards; they are written back inside the completion callback.
    final CookieManager cookieManager = CookieManager.getInstance();

    // setAcceptCookie is app-wide, so this call switches cookie acceptance on for all of the app's
    // WebViews.
    cookieManager.setAcceptCookie(true);
    final ArrayList<String> domains = new ArrayList<>();
    final ArrayList<String> values = new ArrayList<>();

    // A null array and any null, empty or non-string entry are skipped; other entries go unchanged
    // as the URL for both getCookie and the later setCookie.
    if (urls != null) {
      for (int i = 0; i < urls.size(); i++) {
        if (urls.isNull(i)) {
          continue;
        }

        try {
          String domain = urls.getString(i);
          if (domain != null && !domain.isEmpty()) {
            appendCookiebotConsentPairs(cookieManager, domain, domains, values);
          }
        } catch (Exception ignore) {
          // skip invalid entries
        }
      }
    }

    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
      @Override
      public void onReceiveValue(Boolean aBoolean) {
        // This flush persists the emptied store before the restores begin; each setCookie reports
        // asynchronously, and its result is ignored.
        cookieManager.flush();
        for (int j = 0; j < domains.size(); j++) {
          try {
            cookieManager.setCookie(domains.get(j), values.get(j), new ValueCallback<Boolean>() {
              @Override
              public void onReceiveValue(Boolean aBoolean) {
                    // no-op
              }
            });
          } catch (Exception ignore) {
            // continue restoring other entries
          }
        }
        cookieManager.flush();
        // A null removal result is reported as true, so JS always receives a Boolean.
        callback.invoke(aBoolean != null ? aBoolean : true);
      }
    });
  }

  @ReactMethod
  public void clearPushNotificationAndroid() {
    try {
      // cancelAll removes every notification this app has posted, across all channels; failures
      // are only logged.
      NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void createNotificationChannel() {
    try {
      // Create channel to show notifications.
      String channelId = getReactApplicationContext().getString(R.string.notification_channel_id);
      String channelName = getReactApplicationContext().getString(R.string.app_name);
      // The channel ID and display name come from string resources. Calling again with the same ID
      // updates the existing channel's name instead of adding a second channel.
      NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager notificationManager = getReactApplicationContext().getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(notificationChannel);
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void deleteString(String key) {
      l6.Storage.from(getReactApplicationContext().getApplicationContext()).remove(key);
  }

  @ReactMethod
  public void generatePKCE(Promise promise) {
    try {
      // Makes a PKCE pair: the challenge is derived from the verifier by
      // ApiHelpers.getCodeChallenge. JS gets both under code_verifier and code_challenge, or a
      // rejection with code PKCE_ERROR.
      String codeVerifier = ApiHelpers.generateCodeVerifier();
      String codeChallenge = ApiHelpers.getCodeChallenge(codeVerifier);

      WritableMap response = Arguments.createMap();
      response.putString("code_verifier", codeVerifier);
      response.putString("code_challenge", codeChallenge);

      promise.resolve(response);

    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
      promise.reject("PKCE_ERROR", e);
    }
  }

  /**
   * isProduction is true only when h6.ApiURL.get() is non-empty and equals R.string.prod_url. apiURL
   * falls back to that resource. A null context leaves the map empty.
   */
  @ReactMethod
  public void getAppInfo(Callback callback) {
    boolean isProduction = false;
    Context context = getReactApplicationContext();

    if (!TextUtils.isEmpty(h6.ApiURL.get()) && context != null) {
      isProduction = h6.ApiURL.get().equals(context.getString(R.string.prod_url));
    }

    WritableMap info = Arguments.createMap();

    if (context != null) {
      // Manufacturer and model are joined by a hyphen; "Maker" and "M1" give "Maker-M1".
      info.putString("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
      info.putString("systemName", "Android");
      info.putString("systemVersion", Build.VERSION.RELEASE);
      info.putString("appName", context.getString(R.string.app_name));
      info.putString("appVersion", getAppVersionName(context));
      info.putString("appBuildNo", getAppVersionCode(context));
      info.putString("storeID", g6.a_2.c().d());
      // Sent as the text "true" or "false", not as a boolean.
      info.putString("isProduction", String.valueOf(isProduction));
      info.putString("apiURL", !TextUtils.isEmpty(h6.ApiURL.get()) ? h6.ApiURL.get() : context.getString(R.string.prod_url));
      info.putString("galberiaAppDeviceID", DeviceID.get(context));
    }

    callback.invoke(info);
  }

  @ReactMethod
  public void getClientConfig(Callback callback) {
    try {
      // Turns the header Bundle of k6.ClientConfig into a JS map with Arguments.fromBundle and
      // adds the URL under base_url; any exception leaves the callback uninvoked.
      k6.ClientConfig conf = ApiHelpers.getClientConfig(getReactApplicationContext().getApplicationContext());

      WritableMap headers = Arguments.fromBundle(conf.getHeaders());
      WritableMap info = Arguments.createMap();
      info.putMap("headers", headers);
      info.putString("base_url", conf.getURL());

      callback.invoke(info);

    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void getClientInfo(Callback callback) {
    try {
      boolean isProduction = false;
      Context context = getReactApplicationContext();

      if (!TextUtils.isEmpty(h6.ApiURL.get()) && context != null) {
        isProduction = h6.ApiURL.get().equals(context.getString(R.string.prod_url));
      }

      // Picks client_id only when ApiURL equals prod_url, otherwise client_id_staging, so an empty
      // ApiURL selects staging.
      callback.invoke(context.getString(isProduction ? R.string.client_id : R.string.client_id_staging));
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void getCodePushInfo(Callback callback) {
    String c = "";

    callback.invoke(!TextUtils.isEmpty(c));
  }

  @Override
  public Map<String, Object> getConstants() { return CONSTANTS; }

  @ReactMethod
  public void getGoogleWebClientID(Callback callback) {
    try {
      // If the current activity is not an f6.c_2 the cast throws and the catch logs it; with no
      // activity the callback is not invoked.
      f6.c_2 activity = (f6.c_2) getCurrentActivity();
      if (activity != null) {
        callback.invoke(activity.getGoogleWebClientID());
      }
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @Override
  @NonNull
  public String getName() { return "GalberiaNativeComm"; }

  @ReactMethod
  public void getProdURL(Callback callback) {
    try {
      // Joins prod_url and api_path with nothing between them, so the resources must supply any
      // slash.
      String url = getReactApplicationContext().getString(R.string.prod_url) +
        getReactApplicationContext().getString(R.string.api_path);

      callback.invoke(url);
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void getPushNotification(Callback callback) {
    try {
      // Returns the JSON stored under "pnData" as a map. With nothing stored the callback is not
      // invoked, and invalid JSON ends in the catch. The entry is not removed, so later calls
      // return the same payload.
      String pnData = l6.Storage.from(getReactApplicationContext()).getString("pnData");

      if (!TextUtils.isEmpty(pnData)) {
        JSONObject jsonObject = new JSONObject(pnData);
        callback.invoke(ApiHelpers.toWritableMap(jsonObject));
      }

    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void getPushNotificationToken(Callback cb) {
    try {
      // gcm_token holds the current token; last_gcm_token holds the one this method last reported.
      String token = l6.Storage.from(getReactApplicationContext()).getString("gcm_token"),
             token1 = l6.Storage.from(getReactApplicationContext()).getString("last_gcm_token");

      // An empty gcm_token is replaced by the value under "GCM_TOKEN", which is then removed, even
      // if that value is empty too.
      if (TextUtils.isEmpty(token)) {
        token = l6.Storage.from(getReactApplicationContext()).getString("GCM_TOKEN");
        l6.Storage.from(getReactApplicationContext()).putString("gcm_token", token);
        l6.Storage.from(getReactApplicationContext()).remove("GCM_TOKEN");
      }

      // Three outcomes: a token equal to the last one gives (token, false); a new non-empty token
      // is saved as last and passed alone; with no token the last one is passed again. Example:
      // "abc" and "abc" give ("abc", false), while "xyz" with last "abc" saves "xyz" and gives
      // ("xyz").
      if (token != null && token.equals(token1)) {
        cb.invoke(token, false);

      } else if (!TextUtils.isEmpty(token)) {
        l6.Storage.from(getReactApplicationContext()).putString("last_gcm_token", token);
        cb.invoke(token);

      } else {
        l6.Storage.from(getReactApplicationContext()).putString("last_gcm_token", token1);
        cb.invoke(token1);
      }
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void getSSOURL(Callback callback) {
    // Uses the current ApiURL rather than prod_url, then appends api_path and "secure_tokens";
    // getSignedURL gets 60 * 1000 = 60000 as its third argument, and a failure skips the callback.
    String ssoTokensPath = h6.ApiURL.get() + getReactApplicationContext().getString(R.string.api_path);
    String path = ssoTokensPath + "secure_tokens";
    String url = "";

    try {
      url = ApiHelpers.getSignedURL(getReactApplicationContext(), path, 60 * 1000);
      callback.invoke(url);
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For "userData", a non-empty "current_user" entry takes priority and is returned through
   * updateUserData. Otherwise the stored value is passed to storageCrypter.decrypt together with the
   * Base64-decoded "SECURE_RANDOM_ID" that saveString wrote alongside it. If that step throws, the
   * callback is not invoked.
   */
  @ReactMethod
  public void getString(String key, Callback callback) {
    // Every key other than "userData" gets its raw stored text back, null included.
    String value = l6.Storage.from(getReactApplicationContext().getApplicationContext()).getString(key);

    if (key.equals("userData")) {
      String userData = l6.Storage.from(getReactApplicationContext().getApplicationContext()).getString("current_user");
      if (!TextUtils.isEmpty(userData)) {
        callback.invoke(updateUserData());
      } else {
        // Only a non-empty value that ApiHelpers.isJSON rejects is decrypted; an empty value or
        // one it accepts is returned unchanged.
        if (!TextUtils.isEmpty(value) && !ApiHelpers.isJSON(value)) {
          try {
            callback.invoke(storageCrypter.decrypt(value,
              Base64.decode(l6.Storage.from(getReactApplicationContext().getApplicationContext()).getString("SECURE_RANDOM_ID"), Base64.DEFAULT)));
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          callback.invoke(value);
        }
      }
    } else {
      callback.invoke(value);
    }
  }

  @ReactMethod
  public void getVersionNotesData(Callback callback) {
    Context ctx = getReactApplicationContext();

    WritableMap info = Arguments.createMap();
    // version carries the numeric versionCode, not the version name. model uses a space, where
    // getAppInfo uses a hyphen.
    info.putString("version", getAppVersionCode(ctx));
    info.putString("os", "android");
    info.putString("model", Build.MANUFACTURER + " " + Build.MODEL);
    info.putString("storeID", g6.a_2.c().d());

    callback.invoke(info);
  }

  @Override
  public void onHostDestroy() { }

  @Override
  public void onHostPause() {
    mIsInForeground = false;
  }

  @Override
  public void onHostResume() {
    mIsInForeground = true;

    // mIsInForeground is set before the helper call; with no current activity no helper is built
    // and showPendingPrompt is not called.
    if (getFragmentManagerHelper() != null) getFragmentManagerHelper().showPendingPrompt();
  }

  @ReactMethod
  public void isAppNotificationEnabled(Callback callback) {
    WritableMap info = Arguments.createMap();
    // Reflects only the app-wide notification switch from NotificationManagerCompat; individual
    // channel settings are not checked.
    info.putBoolean("areNotificationEnabled", NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled());

    callback.invoke(info);
  }

  @ReactMethod
  public void launchPlayStoreForRating() {
    if (getReactApplicationContext() != null) {
      try {
        // Tries the market: scheme first. If startActivity throws, for example because no app
        // handles that scheme, the same listing ID opens through an http Play Store URL.
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + g6.a_2.c().d()))
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getReactApplicationContext().startActivity(intent);

      } catch (Exception ignore) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://play.google.com/store/apps/details?id=" + g6.a_2.c().d()))
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getReactApplicationContext().startActivity(intent);
      }
    }
  }

  @ReactMethod
  public void openLocationSettings() {
    try {
      // NEW_TASK is required because startActivity runs on the application context rather than an
      // activity.
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void openSettings() {
    try {
      // The package name in the package: URI selects which app's details page opens.
      Intent intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + g6.a_2.c().d())
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void promptWithArgs(final ReadableMap options, final Callback callback) {
    // With no current activity the method returns and callback is never invoked.
    final FragmentManagerHelper fragmentHelper = getFragmentManagerHelper();

    if (fragmentHelper == null) return;

    Bundle args = new Bundle();

    if (options.hasKey("title"))
      args.putString("title", options.getString("title"));
    // An empty message is left out of the Bundle, so the helper receives no message at all.
    if (options.hasKey("message") && !options.getString("message").isEmpty())
      args.putString("message", options.getString("message"));
    // The three button options are renamed to snake_case keys, for example buttonPositive becomes
    // button_positive; the other options keep their names.
    if (options.hasKey("buttonPositive"))
      args.putString("button_positive", options.getString("buttonPositive"));
    if (options.hasKey("buttonNegative"))
      args.putString("button_negative", options.getString("buttonNegative"));
    if (options.hasKey("buttonNeutral"))
      args.putString("button_neutral", options.getString("buttonNeutral"));
    if (options.hasKey("items")) {
      ReadableArray items = options.getArray("items");
      CharSequence[] itemsArray = new CharSequence[items.size()];
      // Each item is read with getString, so every element must be a string for the copy to
      // succeed.
      for (int i = 0; i < items.size(); i++) itemsArray[i] = items.getString(i);
      args.putCharSequenceArray("items", itemsArray);
    }
    if (options.hasKey("cancelable"))
      args.putBoolean("cancelable", options.getBoolean("cancelable"));
    if (options.hasKey("type"))
      args.putString("type", options.getString("type"));
    if (options.hasKey("style"))
      args.putString("style", options.getString("style"));
    if (options.hasKey("defaultValue"))
      args.putString("defaultValue", options.getString("defaultValue"));
    if (options.hasKey("placeholder"))
      args.putString("placeholder", options.getString("placeholder"));

    // The foreground flag goes along with the arguments, and the callback is passed through for
    // the helper to answer.
    fragmentHelper.showPrompt(mIsInForeground, args, callback);
  }

  @ReactMethod
  public void resetGalberiaClientConfig(String initialURL, final Callback callback) {
    try {
      URI u = new URI(initialURL);
      // Only the path itself goes: the occurrence that the query, the fragment or the end follows.
      final String baseUrl = initialURL.replaceFirst(Pattern.quote(u.getRawPath()) + "(?=[?#]|$)", "");

      Handler handler = new Handler(Looper.getMainLooper());
      // The steps run on the main looper 200 ms later, and the callback fires only if the steps
      // before it in run() do not throw; the outer catch does not cover them.
      handler.postDelayed(
        new Runnable() {
          public void run() {
            l6.Storage.from(getReactApplicationContext()).putString("GALBERIA_ADMIN_URL", baseUrl);
            h6.ApiURL.load(getReactApplicationContext());
            g6.a_2.c().q();
            callback.invoke(baseUrl);
          }
        }, 200);

    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  /**
   * For "userData", storageCrypter.encrypt gets the value and a byte array from
   * ApiHelpers.generateIV(). The result and the Base64 of that array are written under "userData"
   * and "SECURE_RANDOM_ID", and getString needs both. If any step throws, the plain value is
   * written under the key instead. A null key throws at key.equals.
   */
  @ReactMethod
  public void saveString(String value, String key) {
    if (key.equals("userData")) {
      try {
        // The crash-reporting user ID is set from the JSON "id" before encryption, so it changes
        // even if encryption fails; unparsable input sets it to "".
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(getUserID(value));

        // Each save makes a new array, so "SECURE_RANDOM_ID" must be rewritten together with the
        // ciphertext, or getString would decrypt with the wrong bytes.
        byte[] iv = ApiHelpers.generateIV();
        String userData = storageCrypter.encrypt(value, iv);

        l6.Storage.from(getReactApplicationContext().getApplicationContext()).putString(key, userData);
        l6.Storage.from(getReactApplicationContext().getApplicationContext()).putString("SECURE_RANDOM_ID",
          Base64.encodeToString(iv, Base64.DEFAULT));
      } catch (Exception e) {
        e.printStackTrace();
        l6.Storage.from(getReactApplicationContext().getApplicationContext()).putString(key, value);
      }
    } else {
      l6.Storage.from(getReactApplicationContext().getApplicationContext()).putString(key, value);
    }
  }

  @ReactMethod
  public void setScreenFullBrightness() {
    if (getCurrentActivity() != null) {
      // Window attributes must change on the UI thread. The activity is fetched again inside
      // run(), and if it is gone by then the resulting NullPointerException is caught.
      getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            WindowManager.LayoutParams layout = getCurrentActivity().getWindow().getAttributes();
            // The previous per-window brightness is saved as text before being overridden with
            // 1.0F, the maximum. A value of -1.0 means the window followed the system setting, and
            // a second call before restoring saves 1.0 as the value to restore.
            float b = layout.screenBrightness;
            layout.screenBrightness = 1.0F;
            getCurrentActivity().getWindow().setAttributes(layout);
            l6.Storage.from(getReactApplicationContext()).putString("screenBrightness", String.valueOf(b));
          } catch (Exception e) {
            if (!g6.a_2.c().k()) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  @ReactMethod
  public void setScreenOriginalBrightness() {
    if (getCurrentActivity() != null) {
      getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Reads "screenBrightness" through g6.a_2.c().getStorage(). A missing or empty value
            // makes parseFloat throw, and the window is left unchanged.
            float b = Float.parseFloat(g6.a_2.c().getStorage().getString("screenBrightness"));

            WindowManager.LayoutParams layout = getCurrentActivity().getWindow().getAttributes();
            // Restoring -1.0 hands brightness back to the system setting.
            layout.screenBrightness = b;
            getCurrentActivity().getWindow().setAttributes(layout);
          } catch (Exception e) {
            if (!g6.a_2.c().k()) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  @ReactMethod
  public void setWindowInputMode(final boolean adjustResize) {
    try {
      Activity activity = getCurrentActivity();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // true selects SOFT_INPUT_ADJUST_RESIZE, which resizes the window for the keyboard;
            // false selects SOFT_INPUT_ADJUST_PAN, which pans the content. The call replaces the
            // whole soft-input mode, so state flags set earlier are cleared.
            getCurrentActivity().getWindow().setSoftInputMode(
              adjustResize
              ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
              : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
          }
        });
      }
    } catch (Exception e) { }
  }

  @ReactMethod
  public void showPlayStoreRatingDialog(Promise promise) {
    // Resolves true only when both requestReviewFlow and launchReviewFlow succeed; every failure
    // rejects with code "0". Success does not show whether the dialog appeared or whether the user
    // rated, because the review API does not report that.
    if (isGooglePlayServicesAvailable(getReactApplicationContext())) {
      com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(getReactApplicationContext());
      Task<ReviewInfo> request = manager.requestReviewFlow();

      request.addOnCompleteListener(task -> {
        if (task.isSuccessful()) {
          // We got the ReviewInfo object
          ReviewInfo reviewInfo = task.getResult();

          Activity activity = getCurrentActivity();
          // The activity is checked only when the request completes, since the review flow needs a
          // live activity to launch.
          if (activity == null) {
            promise.reject("0", new Error("ACTIVITY_DOESN'T_EXIST"));
            return;
          }
          Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
          flow.addOnCompleteListener(task2 -> {
            if (task2.isSuccessful()) {
              promise.resolve(true);
            } else {
              promise.reject("0", new Error("Error in review"));
            }
          });
        } else {
          promise.reject("0", new Error("Error in review"));
        }
      });
    } else {
      promise.reject("0", new Error("Error in review"));
    }
  }

  @ReactMethod
  public void signRequest(String method, String uri, Callback callback) {
    try {
      // ApiHelpers picks the client ID and secret from the HTTP method; the signed headers and url
      // go back to JS, and errors leave the callback uninvoked.
      k6.ClientConfig conf = ApiHelpers.signRequest(
        method,
        uri,
        ApiHelpers.getClientID(getReactApplicationContext(), method),
        ApiHelpers.getClientSecret(getReactApplicationContext(), method)
      );

      WritableMap headers = Arguments.fromBundle(conf.getHeaders());
      WritableMap info = Arguments.createMap();
      info.putMap("headers", headers);
      info.putString("url", conf.getURL());

      callback.invoke(info);

    } catch (Exception e) {
      if (!g6.a_2.c().k()) {
        e.printStackTrace();
      }
    }
  }

  @ReactMethod
  public void updateAppLocale(String languageCode) {
    // Only stores a tag made of languageCode and the country of the first configured locale,
    // falling back to Locale.getDefault when the list is empty; resources are not reconfigured
    // here. For example, "fr" with a first locale of en_US gives "fr-US", and an empty country
    // gives "fr-".
    LocaleList localeList = reactContext.getResources().getConfiguration().getLocales();
    String countryCode = Locale.getDefault().getCountry();

    if (!localeList.isEmpty()) {
        countryCode = localeList.get(0).getCountry();
    }

    String localeCode = languageCode + "-" + countryCode;
    l6.Storage.from(getReactApplicationContext()).putString("language_tag", localeCode);
  }
}

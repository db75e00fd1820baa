/*
 * Robolectric tests that call the native module's methods directly. They check what reaches the
 * callback, what lands in the stored preferences, and the effect on the window and system
 * services. Each test starts with a fresh application, a c_2 activity and a React context that
 * BridgeExample.start resumes on it. Results pile up in a list. After each call, last() must run
 * the main looper so posted work, such as showing a prompt, finishes before anything is asserted.
 * Expected values come from the test build's resources and manifest, and with them the application
 * starts in production.
 */
package com.galberia.rnpc.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.galberia.rnpc.R;
import com.galberia.rnpc.stubs.ShadowFirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalberiaNativeCommTest {
  /**
   * Every callback call appends its arguments here, so an earlier result stays visible until a
   * later call adds one.
   */
  private final List<Object[]> results = new ArrayList<>();
  private final Callback callback = args -> results.add(args);
  private Application app;
  private f6.c_2 activity;
  private ReactApplicationContext reactContext;
  private GalberiaNativeComm module;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    activity = Robolectric.setupActivity(f6.c_2.class);
    // The context is built on the application. start() then resumes it on the activity, so the
    // module sees a foreground host until a test pauses it.
    reactContext = new ReactApplicationContext(app);
    module = BridgeExample.start(reactContext, activity);
  }

  /** Runs the main looper's posted and delayed work, then gives what the callback last received. */
  private Object[] last() {
    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    // Returns null only when the callback was never called, which the push-data test relies on
    // when nothing is stored.
    return results.isEmpty() ? null : results.get(results.size() - 1);
  }

  /**
   * For calls whose callback receives a map as its first argument.
   */
  private ReadableMap lastMap() { return (ReadableMap) last()[0]; }

  /**
   * Reads the raw stored value, bypassing the module, to see whether data was encrypted, migrated
   * or removed.
   */
  private String stored(String key) { return l6.Storage.from(app).getString(key); }

  /**
   * Recomputes HMAC-SHA256 the way ApiHelpers does, with the Base64 flags chosen by the caller, so
   * signatures can be compared character for character.
   */
  private static String hmac(String secret, String data, int flags) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), flags);
  }

  // key-value storage and secure user data

  @Test
  public void savesReadsAndDeletesAString() {
    // A plain key round-trips. After deleting it, a read still calls back, with null.
    module.saveString("hello", "greeting");
    module.getString("greeting", callback);
    assertEquals("hello", last()[0]);
    module.deleteString("greeting");
    module.getString("greeting", callback);
    assertNull(last()[0]);
  }

  @Test
  public void userDataIsStoredEncryptedAndReadBack() {
    String json = "{\"id\":42,\"email\":\"a@b.example\"}";
    module.saveString(json, "userData");
    // userData is stored differently from the JSON that was saved, and a SECURE_RANDOM_ID entry
    // appears next to it.
    assertNotEquals(json, stored("userData"));
    assertNotNull(stored("SECURE_RANDOM_ID"));
    // The numeric id 42 reaches the crash-reporting stub as the string "42".
    assertEquals("42", ShadowFirebaseCrashlytics.userId);
    module.getString("userData", callback);
    // Reading returns the exact JSON that was saved.
    assertEquals(json, last()[0]);
    module.deleteString("userData");
    module.getString("userData", callback);
    assertNull(last()[0]);
  }

  @Test
  public void plainJsonUserDataComesBackAsItIs() {
    // Written straight into storage, a value that isJSON accepts comes back unchanged.
    l6.Storage.from(app).putString("userData", "{\"id\":\"7\"}");
    module.getString("userData", callback);
    assertEquals("{\"id\":\"7\"}", last()[0]);
  }

  @Test
  public void legacyCurrentUserMovesIntoUserData() throws Exception {
    k6.d_2 user = new k6.d_2();
    user.id = "9";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(user); }
    // A serialized d_2 is stored under current_user, Base64 with DEFAULT flags, the form
    // Serialization reads.
    l6.Storage.from(app).putString("current_user", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));

    // Reading userData converts the legacy object to JSON with the id as a string.
    module.getString("userData", callback);
    String json = (String) last()[0];
    assertTrue(json.contains("\"id\":\"9\""));
    // The migrated JSON is written to userData as plain text and current_user is removed, so the
    // migration runs only once.
    assertEquals(json, stored("userData"));
    assertNull(stored("current_user"));
  }

  // push data

  @Test
  public void pushTokenFallsBackToGcmTokenAndIsRecorded() {
    // With only GCM_TOKEN stored, the first call gives just the token and records it as
    // last_gcm_token.
    l6.Storage.from(app).putString("GCM_TOKEN", "t1");
    module.getPushNotificationToken(callback);
    assertEquals(1, last().length);
    assertEquals("t1", stored("last_gcm_token"));
    // Asked again with the same token, the callback gets a second argument, false.
    module.getPushNotificationToken(callback);
    assertEquals(false, last()[1]);
    // A token saved under gcm_token takes precedence over GCM_TOKEN and is recorded in turn.
    module.saveString("t2", "gcm_token");
    module.getPushNotificationToken(callback);
    assertEquals("t2", last()[0]);
    assertEquals("t2", stored("last_gcm_token"));
  }

  @Test
  public void pushNotificationIsGivenAsNestedMaps() {
    // With nothing stored under pnData the callback is not called at all, so last() is null.
    module.getPushNotification(callback);
    assertNull(last());
    // The stored JSON comes back as nested maps and arrays. 1 is readable as an int, 1.5 as a
    // double, and null as a null array entry.
    module.saveString("{\"a\":{\"b\":[1,\"x\",true,null]},\"n\":1.5}", "pnData");
    module.getPushNotification(callback);
    ReadableMap data = lastMap();
    assertEquals(1.5, data.getDouble("n"), 0);
    assertEquals(1, data.getMap("a").getArray("b").getInt(0));
    assertEquals("x", data.getMap("a").getArray("b").getString(1));
    assertTrue(data.getMap("a").getArray("b").getBoolean(2));
    assertTrue(data.getMap("a").getArray("b").isNull(3));
  }

  // app information and environment

  @Test
  public void appInformationCarriesManifestAndDevice() {
    // Version and build come from the test manifest. isProduction is the string "true" because the
    // server URL falls back to prod_url at application start.
    module.getAppInfo(callback);
    ReadableMap info = lastMap();
    assertEquals("1.0", info.getString("appVersion"));
    assertEquals("1", info.getString("appBuildNo"));
    assertEquals("com.galberia.rnpc", info.getString("storeID"));
    assertEquals("true", info.getString("isProduction"));
    // The device ID equals the stored one, so it stays the same across calls.
    assertEquals(m6.DeviceID.get(app), info.getString("galberiaAppDeviceID"));
    module.getVersionNotesData(callback);
    assertEquals("1", lastMap().getString("version"));
    assertEquals("com.galberia.rnpc", lastMap().getString("storeID"));
    module.getClientInfo(callback);
    assertEquals(app.getString(R.string.client_id), last()[0]);
    module.getCodePushInfo(callback);
    // Code push info reports false here.
    assertEquals(false, last()[0]);
    assertEquals("GalberiaNativeComm", module.getName());
    // Constants expose Android's dialog button values. The positive button is -1, the same which
    // value a prompt reports when it is pressed.
    assertEquals(-1, module.getConstants().get("buttonPositive"));
  }

  @Test
  public void resettingTheServerSwitchesTheEnvironment() {
    // The given URL is cut down to its scheme and host, dropping the path, and that base is passed
    // back.
    module.resetGalberiaClientConfig("https://staging.example/x/y", callback);
    assertEquals("https://staging.example", last()[0]);
    // The new base replaces ApiURL, so the app leaves production. The isProduction string, the a_2
    // flag and the client ID all switch to staging.
    module.getAppInfo(callback);
    assertEquals("https://staging.example", lastMap().getString("apiURL"));
    assertEquals("false", lastMap().getString("isProduction"));
    assertFalse(g6.a_2.c().k());
    module.getClientInfo(callback);
    assertEquals(app.getString(R.string.client_id_staging), last()[0]);
    // getProdURL still gives prod_url plus api_path whatever the current server is.
    module.getProdURL(callback);
    assertEquals(app.getString(R.string.prod_url) + app.getString(R.string.api_path), last()[0]);

    // A URL that differs only by a trailing slash is cut down to the same base.
    module.resetGalberiaClientConfig("https://staging.example/", callback);
    assertEquals("https://staging.example", last()[0]);
  }

  // API client and sign-in

  @Test
  public void generatesMatchingPkcePair() throws Exception {
    // A fixed verifier must hash to a fixed challenge. This checks both SHA-256 and the URL-safe,
    // unpadded encoding.
    assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", m6.ApiHelpers.getCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    module.generatePKCE(BridgeExample.promise(callback));
    // The promise proxy puts "resolve" at index 0, so the pair map is at index 1.
    ReadableMap pair = (ReadableMap) last()[1];
    // 32 random bytes in unpadded Base64 make 43 characters.
    assertEquals(43, pair.getString("code_verifier").length());
    assertEquals(m6.ApiHelpers.getCodeChallenge(pair.getString("code_verifier")), pair.getString("code_challenge"));
  }

  @Test
  @Config(qualifiers = "en-rCA")
  public void clientConfigCarriesBaseUrlAndHeaders() {
    // The test runs in an English-Canada configuration, so the language "fr" combines with the
    // region CA into the tag fr-CA.
    module.updateAppLocale("fr");
    module.getClientConfig(callback);
    ReadableMap config = lastMap();
    // No server was changed, so the base URL is prod_url plus api_path.
    assertEquals(app.getString(R.string.prod_url) + app.getString(R.string.api_path), config.getString("base_url"));
    assertEquals("fr-CA", config.getMap("headers").getString("Accept-Language"));
    assertEquals(m6.DeviceID.get(app), config.getMap("headers").getString("X-Device-Id"));
  }

  @Test
  public void signsRequests() throws Exception {
    module.signRequest("POST", "https://admin.galberia.example/api/v1/items", callback);
    ReadableMap headers = lastMap().getMap("headers");
    // The signed data is method, URI and the returned timestamp header, one per line. In
    // production it is keyed with client_secret.
    String data = "POST\nhttps://admin.galberia.example/api/v1/items\n" + headers.getString("X-Timestamp");
    // Request signatures compare in standard Base64 with padding.
    assertEquals(hmac(app.getString(R.string.client_secret), data, Base64.NO_WRAP), headers.getString("X-Signature"));
    assertEquals(app.getString(R.string.client_id), headers.getString("X-Client-Id"));
  }

  @Test
  public void ssoLinkExpiresInAMinuteAndIsSigned() throws Exception {
    module.getSSOURL(callback);
    // The SSO link is built on prod_url, api_path and secure_tokens.
    String path = app.getString(R.string.prod_url) + app.getString(R.string.api_path) + "secure_tokens";
    // Splitting on ? and & gives path, client_id, expires and signature in the order getSignedURL
    // appends them.
    String[] parts = ((String) last()[0]).split("[?&]");
    assertEquals(path, parts[0]);
    long expires = Long.parseLong(parts[2].substring("expires=".length()));
    // The expiry lands about 60 seconds ahead. The delta of 2 absorbs the truncation to seconds
    // and the run time between the two clock reads.
    assertEquals(System.currentTimeMillis() / 1000 + 60, expires, 2);
    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    // The link signature is URL-safe Base64 without padding and covers only the path and expiry.
    assertEquals("signature=" + hmac(app.getString(R.string.client_secret), path + "\n" + expires, flags), parts[3]);
  }

  @Test
  public void givesGoogleWebClientId() {
    module.getGoogleWebClientID(callback);
    assertEquals(app.getString(R.string.default_web_client_id), last()[0]);
  }

  // cookies

  @Test
  public void clearsCookiesKeepingConsentOfGivenDomains() {
    CookieManager cookies = CookieManager.getInstance();
    cookies.setCookie("https://a.example", "session=1");
    // clearCookies removes every cookie. last() runs any work the call posted before the cookie is
    // checked.
    module.clearCookies(callback);
    last();
    assertNull(cookies.getCookie("https://a.example"));

    cookies.setCookie("https://a.example", "CookieConsent=yes");
    cookies.setCookie("https://a.example", "session=1");
    cookies.setCookie("https://b.example", "CookieConsent=no");
    // Only consent cookies of the listed domains survive. The session cookie on that domain goes,
    // and so does the consent cookie of a domain not listed.
    module.clearCookiesPreservingConsent(JavaOnlyArray.of("https://a.example"), callback);
    assertEquals(true, last()[0]);
    assertEquals("CookieConsent=yes", cookies.getCookie("https://a.example"));
    assertNull(cookies.getCookie("https://b.example"));
  }

  // notifications

  @Test
  public void managesNotifications() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    module.createNotificationChannel();
    // The channel ID comes from a resource, and the channel must be named Galberia.
    assertEquals("Galberia", manager.getNotificationChannel(app.getString(R.string.notification_channel_id)).getName());

    // One notification is posted first so the clear has something to remove.
    manager.notify(1, new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    module.clearPushNotificationAndroid();
    assertEquals(0, shadowOf(manager).size());

    // With notifications turned off on the shadow manager, the map reports false.
    shadowOf(manager).setNotificationsEnabled(false);
    module.isAppNotificationEnabled(callback);
    assertEquals(false, lastMap().getBoolean("areNotificationEnabled"));
  }

  // screen

  @Test
  public void announcesAndSetsTheWindow() throws Exception {
    AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    // The shadow accessibility manager is enabled first so the announcement can be sent and
    // recorded.
    shadowOf(accessibility).setEnabled(true);
    // accessibilityAnnouncement is not public, so the test reaches it by reflection.
    Method announce = GalberiaNativeComm.class.getDeclaredMethod("accessibilityAnnouncement", String.class);
    announce.setAccessible(true);
    announce.invoke(module, "Saved");
    assertEquals("Saved", shadowOf(accessibility).getSentAccessibilityEvents().get(0).getText().get(0).toString());

    // true selects adjust-resize. Only the adjust bits of softInputMode are compared, so other
    // soft-input flags do not matter.
    module.setWindowInputMode(true);
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
      activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

    // The check is false by default and turns true after the activity requests that orientation.
    module.checkIfOrientationIsFullUser(callback);
    assertEquals(false, last()[0]);
    activity.setRequestedOrientation(13);
    module.checkIfOrientationIsFullUser(callback);
    assertEquals(true, last()[0]);
  }

  @Test
  public void restoresTheSavedBrightness() {
    // With no saved value, restoring sets -1, the window's "no override" brightness.
    module.setScreenOriginalBrightness();
    assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);
    WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
    layout.screenBrightness = 0.3f;
    activity.getWindow().setAttributes(layout);

    // Switching to full brightness keeps the 0.3 that was in effect before, and restoring brings
    // it back.
    module.setScreenFullBrightness();
    assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
    module.setScreenOriginalBrightness();
    assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0);
  }

  // store and settings

  @Test
  public void opensSettingsAndStore() {
    module.openSettings();
    // Started activities are read from the application shadow one by one, in the order they were
    // started.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals("package:com.galberia.rnpc", intent.getDataString());
    module.openLocationSettings();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    module.launchPlayStoreForRating();
    assertEquals("market://details?id=com.galberia.rnpc", shadowOf(app).getNextStartedActivity().getDataString());

    // In this environment the rating-dialog promise is rejected.
    module.showPlayStoreRatingDialog(BridgeExample.promise(callback));
    assertEquals("reject", last()[0]);
  }

  // prompts

  private AlertDialog prompt(Object... options) {
    // Options are alternating keys and values. last() runs the post that shows the dialog, and the
    // latest dialog is returned, or null if none was shown.
    module.promptWithArgs(JavaOnlyMap.of(options), callback);
    last();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void promptShowsButtonsAndGivesTheClickedOne() {
    // The camelCase option keys end up as the dialog's title, message and button labels.
    AlertDialog dialog = prompt("title", "Title", "message", "Message", "buttonPositive", "OK", "buttonNegative", "No");
    assertEquals("Title", shadowOf(dialog).getTitle());
    assertEquals("Message", shadowOf(dialog).getMessage());
    assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The callback gets "buttonClicked" and -1, the positive button's which value.
    assertEquals(List.of("buttonClicked", -1), List.of(last()));
  }

  @Test
  public void textPromptGivesTheTypedText() {
    AlertDialog dialog = prompt("type", "plain-text", "defaultValue", "abc", "buttonPositive", "OK");
    // The text field is the first child of the dialog's custom view container.
    EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    input.append("d");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The typed "d" is appended to the default "abc", so the third argument is "abcd".
    assertEquals(List.of("buttonClicked", -1, "abcd"), List.of(last()));
  }

  @Test
  public void itemsPromptGivesTheChosenIndex() {
    AlertDialog dialog = prompt("items", JavaOnlyArray.of("a", "b"));
    // Item clicks report the zero-based index, so the second item gives 1.
    shadowOf(dialog).clickOnItem(1);
    assertEquals(List.of("buttonClicked", 1), List.of(last()));
  }

  @Test
  public void cancelledPromptIsDismissed() {
    // Cancelling goes through onDismiss, which reports "dismissed" with no further arguments.
    prompt("title", "Title").cancel();
    assertEquals(List.of("dismissed"), List.of(last()));
  }

  @Test
  public void promptInTheBackgroundShowsOnResume() {
    // While the host is paused, the prompt waits and no dialog exists yet.
    reactContext.onHostPause();
    assertNull(prompt("title", "Later"));
    // Resuming shows the waiting prompt once the main looper has run.
    reactContext.onHostResume(activity);
    last();
    assertEquals("Later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}

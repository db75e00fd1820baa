package com.galberia.rnpc.stubs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the crash-report service, which needs a Firebase project and Google's servers: a
 * Robolectric shadow of FirebaseCrashlytics that keeps the user id in memory.
 */
@Implements(value = FirebaseCrashlytics.class, isInAndroidSdk = false)
public class ShadowFirebaseCrashlytics {
  private static FirebaseCrashlytics instance;
  public static String userId;

  @Implementation
  protected void __constructor__(CrashlyticsCore core) { }

  @Implementation
  protected static FirebaseCrashlytics getInstance() {
    if (instance == null) {
      instance = Shadow.newInstance(FirebaseCrashlytics.class, new Class<?>[] {CrashlyticsCore.class}, new Object[] {null});
    }
    return instance;
  }

  @Implementation
  protected void setUserId(String id) { userId = id; }
}

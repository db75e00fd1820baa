package com.galberia.rnpc.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native maps: a Robolectric shadow of Arguments whose createMap and
 * createArray give React Native's Java-only maps, since the native ones need a device's JNI library.
 */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() { return new JavaOnlyMap(); }

  @Implementation
  protected static WritableArray createArray() { return new JavaOnlyArray(); }
}

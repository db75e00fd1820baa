package com.galberia.rnpc.bridges;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the bridge's part of the app's start on Robolectric, then the calls given
 * as a JSON array in -Dcalls, each printing what its callback or promise receives.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
  /** As React Native joins it: a context resumed on the activity, and the module from its package. */
  static GalberiaNativeComm start(ReactApplicationContext reactContext, Activity activity) {
    reactContext.onHostResume(activity);
    return (GalberiaNativeComm) new GalberiaNativeCommPackage().createNativeModules(reactContext).get(0);
  }

  /** A promise that hands ("resolve" or "reject", its arguments...) to the callback. */
  static Promise promise(Callback callback) {
    return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> {
      Object[] values = new Object[args.length + 1];
      values[0] = method.getName();
      System.arraycopy(args, 0, values, 1, args.length);
      callback.invoke(values);
      return null;
    });
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.setupActivity(f6.c_2.class);
    GalberiaNativeComm module = start(new ReactApplicationContext(activity.getApplicationContext()), activity);
    JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));

    for (int i = 0; i < calls.length(); i++) {
      JSONArray call = calls.getJSONArray(i);
      String name = call.getString(0);
      Callback print = values -> System.out.println(name + " -> " + Arrays.deepToString(values));

      for (Method method : GalberiaNativeComm.class.getDeclaredMethods()) {
        if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;

        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int j = 0; j < types.length; j++) {
          // Objects and arrays go through the module's own JSON-to-map helper, as ReadableMap and ReadableArray.
          Object value = call.opt(j + 1);
          ReadableMap wrapped = m6.ApiHelpers.toWritableMap(new JSONObject().put("value", value));
          args[j] = types[j] == Callback.class ? print
            : types[j] == Promise.class ? promise(print)
            : value instanceof JSONObject ? wrapped.getMap("value")
            : value instanceof JSONArray ? wrapped.getArray("value")
            : value;
        }
        method.setAccessible(true);
        method.invoke(module, args);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      }
    }
  }
}

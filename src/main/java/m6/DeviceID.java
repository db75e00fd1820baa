/*
 * Returns a per-install device ID. The first call generates a random UUID and stores it under
 * DEVICE_ID, and later calls read the stored value back.
 */
package m6;

import android.content.Context;

import java.util.UUID;

public class DeviceID {
  public static String get(Context context) {
    l6.Storage storage = l6.Storage.from(context);
    String deviceID = storage.getString("DEVICE_ID");
    if (deviceID == null) {
      deviceID = UUID.randomUUID().toString();
      storage.putString("DEVICE_ID", deviceID);
    }
    return deviceID;
  }
}

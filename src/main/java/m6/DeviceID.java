package m6;

import android.content.Context;

import java.util.UUID;

public class DeviceID {
  public static String get(Context context) {
    l6.b_2 storage = l6.b_2.d(context);
    String deviceID = storage.c("DEVICE_ID");
    if (deviceID == null) {
      deviceID = UUID.randomUUID().toString();
      storage.a("DEVICE_ID", deviceID);
    }
    return deviceID;
  }
}

package m6;

import android.content.Context;

import java.util.UUID;

public class c_2 {
  public static String d(Context context) {
    l6.b_2 storage = l6.b_2.d(context);
    String deviceID = storage.c("DEVICE_ID");
    if (deviceID == null) {
      deviceID = UUID.randomUUID().toString();
      storage.a("DEVICE_ID", deviceID);
    }
    return deviceID;
  }
}

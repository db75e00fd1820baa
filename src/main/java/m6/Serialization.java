/*
 * Turns Base64 text, decoded with DEFAULT flags, back into a Java object through
 * ObjectInputStream. Any decoding or class failure yields null instead of an exception. The test
 * uses this path for a legacy serialized d_2 user.
 */
package m6;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class Serialization {
  /**
   * Returns null for null, empty or unreadable text.
   */
  public static Object deserialize(String serialized) {
    if (TextUtils.isEmpty(serialized)) return null;

    // The try-with-resources closes the stream on both success and failure.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.DEFAULT)))) {
      return in.readObject();
    } catch (Exception ignore) {
      return null;
    }
  }
}

/*
 * Encrypts and decrypts strings with AES in GCM mode. The caller supplies the IV, and the
 * ciphertext is Base64 without line breaks. On first use a random 256-bit key is created and
 * stored in the galberia_crypter preferences, and later calls reuse it. Decrypting needs the same
 * IV that encrypted the text and the same stored key, so clearing that file makes earlier
 * ciphertext unreadable.
 */
package l6;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM with a 256-bit key kept in the app's own private preferences, apart from the key-value
 * store that JavaScript reads.
 */
public class StorageCrypter {
  private final SharedPreferences preferences;

  public StorageCrypter(Context context) {
    preferences = context.getSharedPreferences("galberia_crypter", Context.MODE_PRIVATE);
  }

  public String decrypt(String encrypted, byte[] iv) throws GeneralSecurityException {
    // GCM checks the 128-bit tag before returning any text. A changed ciphertext, a wrong IV or a
    // different key makes doFinal throw a GeneralSecurityException instead of returning garbage.
    byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
    return new String(plain, StandardCharsets.UTF_8);
  }

  public String encrypt(String plain, byte[] iv) throws GeneralSecurityException {
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
    // The output is 16 bytes longer than the UTF-8 input because the tag is appended. For example,
    // 5 plain bytes become 21 bytes, which is 28 Base64 characters.
    return Base64.encodeToString(encrypted, Base64.NO_WRAP);
  }

  private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
    String key = preferences.getString("AES_KEY", null);
    // The new key is used at once even though apply() writes it asynchronously, so the first
    // encryption does not wait for the disk.
    if (key == null) {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256);
      key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
      preferences.edit().putString("AES_KEY", key).apply();
    }

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The tag length is fixed at 128 bits, and the IV length comes from the caller.
    cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}

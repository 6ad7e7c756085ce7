/*
 * Stores string values for the page under named keys in a private SharedPreferences file, each
 * value encrypted with AES-GCM under a 256-bit key held in the AndroidKeyStore. set encrypts and
 * writes, get reads and decrypts, and remove deletes the entry; each first runs readKey, which
 * rejects the call itself and returns null, so callers only need to return. The stored form is
 * base64 of the IV followed by ciphertext and tag, and decrypt splits it at the fixed IV length.
 */
package net.nortavik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "NortavikSecureStorage")
public class NortavikSecureStoragePlugin extends Plugin {
  private static final String STORAGE_NAME = "nortavik_secure_storage";
  private static final String STORAGE_KEY_ALIAS = "nortavik_secure_storage_key";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * Must equal the IV length the keystore cipher generates for GCM, because decrypt takes exactly
   * this many leading bytes as the IV.
   */
  private static final int GCM_IV_BYTES = 12;
  /**
   * The 16-byte tag that doFinal appends and checks again on decrypt.
   */
  private static final int GCM_TAG_BITS = 128;

  @PluginMethod
  public void set(PluginCall call) {
    String key = readKey(call);
    if (key == null) {
      return;
    }

    try {
      // An absent value is stored as the empty string, so a later get answers "" rather than null.
      String value = call.getString("value", "");
      // Example: a 5-byte UTF-8 value becomes 12 IV bytes + 5 + 16 tag bytes = 33 bytes, or 44
      // base64 characters. apply writes to disk in the background.
      getPreferences().edit().putString(key, encrypt(value == null ? "" : value)).apply();
      call.resolve();
    } catch (Exception error) {
      // Any keystore or cipher failure ends up here and rejects the call.
      call.reject("Unable to store secure value", error);
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    String key = readKey(call);
    if (key == null) {
      return;
    }

    try {
      String stored = getPreferences().getString(key, null);
      JSObject result = new JSObject();
      // An absent value answers null, not an empty string.
      result.put("value", stored == null ? JSONObject.NULL : decrypt(stored));
      call.resolve(result);
    } catch (Exception error) {
      // A stored value that fails to decode, or whose tag does not check out under the current
      // key, rejects the call.
      call.reject("Unable to read secure value", error);
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String key = readKey(call);
    if (key == null) {
      return;
    }

    // Removing a key that holds nothing still resolves.
    getPreferences().edit().remove(key).apply();
    call.resolve();
  }

  private String readKey(PluginCall call) {
    String key = call.getString("key");
    // A whitespace-only key is rejected, but a valid key is used untrimmed, so " a" and "a" name
    // different entries.
    if (key == null || key.trim().isEmpty()) {
      call.reject("key is required");
      return null;
    }
    return key;
  }

  private SharedPreferences getPreferences() {
    return getContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Base64 of the 12-byte IV followed by the ciphertext and its GCM tag.
   */
  private String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // No IV is passed in: the cipher creates a fresh random IV, which keystore keys require by
    // default, and getIV hands it back for storage.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
    buffer.put(iv).put(encrypted);
    return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
  }

  private String decrypt(String stored) throws Exception {
    byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The IV is read from the first 12 bytes of the decoded buffer.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(GCM_TAG_BITS, bytes, 0, GCM_IV_BYTES));
    // doFinal verifies the tag and throws on a mismatch before returning any plaintext.
    byte[] plain = cipher.doFinal(bytes, GCM_IV_BYTES, bytes.length - GCM_IV_BYTES);
    return new String(plain, StandardCharsets.UTF_8);
  }

  /**
   * The key never leaves the AndroidKeyStore; it is made on first use.
   */
  private SecretKey getOrCreateSecretKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // A keystore must be loaded before use; AndroidKeyStore takes null here.
    keyStore.load(null);
    // getEntry gives null for an unknown alias, and the instanceof check then fails, so the key is
    // created.
    KeyStore.Entry entry = keyStore.getEntry(STORAGE_KEY_ALIAS, null);
    if (entry instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // Block mode and padding must match TRANSFORMATION, or cipher.init rejects the key.
    generator.init(new KeyGenParameterSpec.Builder(
      STORAGE_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build());
    return generator.generateKey();
  }
}

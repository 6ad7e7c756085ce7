/*
 * Exposes device identity and a biometric-bound signing key to the JavaScript side through
 * Capacitor. getDeviceInfo reports a random installation id kept in private SharedPreferences, a
 * manufacturer/model label, the Android ID and the app version name. enrollKey replaces the
 * keystore key pair, while signChallenge reuses it; both then open a BiometricPrompt on the main
 * thread, bound to an initialized Signature. On success the trimmed challenge is signed and
 * returned, plus the public key when enrolling. The pending fields allow one outstanding prompt at
 * a time, and that slot is released on completion, on error, or once it goes stale.
 */
package net.nortavik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

@CapacitorPlugin(name = "NortavikBiometrics")
public class NortavikBiometricsPlugin extends Plugin {
  private static final String STORAGE_NAME = "nortavik_device_identity";
  private static final String INSTALLATION_ID_KEY = "installation_id";
  private static final String BIOMETRIC_KEY_ALIAS = "nortavik_biometric_key";
  private static final String PROMPT_CANCEL_TEXT = "Отмена";
  /**
   * Age in milliseconds after which clearStalePendingCall rejects the outstanding prompt call, so
   * a new prompt can start.
   */
  private static final long PENDING_OPERATION_TIMEOUT_MS = 45_000;

  /**
   * Main-thread executor, so prompt callbacks run on the same thread that launchBiometricPrompt
   * uses to set the pending fields.
   */
  private Executor biometricExecutor;
  /**
   * The pending fields describe one in-flight prompt. They are set together in
   * launchBiometricPrompt and reset together by clearPendingCall, and a non-null id means the slot
   * is taken.
   */
  private String pendingCallId;
  private String pendingMode;
  private String pendingChallenge;
  private String pendingPublicKey;
  private long pendingCallStartedAtMs;

  @Override
  public void load() {
    biometricExecutor = ContextCompat.getMainExecutor(getContext());
  }

  @PluginMethod
  public void getDeviceInfo(PluginCall call) {
    JSObject result = new JSObject();
    result.put("installationId", getOrCreateInstallationId());
    result.put("deviceLabel", buildDeviceLabel());
    result.put("hardwareId", getHardwareId());
    result.put("platform", "android");
    result.put("appVersion", getAppVersion());
    call.resolve(result);
  }

  @PluginMethod
  public void getBiometricStatus(PluginCall call) {
    JSObject result = new JSObject();
    result.put("available", isBiometricAvailable());
    // Reports only whether the alias exists in AndroidKeyStore; any keystore exception reports
    // false.
    result.put("enrolled", hasBiometricKey());
    call.resolve(result);
  }

  @PluginMethod
  public void enrollKey(PluginCall call) {
    String challenge = readChallenge(call);
    if (challenge == null) {
      return;
    }
    if (!isBiometricAvailable()) {
      call.reject("Biometric authentication is not available");
      return;
    }

    try {
      // Any old key is deleted first, so each enrollment yields a fresh key pair. If generation
      // then fails, the old key is already gone and the call is rejected.
      deleteBiometricKey();
      KeyPair keyPair = createBiometricKeyPair();
      // The key requires user authentication, so this Signature can sign only after the prompt
      // authenticates it through the CryptoObject.
      Signature signature = createSignature(keyPair.getPrivate());
      // Public key in its standard encoded form, Base64 without line breaks. It travels through
      // pendingPublicKey and is returned only for enrollment.
      String publicKeySpkiBase64 = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
      // The prompt adds a fragment, which is allowed only on the main thread; plugin methods run
      // on Capacitor's own thread.
      getBridge().executeOnMainThread(() -> launchBiometricPrompt(call, signature, challenge, "enroll", publicKeySpkiBase64));
    } catch (Exception error) {
      call.reject("Unable to enroll biometric key", error);
    }
  }

  @PluginMethod
  public void signChallenge(PluginCall call) {
    String challenge = readChallenge(call);
    if (challenge == null) {
      return;
    }
    if (!isBiometricAvailable()) {
      call.reject("Biometric authentication is not available");
      return;
    }

    try {
      // Null when the alias is absent or its entry is not a private-key entry.
      PrivateKey privateKey = getBiometricPrivateKey();
      if (privateKey == null) {
        call.reject("Biometric key is not enrolled");
        return;
      }
      Signature signature = createSignature(privateKey);
      getBridge().executeOnMainThread(() -> launchBiometricPrompt(call, signature, challenge, "sign", null));
    } catch (Exception error) {
      call.reject("Unable to sign challenge with biometrics", error);
    }
  }

  @PluginMethod
  public void removeKey(PluginCall call) {
    try {
      // Resolves even when no key existed.
      deleteBiometricKey();
      call.resolve();
    } catch (Exception error) {
      call.reject("Unable to remove biometric key", error);
    }
  }

  /**
   * Rejects the call itself on a missing or blank challenge, so callers just return on null. For
   * example, "  abc " becomes "abc", and that trimmed value is what gets signed and echoed back.
   */
  private String readChallenge(PluginCall call) {
    String challenge = call.getString("challenge");
    if (challenge == null || challenge.trim().isEmpty()) {
      call.reject("challenge is required");
      return null;
    }
    return challenge.trim();
  }

  private SharedPreferences getPreferences() {
    return getContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
  }

  private String getOrCreateInstallationId() {
    SharedPreferences preferences = getPreferences();
    String existing = preferences.getString(INSTALLATION_ID_KEY, null);
    // A stored blank value counts as missing and is replaced with a new UUID.
    if (existing != null && !existing.trim().isEmpty()) {
      return existing;
    }

    String generated = UUID.randomUUID().toString();
    // apply() persists in the background; the generated id is returned at once.
    preferences.edit().putString(INSTALLATION_ID_KEY, generated).apply();
    return generated;
  }

  private String buildDeviceLabel() {
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    String model = Build.MODEL == null ? "" : Build.MODEL.trim();
    // Example: "Acme" and "X1" give "Acme X1"; an empty manufacturer gives "X1" alone; if both are
    // empty, the fallback label is used.
    String value = manufacturer.isEmpty() ? model : manufacturer + " " + model;
    return value.trim().isEmpty() ? "Android device" : value.trim();
  }

  private String getHardwareId() {
    try {
      String hardwareId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      // A null Android ID or any exception yields an empty string rather than failing
      // getDeviceInfo.
      return hardwareId == null ? "" : hardwareId;
    } catch (Exception error) {
      return "";
    }
  }

  private String getAppVersion() {
    try {
      // API 33 and later use the PackageInfoFlags overload; older releases use the int-flags
      // overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getContext()
          .getPackageManager()
          .getPackageInfo(getContext().getPackageName(), PackageManager.PackageInfoFlags.of(0))
          .versionName;
      }
      return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
    } catch (Exception error) {
      return "";
    }
  }

  private boolean isBiometricAvailable() {
    BiometricManager biometricManager = BiometricManager.from(getContext());
    // Only strong biometrics count; device PIN or pattern is not accepted, matching the prompt's
    // allowed authenticators.
    return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      == BiometricManager.BIOMETRIC_SUCCESS;
  }

  private boolean hasBiometricKey() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      return keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
    } catch (Exception error) {
      return false;
    }
  }

  private void deleteBiometricKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
      keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
    }
  }

  private KeyPair createBiometricKeyPair() throws Exception {
    // P-256 signing key in AndroidKeyStore that needs user authentication and is invalidated when
    // biometrics are newly enrolled.
    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
      BIOMETRIC_KEY_ALIAS,
      KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
    )
      .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30 and later, a timeout of 0 requires authentication for every use of the key, and
      // only by strong biometrics.
      builder.setUserAuthenticationParameters(
        0,
        KeyProperties.AUTH_BIOMETRIC_STRONG
      );
    }

    generator.initialize(builder.build());
    return generator.generateKeyPair();
  }

  private PrivateKey getBiometricPrivateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    KeyStore.Entry entry = keyStore.getEntry(BIOMETRIC_KEY_ALIAS, null);
    if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
      return null;
    }
    return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
  }

  private Signature createSignature(PrivateKey privateKey) throws Exception {
    // SHA-256 is among the digests the key allows, so initSign succeeds on the keystore key.
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(privateKey);
    return signature;
  }

  private void launchBiometricPrompt(PluginCall call, Signature signature, String challenge, String mode, String publicKeySpkiBase64) {
    // BiometricPrompt must be hosted by an activity.
    if (getActivity() == null) {
      call.reject("Activity is not available");
      return;
    }

    // Frees the slot if the previous call is stale or no longer saved; otherwise a second request
    // is rejected with the in-progress code.
    clearStalePendingCall();
    if (pendingCallId != null) {
      call.reject("BIOMETRIC_OPERATION_IN_PROGRESS");
      return;
    }

    // Saving keeps the call alive after the plugin method returns, so the callbacks can find it
    // later by callback id.
    getBridge().saveCall(call);
    pendingCallId = call.getCallbackId();
    pendingMode = mode;
    pendingChallenge = challenge;
    pendingPublicKey = publicKeySpkiBase64;
    pendingCallStartedAtMs = System.currentTimeMillis();

    try {
      // Only terminal errors, including cancel via the negative button, and success end the call;
      // errString becomes the rejection message.
      BiometricPrompt biometricPrompt = new BiometricPrompt(getActivity(), biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
          rejectPendingCall(errString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
          resolvePendingCall(result);
        }
      });

      // Title and subtitle are chosen by mode: "enroll" versus anything else.
      BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(mode.equals("enroll") ? "Включить биометрию НЕОГРАМ" : "Подтвердить перенос устройства")
        .setSubtitle(mode.equals("enroll") ? "Подтвердите отпечатком создание биометрического ключа" : "Подтвердите отпечатком перенос аккаунта на новый телефон")
        .setNegativeButtonText(PROMPT_CANCEL_TEXT)
        .setAllowedAuthenticators(
          BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        .build();

      // Binds authentication to this Signature instance; success returns it unlocked in the
      // result's CryptoObject.
      biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
    } catch (Exception error) {
      // Once the call has been saved, it is rejected and released through the bridge; otherwise
      // the original call is rejected directly. Either way the slot is freed.
      PluginCall savedCall = pendingCallId == null ? null : getBridge().getSavedCall(pendingCallId);
      if (savedCall != null) {
        savedCall.reject("Unable to open biometric prompt", error);
        getBridge().releaseCall(savedCall);
      } else {
        call.reject("Unable to open biometric prompt", error);
      }
      clearPendingCall();
    }
  }

  private void resolvePendingCall(BiometricPrompt.AuthenticationResult result) {
    // If the saved call is gone, for example already rejected as stale, the result is dropped and
    // only the slot is cleared.
    PluginCall savedCall = pendingCallId == null ? null : getBridge().getSavedCall(pendingCallId);
    if (savedCall == null) {
      clearPendingCall();
      return;
    }

    try {
      Signature signature = result.getCryptoObject() == null ? null : result.getCryptoObject().getSignature();
      if (signature == null) {
        savedCall.reject("Biometric signature is unavailable");
        getBridge().releaseCall(savedCall);
        clearPendingCall();
        return;
      }

      // Signs the UTF-8 bytes of the trimmed challenge, so a verifier must use exactly the echoed
      // challenge string.
      signature.update(pendingChallenge.getBytes(StandardCharsets.UTF_8));
      byte[] signedBytes = signature.sign();

      JSObject payload = new JSObject();
      payload.put("challenge", pendingChallenge);
      payload.put("signatureBase64", Base64.encodeToString(signedBytes, Base64.NO_WRAP));
      // Only the enroll path stores a public key, so only enrollment responses include it.
      if (pendingPublicKey != null && !pendingPublicKey.isEmpty()) {
        payload.put("publicKeySpkiBase64", pendingPublicKey);
      }

      savedCall.resolve(payload);
      getBridge().releaseCall(savedCall);
      clearPendingCall();
    } catch (Exception error) {
      savedCall.reject("Unable to finish biometric signing", error);
      getBridge().releaseCall(savedCall);
      clearPendingCall();
    }
  }

  private void rejectPendingCall(String message) {
    // Even without a saved call, the slot is cleared so later prompts are not blocked.
    PluginCall savedCall = pendingCallId == null ? null : getBridge().getSavedCall(pendingCallId);
    if (savedCall != null) {
      savedCall.reject(message);
      getBridge().releaseCall(savedCall);
      clearPendingCall();
      return;
    }
    clearPendingCall();
  }

  private void clearPendingCall() {
    pendingCallId = null;
    pendingMode = null;
    pendingChallenge = null;
    pendingPublicKey = null;
    pendingCallStartedAtMs = 0;
  }

  private void clearStalePendingCall() {
    if (pendingCallId == null) {
      return;
    }

    // A start time of 0 counts as infinitely old. Example: started 50 000 ms ago gives ageMs 50
    // 000 > 45 000, so the call is rejected as timed out and cleared.
    long ageMs = pendingCallStartedAtMs > 0 ? System.currentTimeMillis() - pendingCallStartedAtMs : Long.MAX_VALUE;
    PluginCall savedCall = getBridge() == null ? null : getBridge().getSavedCall(pendingCallId);
    if (savedCall == null || ageMs > PENDING_OPERATION_TIMEOUT_MS) {
      if (savedCall != null) {
        savedCall.reject("Biometric operation timed out");
        getBridge().releaseCall(savedCall);
      }
      clearPendingCall();
    }
  }
}

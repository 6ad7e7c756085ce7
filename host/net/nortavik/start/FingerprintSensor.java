/*
 * The phone's fingerprint sensor behind the system's BiometricPrompt. Robolectric's own prompt shadow
 * answers without the CryptoObject that the prompt was opened with; a real sensor hands it back
 * unlocked, so a key that needs the user's finger can sign. touch() is the user's answer.
 */
package net.nortavik.start;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancel, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    FingerprintSensor.crypto = cryptoObject;
    FingerprintSensor.executor = executor;
    FingerprintSensor.callback = callback;
  }

  @Implementation
  protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
    authenticate(null, cancel, executor, callback);
  }

  /** Whether a prompt waits for the finger. */
  public static boolean prompting() {
    return callback != null;
  }

  /** A recognised finger, or the user cancelling the prompt. */
  public static void touch(boolean recognised) {
    BiometricPrompt.AuthenticationCallback answered = callback;
    BiometricPrompt.CryptoObject unlocked = crypto;
    reset();
    executor.execute(() -> {
      if (recognised) {
        answered.onAuthenticationSucceeded(
            new BiometricPrompt.AuthenticationResult(unlocked, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
      } else {
        answered.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена");
      }
    });
  }

  @Resetter
  public static void reset() {
    crypto = null;
    callback = null;
  }
}

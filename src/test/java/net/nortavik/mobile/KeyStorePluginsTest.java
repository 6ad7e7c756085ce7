/*
 * Drives the secure-storage and biometrics plugins of a freshly launched Phone the way the web
 * page would. Calls that answer at once go through call. Calls that wait for the fingerprint
 * prompt go through finger, which posts the call, touches the sensor and then reads the answer by
 * its callback id. Signatures from the app are verified with the JDK against the public key the
 * app reported at enrollment.
 */
package net.nortavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.nortavik.start.FingerprintSensor;
import net.nortavik.start.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class KeyStorePluginsTest {
  private Phone phone;

  @Before
  public void setUp() throws Exception {
    phone = new Phone().launch();
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    return phone.call(plugin, method, new JSONObject(options));
  }

  /**
   * Asserts that the answer failed and returns only its error message, so a test can compare just
   * the text.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void secureStorageKeepsValuesEncrypted() throws Exception {
    assertTrue(call("NortavikSecureStorage", "set", "{key:'session',value:'секрет-42'}").getBoolean("success"));
    // The raw preference under the same key name must exist without the plain text, while get
    // still returns the plain text, so set encrypts and get decrypts.
    String stored = phone.app.getSharedPreferences("nortavik_secure_storage", 0).getString("session", "");
    assertFalse(stored.isEmpty() || stored.contains("секрет-42"));
    assertEquals("секрет-42", call("NortavikSecureStorage", "get", "{key:'session'}").getJSONObject("data").getString("value"));

    call("NortavikSecureStorage", "remove", "{key:'session'}");
    // A removed key is no error: get succeeds with a null value.
    assertTrue(call("NortavikSecureStorage", "get", "{key:'session'}").getJSONObject("data").isNull("value"));
    assertEquals("key is required", error(call("NortavikSecureStorage", "set", "{value:'v'}")));
  }

  @Test
  public void deviceInfoKeepsItsInstallationId() throws Exception {
    JSONObject first = call("NortavikBiometrics", "getDeviceInfo", "{}").getJSONObject("data");
    assertEquals("android", first.getString("platform"));
    assertEquals("1.0.0", first.getString("appVersion"));
    // The installation id must be the same on the second call, so it is stored rather than made
    // anew per call.
    assertEquals(first.getString("installationId"),
        call("NortavikBiometrics", "getDeviceInfo", "{}").getJSONObject("data").getString("installationId"));
  }

  @Test
  public void enrolledKeySignsChallengesAfterTheFinger() throws Exception {
    ShadowBiometricManager sensor = Shadow.extract(phone.app.getSystemService(BiometricManager.class));
    // The shadowed BiometricManager reports strong biometrics, so the status is available but not
    // yet enrolled.
    sensor.setCanAuthenticate(true);
    sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    JSONObject status = call("NortavikBiometrics", "getBiometricStatus", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("available"));
    assertFalse(status.getBoolean("enrolled"));
    // A challenge of only spaces counts as missing.
    assertEquals("challenge is required", error(call("NortavikBiometrics", "enrollKey", "{challenge:'  '}")));
    assertEquals("Biometric key is not enrolled", error(call("NortavikBiometrics", "signChallenge", "{challenge:'c'}")));

    JSONObject enrolled = finger("enrollKey", "{challenge:'enroll-1'}", true).getJSONObject("data");
    // The public key comes as Base64 of an X.509 SubjectPublicKeyInfo, which KeyFactory turns back
    // into an EC key; enrollment also signs its own challenge, so the key can be checked at once.
    PublicKey publicKey = KeyFactory.getInstance("EC")
        .generatePublic(new X509EncodedKeySpec(Base64.decode(enrolled.getString("publicKeySpkiBase64"), Base64.NO_WRAP)));
    assertTrue(verifies(publicKey, "enroll-1", enrolled.getString("signatureBase64")));
    assertTrue(call("NortavikBiometrics", "getBiometricStatus", "{}").getJSONObject("data").getBoolean("enrolled"));

    JSONObject signed = finger("signChallenge", "{challenge:'move-2'}", true).getJSONObject("data");
    assertTrue(verifies(publicKey, "move-2", signed.getString("signatureBase64")));
    // An unrecognised finger makes signing fail.
    assertFalse(finger("signChallenge", "{challenge:'move-3'}", false).getBoolean("success"));

    call("NortavikBiometrics", "removeKey", "{}");
    assertFalse(call("NortavikBiometrics", "getBiometricStatus", "{}").getJSONObject("data").getBoolean("enrolled"));
  }

  /** The page asks for a signature and the user puts a finger on the sensor, or cancels. */
  private JSONObject finger(String method, String options, boolean recognised) throws Exception {
    // The touch is sent only after the prompt shows, and the answer is read only after the touch.
    String callbackId = phone.post("NortavikBiometrics", method, new JSONObject(options));
    phone.until(FingerprintSensor::prompting);
    FingerprintSensor.touch(recognised);
    return phone.answer(callbackId);
  }

  private static boolean verifies(PublicKey key, String challenge, String signatureBase64) throws Exception {
    // The app must sign exactly the UTF-8 bytes of the challenge; the signature is decoded from
    // Base64 without line breaks, the way it was encoded.
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(challenge.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(Base64.decode(signatureBase64, Base64.NO_WRAP));
  }
}

/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider under the same
 * name, installed by the start and the tests. Keys live in memory for the life of the process, as
 * they would live in the phone's key store; the JDK makes them and does the signing and encryption.
 * It holds only what the app calls: KeyStore (load, containsAlias, deleteEntry, getEntry),
 * KeyPairGenerator "EC" and KeyGenerator "AES", both initialised with a KeyGenParameterSpec.
 */
package net.nortavik.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  /** Alias to a KeyPair or a SecretKey. */
  static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", EcGenerator.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Adds the provider last, so the JDK's own providers still answer plain "EC" and "AES". */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      Object key = KEYS.get(alias);
      if (key instanceof KeyPair) {
        KeyPair pair = (KeyPair) key;
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { new PublicKeyHolder(pair.getPublic()) });
      }
      return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      Object key = KEYS.get(alias);
      return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] { certificate };
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Object key = KEYS.get(alias);
      return key instanceof KeyPair ? new PublicKeyHolder(((KeyPair) key).getPublic()) : null;
    }

    /**
     * Always null in this stub, while the phone's key store gives the date each entry was made.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    // The phone's key store takes keys only from its own generators.
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    /**
     * Key import throws in this stub, while the phone's key store accepts imported keys and
     * certificates through these calls.
     */
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Only the curve and alias are taken from the spec, and purposes and user-authentication
        // settings are ignored, so the private key signs without any fingerprint; the phone's key
        // store refuses to use a key that requires authentication until the user has
        // authenticated.
        generator.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = generator.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Only key size and alias are read here, while the phone's key store also enforces the
        // spec's block modes, paddings and authentication settings.
        generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        SecretKey key = generator.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  /** The key store's certificate for a key pair; the app reads only its public key. */
  static final class PublicKeyHolder extends Certificate {
    private final PublicKey publicKey;

    PublicKeyHolder(PublicKey publicKey) {
      super("AndroidKeyStore");
      this.publicKey = publicKey;
    }

    @Override public PublicKey getPublicKey() { return publicKey; }
    @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
    /**
     * Throws in this stub, whereas the phone's key store hands out an X.509 certificate whose
     * signature can be verified.
     */
    @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "AndroidKeyStore certificate for " + publicKey.getAlgorithm(); }
  }
}

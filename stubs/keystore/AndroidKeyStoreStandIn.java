/*
 * Stand-in for the device's Android Keystore, which the JVM does not have: a JCA provider named
 * "AndroidKeyStore" that keeps AES keys in memory by alias. Whoever plays the device calls
 * install() before the app runs. The cipher itself is the JDK's.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  /**
   * These keys last only as long as this JVM, unlike the device's keystore, which keeps them
   * across restarts of the app.
   */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private static <T> T unsupported() {
    throw new UnsupportedOperationException();
  }

  public static final class Store extends KeyStoreSpi {
    /** The device's keystore gives its keys without a password. */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override public void engineLoad(InputStream stream, char[] password) {}
    // The app reaches none of these.
    @Override public Key engineGetKey(String alias, char[] password) { return unsupported(); }
    @Override public boolean engineContainsAlias(String alias) { return unsupported(); }
    @Override public boolean engineIsKeyEntry(String alias) { return unsupported(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return unsupported(); }
    @Override public void engineDeleteEntry(String alias) { unsupported(); }
    @Override public Enumeration<String> engineAliases() { return unsupported(); }
    @Override public int engineSize() { return unsupported(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return unsupported(); }
    @Override public Certificate engineGetCertificate(String alias) { return unsupported(); }
    @Override public Date engineGetCreationDate(String alias) { return unsupported(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { return unsupported(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { unsupported(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { unsupported(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { unsupported(); }
    @Override public void engineStore(OutputStream stream, char[] password) { unsupported(); }
  }

  /** Makes a 256-bit AES key and keeps it under the spec's keystore alias. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      // The raw key bytes stay readable through getEncoded, unlike a real keystore key. The spec's
      // size, purposes, block modes and padding are ignored here, not enforced.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }

    @Override protected void engineInit(SecureRandom random) { unsupported(); }
    @Override protected void engineInit(int keySize, SecureRandom random) { unsupported(); }
  }
}

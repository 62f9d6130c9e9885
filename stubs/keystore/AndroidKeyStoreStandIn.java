/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: keys are kept in memory by
 * alias, and the AES generator keeps each new key under its KeyGenParameterSpec's alias.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public final class AndroidKeyStoreStandIn extends Provider {

	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static final class Store extends KeyStoreSpi {
		public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		public Certificate[] engineGetCertificateChain(String alias) { return null; }
		public Certificate engineGetCertificate(String alias) { return null; }
		public Date engineGetCreationDate(String alias) { return null; }
		/**
		 * Importing a key throws in this stub, whereas the Android Keystore accepts secret-key
		 * entries through setEntry.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}
		public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		public int engineSize() { return KEYS.size(); }
		public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
		public void engineLoad(InputStream stream, char[] password) {}
	}

	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			spec = (KeyGenParameterSpec)params;
		}
		protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
		protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }

		protected SecretKey engineGenerateKey() {
			try {
				// Only the spec's key size and alias are used here; its purposes, block modes and
				// padding are ignored, unlike the Android Keystore, which enforces them on cipher
				// use and does not expose the key's raw bytes.
				KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
				aes.init(spec.getKeySize());
				SecretKey key = aes.generateKey();
				KEYS.put(spec.getKeystoreAlias(), key);
				return key;
			} catch (GeneralSecurityException err) {
				throw new IllegalStateException(err);
			}
		}
	}
}

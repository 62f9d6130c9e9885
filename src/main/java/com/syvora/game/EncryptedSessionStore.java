/*
 * Encrypts a session string with an AES-GCM key from the Android keystore and keeps the Base64
 * ciphertext and IV in private shared preferences. save creates the key on first use, then writes
 * both entries. load decrypts them, returns an empty string when there is no session, and clears
 * both entries when the key is missing or decryption fails.
 */
package com.syvora.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedSessionStore {

	private static final String TAG = "DemoSessionVault";
	private static final String PREFS = "sova_secure_session_v1";
	private static final String CIPHERTEXT = "ciphertext";
	private static final String IV = "iv";
	private static final String KEYSTORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "ru.sova_dev.minigame.session.v1";
	private static final String TRANSFORMATION =
			KeyProperties.KEY_ALGORITHM_AES +
			"/" + KeyProperties.BLOCK_MODE_GCM +
			"/" + KeyProperties.ENCRYPTION_PADDING_NONE;
	/**
	 * Must match the tag length save produced, or load's doFinal fails the tag check.
	 */
	private static final int GCM_TAG_BITS = 128;

	private final Context context;

	EncryptedSessionStore(Context context) {
		// Keeps the application context so that the store never holds the activity.
		this.context = context.getApplicationContext();
	}

	boolean save(String session_json) {
		// Empty input fails before any key is created or storage touched.
		if (session_json == null || session_json.isEmpty()) {
			return false;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// No IV is supplied, so the cipher generates a fresh one, which getIV returns for
			// storing.
			cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
			byte[] ciphertext = cipher.doFinal(
					session_json.getBytes(StandardCharsets.UTF_8));
			// One commit writes ciphertext and IV together, and its success flag is the method's
			// result.
			return preferences()
					.edit()
					.putString(CIPHERTEXT, Base64.encodeToString(
							ciphertext, Base64.NO_WRAP))
					.putString(IV, Base64.encodeToString(
							cipher.getIV(), Base64.NO_WRAP))
					.commit();
		} catch (Exception err) {
			Log.e(TAG, "Unable to save the encrypted session", err);
			return false;
		}
	}

	String load() {
		SharedPreferences prefs = preferences();
		String encoded_ciphertext = prefs.getString(CIPHERTEXT, "");
		String encoded_iv = prefs.getString(IV, "");
		if (encoded_ciphertext == null || encoded_ciphertext.isEmpty() ||
				encoded_iv == null || encoded_iv.isEmpty()) {
			return "";
		}
		try {
			KeyStore keystore = KeyStore.getInstance(KEYSTORE);
			keystore.load(null);
			SecretKey key = (SecretKey)keystore.getKey(KEY_ALIAS, null);
			if (key == null) {
				// A missing key makes the stored ciphertext irrecoverable,
				// so it is removed.
				delete();
				return "";
			}
			byte[] ciphertext = Base64.decode(encoded_ciphertext,
					Base64.NO_WRAP);
			byte[] iv = Base64.decode(encoded_iv, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// GCM checks the tag in doFinal, so altered ciphertext or a wrong IV throws into the
			// catch below.
			cipher.init(Cipher.DECRYPT_MODE, key,
					new GCMParameterSpec(GCM_TAG_BITS, iv));
			byte[] plaintext = cipher.doFinal(ciphertext);
			return new String(plaintext, StandardCharsets.UTF_8);
		} catch (Exception err) {
			Log.w(TAG, "Stored session is unavailable; clearing it", err);
			delete();
			return "";
		}
	}

	boolean delete() {
		return preferences()
				.edit()
				.remove(CIPHERTEXT)
				.remove(IV)
				.commit();
	}

	/*
	 * Overwrites the stored ciphertext with invalid data so that the
	 * failure path of load() can be tested.
	 */
	void corruptForTest() {
		// The IV is left in place so load passes its emptiness check and then fails while decoding
		// or decrypting.
		preferences()
				.edit()
				.putString(CIPHERTEXT, "not-valid-base64")
				.commit();
	}

	private SecretKey getOrCreateKey() throws Exception {
		KeyStore keystore = KeyStore.getInstance(KEYSTORE);
		keystore.load(null);
		SecretKey existing_key = (SecretKey)keystore.getKey(KEY_ALIAS, null);
		// Reusing the key keeps earlier saves decryptable.
		if (existing_key != null) {
			return existing_key;
		}

		KeyGenerator generator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
		// The key allows only GCM without padding, matching TRANSFORMATION, and is 256 bits.
		generator.init(new KeyGenParameterSpec.Builder(
				KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT |
						KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(
						KeyProperties.ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build());
		return generator.generateKey();
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

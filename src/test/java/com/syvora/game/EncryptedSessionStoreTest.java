/*
 * Checks the store against real Robolectric SharedPreferences and the in-memory keystore provider.
 * It verifies three things: only ciphertext is written, damaged data reads back empty, and a
 * vanished key clears the stored data and leaves the store usable.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedSessionStoreTest {

	private static final String SESSION = "{\"token\":\"secret\"}";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Must name the same preferences file the store writes to, so the tests can inspect the raw
	 * stored entries.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("sova_secure_session_v1",
			Context.MODE_PRIVATE);
	private final EncryptedSessionStore store = new EncryptedSessionStore(context);

	@Before
	public void installKeystore() {
		// Runs before each test but after the field initialisers, so the store is constructed
		// before the provider is added; adding an already-installed provider again is a no-op that
		// returns -1.
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	@Test
	public void storesOnlyCiphertextAndLoadsItBack() {
		assertTrue(store.save(SESSION));
		// A save is expected to leave exactly two entries in the preferences file.
		assertEquals(2, prefs.getAll().size());
		// Checking the whole map's text covers both entry names and values for the plaintext
		// token.
		assertFalse(prefs.getAll().toString().contains("secret"));
		assertEquals(SESSION, store.load());
	}

	@Test
	public void corruptDataLoadsEmptyAndIsCleared() {
		store.save(SESSION);
		store.corruptForTest();
		assertEquals("", store.load());
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void lostKeyLoadsEmptyClearsDataAndSavingWorksAgain() throws Exception {
		store.save(SESSION);
		KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
		keystore.load(null);
		// The alias must match the one the store generates its key under; removing it imitates a
		// device that lost its key while the ciphertext stayed in preferences.
		keystore.deleteEntry("ru.sova_dev.minigame.session.v1");
		assertEquals("", store.load());
		assertTrue(prefs.getAll().isEmpty());
		// Saving after the key is gone must succeed, so the store is expected to generate a fresh
		// key on demand.
		assertTrue(store.save(SESSION));
		assertEquals(SESSION, store.load());
	}
}

/*
 * Builds a Godot instance on a Robolectric activity and loads the vault through Godot's plugin
 * registry. It then calls save, load and delete the way script code would, checking the later save
 * overwrites the earlier one, empty input is refused and a deleted session loads as an empty
 * string.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSessionVaultTest {

	@Test
	public void godotLoadsThePluginAndGdscriptCallsIt() {
		// Registers the in-memory AndroidKeyStore provider before Godot starts, so keystore
		// lookups made while the plugin runs resolve in the test JVM.
		Security.addProvider(new AndroidKeyStoreStandIn());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Godot godot = new Godot(activity);
		godot.onCreate(new GodotHost() {
			public Activity getActivity() { return activity; }
			public Godot getGodot() { return godot; }
		});
		// The plugin is looked up by its registered name only after onCreate, which is when this
		// test expects Godot to have created its plugins.
		AndroidSessionVault vault = (AndroidSessionVault)GodotPluginRegistry
				.getPluginRegistry().getPlugin("AndroidSessionVault");

		assertTrue(vault.save("{\"level\":1}"));
		assertTrue(vault.save("{\"level\":2}"));
		assertEquals("{\"level\":2}", vault.load());
		assertFalse(vault.save(""));
		assertTrue(vault.delete());
		assertEquals("", vault.load());
	}
}

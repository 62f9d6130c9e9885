/*
 * Lets Godot scripts save, load and delete a session JSON string by forwarding each call to an
 * EncryptedSessionStore built on the plugin's activity.
 */
package com.syvora.game;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class AndroidSessionVault extends GodotPlugin {

	private static final String PLUGIN_NAME = "AndroidSessionVault";

	public AndroidSessionVault(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@UsedByGodot
	public boolean save(String session_json) {
		return store().save(session_json);
	}

	@UsedByGodot
	public String load() {
		return store().load();
	}

	@UsedByGodot
	public boolean delete() {
		return store().delete();
	}

	/**
	 * Each call builds a new store, which is fine because the data lives in shared preferences and
	 * the keystore, not in the instance.
	 */
	private EncryptedSessionStore store() {
		return new EncryptedSessionStore(getActivity());
	}
}

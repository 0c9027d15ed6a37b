/*
 * Callback that ConfigClient.updateConfig invokes with each accepted config string.
 */
package com.prirotor.server.config.client;

public interface ConfigUpdater {
	void update(String config);
}

package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;

import java.util.List;

/**
 * Supplies the current runtime configuration and its related parts.
 */
public interface RuntimeConfigurationProvider {

	public RuntimeConfigurationProperties getRuntimeConfiguration();

	public RuntimeACSConfiguration getACSConfiguration();

	public RuntimeDeployments getDeployments();

	public RuntimeDataServices getDataServices();

	public VirusScanner getVirusScanner();

	public List<RuntimeProject> getProjects();

	public void refresh();

	public RuntimeBackplaneClient getBackplaneClient();

	/**
	 * Listeners are keyed by event name; removal takes the same name and Runnable that were added.
	 */
	void addListener(String eventName, Runnable listener);
	void removeListener(String eventName, Runnable listener);

}

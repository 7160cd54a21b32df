// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.introscope.agent;

import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in agent: it keeps the configuration, logs, and records backend calls, errors and root
 * parameters, printing each record as it comes.
 */
public class StandInAgent implements IAgent, IModuleFeedbackChannel {

	/** What the agent recorded and logged, in order. */
	public final List<String> records = new ArrayList<String>();

	/** The agent's debug logging. */
	public boolean debug;

	private final ConfigurationManager configurationManager = new ConfigurationManager();

	public IModuleFeedbackChannel IAgent_getModuleFeedback() {
		return this;
	}

	public IGuaranteedCounter IAgent_getGuaranteedCounter() {
		final AtomicInteger count = new AtomicInteger();
		return new IGuaranteedCounter() {
			public int next() {
				return count.incrementAndGet();
			}

			public void prev() {
				count.decrementAndGet();
			}
		};
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	public Object IAgent_getStringLocalizer() {
		return null;
	}

	public boolean isDebugEnabled(String module) {
		return debug;
	}

	public void debug(String module, String message) {
		if (debug) {
			record("DEBUG [" + module + "] " + message);
		}
	}

	public void debug(String module, String message, Throwable throwable) {
		debug(module, message + " (" + throwable + ")");
	}

	public void error(String module, String message) {
		record("ERROR [" + module + "] " + message);
	}

	public void warn(String message) {
		record("WARN " + message);
	}

	public synchronized void record(String line) {
		records.add(line);
		System.out.println(line);
	}
}

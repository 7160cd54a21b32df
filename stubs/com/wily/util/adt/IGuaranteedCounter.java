// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util.adt;

public interface IGuaranteedCounter {

	/** Adds one and returns the new count. */
	int next();

	/** Takes one off. */
	void prev();
}

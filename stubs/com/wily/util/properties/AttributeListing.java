// Stand-in for the agent's API (the host), so that the extension builds and runs here: only what it calls.
package com.wily.util.properties;

import java.util.HashMap;

/** A tracer's parameters, by name, as the directives give them. */
public class AttributeListing extends HashMap<String, Object> {
}

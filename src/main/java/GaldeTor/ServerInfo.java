package GaldeTor;

import java.util.Map;

/**
 * The host server the driver runs in, and its variables.
 */
public class ServerInfo {
	private final Variables variables;

	public ServerInfo(Map<String, String> variables) {
		this.variables = new Variables(variables);
	}

	public Variables getVariables() {
		return variables;
	}

	/** The server's variables by name. */
	public static final class Variables {
		private final Map<String, String> values;

		Variables(Map<String, String> values) {
			this.values = values;
		}

		public String getValue(String name) {
			return values.get(name);
		}
	}
}

// This project's replacement for the model-inference library: one element of a trace.
package org.bitbucket.teltarex.tracedata;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a trace: its name and one value for each variable its type declares. Two
 * elements are equal when name, variables and values are.
 */
public class TraceElement {

	private final String name;
	private final List<String> variables;
	private final List<String> values;

	public TraceElement(String name, List<String> variables, List<String> values) {
		this.name = name;
		this.variables = new ArrayList<String>(variables);
		this.values = new ArrayList<String>(values);
	}

	public String getName() {
		return name;
	}

	/** For example "rewrite p1=H" for the element rewrite whose variable p1 holds H. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < variables.size(); i++) {
			sb.append(' ').append(variables.get(i)).append('=').append(values.get(i));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TraceElement)) {
			return false;
		}
		TraceElement other = (TraceElement) o;
		return name.equals(other.name) && variables.equals(other.variables) && values.equals(other.values);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * name.hashCode() + variables.hashCode()) + values.hashCode();
	}
}

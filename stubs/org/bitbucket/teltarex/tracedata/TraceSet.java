// This project's replacement for the model-inference library: the traces an inference reads.
package org.bitbucket.teltarex.tracedata;

import java.util.ArrayList;
import java.util.List;

/** The traces read from a trace file, in file order. */
public class TraceSet {

	private final List<List<TraceElement>> traces = new ArrayList<List<TraceElement>>();

	public void add(List<TraceElement> trace) {
		traces.add(trace);
	}

	public List<List<TraceElement>> getTraces() {
		return traces;
	}
}

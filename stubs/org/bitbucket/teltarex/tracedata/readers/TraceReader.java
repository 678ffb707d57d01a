// This project's replacement for the model-inference library: its trace file reader.
package org.bitbucket.teltarex.tracedata.readers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.TraceSet;

public class TraceReader {

	private TraceReader() {
	}

	/**
	 * Reads a trace file: a line "types", then one line per element name with its variables (for
	 * example "rewrite p1:S"), then blocks that each start with a line "trace" and hold one element
	 * per line, its name and then its values. Blank lines are skipped. A value may be missing
	 * (it is then empty), and the last variable takes the rest of the line.
	 */
	public static TraceSet readTraceFile(String file, String tokenizer) throws IOException {
		Map<String, List<String>> types = new HashMap<String, List<String>>();
		TraceSet traces = new TraceSet();
		List<TraceElement> trace = null;
		boolean inTypes = false;
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				String text = line.trim();
				if (text.isEmpty()) {
					continue;
				}
				if (text.equals("types")) {
					inTypes = true;
					trace = null;
					continue;
				}
				if (text.equals("trace")) {
					inTypes = false;
					trace = new ArrayList<TraceElement>();
					traces.add(trace);
					continue;
				}
				String[] nameAndRest = text.split(tokenizer, 2);
				String rest = nameAndRest.length > 1 ? nameAndRest[1].trim() : "";
				if (inTypes) {
					List<String> variables = new ArrayList<String>();
					for (String declaration : rest.isEmpty() ? new String[0] : rest.split(tokenizer)) {
						variables.add(declaration.split(":")[0]);
					}
					types.put(nameAndRest[0], variables);
					continue;
				}
				if (trace == null) {
					throw new IOException(file + ":" + lineNumber + ": element outside a trace block: " + text);
				}
				List<String> variables = types.get(nameAndRest[0]);
				if (variables == null) {
					throw new IOException(file + ":" + lineNumber + ": element " + nameAndRest[0]
							+ " is not declared in the types block");
				}
				if (variables.isEmpty() && !rest.isEmpty()) {
					throw new IOException(file + ":" + lineNumber + ": element " + nameAndRest[0]
							+ " has a value but its type declares no variable");
				}
				List<String> values = new ArrayList<String>();
				if (!variables.isEmpty()) {
					values.addAll(Arrays.asList(rest.split(tokenizer, variables.size())));
				}
				while (values.size() < variables.size()) {
					values.add("");
				}
				trace.add(new TraceElement(nameAndRest[0], variables, values));
			}
		}
		return traces;
	}
}

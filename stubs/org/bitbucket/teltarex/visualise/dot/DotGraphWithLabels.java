// This project's replacement for the model-inference library: its DOT output of a machine.
package org.bitbucket.teltarex.visualise.dot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

public class DotGraphWithLabels {

	private DotGraphWithLabels() {
	}

	/**
	 * The machine in DOT. Accepting states are double circles; each transition is labelled with
	 * its label and then, one per line, the trace elements that crossed it.
	 */
	public static String summaryDotGraph(Machine machine) {
		TraceDFA<String, TransitionData<String>> automaton = machine.getAutomaton();
		StringBuilder dot = new StringBuilder("digraph machine {\n");
		for (Integer state : automaton.getStates()) {
			dot.append('\t').append(state).append(" [shape=")
					.append(automaton.isAccepting(state) ? "doublecircle" : "circle").append("];\n");
		}
		for (Integer state : automaton.getStates()) {
			List<DefaultEdge> out = new ArrayList<DefaultEdge>(automaton.getOutgoingTransitions(state));
			out.sort(Comparator.comparing((DefaultEdge e) -> automaton.getTransitionData(e).getLabel())
					.thenComparing(e -> automaton.getTransitionTarget(e)));
			for (DefaultEdge e : out) {
				TransitionData<String> data = automaton.getTransitionData(e);
				StringBuilder label = new StringBuilder(escape(data.getLabel()));
				if (data.getPayLoad() != null) {
					TreeSet<String> elements = new TreeSet<String>();
					for (TraceElement element : data.getPayLoad()) {
						elements.add(element.toString());
					}
					for (String element : elements) {
						label.append("\\n").append(escape(element));
					}
				}
				dot.append('\t').append(state).append(" -> ").append(automaton.getTransitionTarget(e))
						.append(" [label=\"").append(label).append("\"];\n");
			}
		}
		return dot.append("}\n").toString();
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}

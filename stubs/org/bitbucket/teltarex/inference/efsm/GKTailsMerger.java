// This project's replacement for the model-inference library: the gktails strategy.
package org.bitbucket.teltarex.inference.efsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;

/**
 * Merges states whose tails agree: the set of label paths of length up to K that lead out of
 * them. Tails are computed again after each round of merges, until no two states share them.
 */
public class GKTailsMerger extends AbstractMerger {

	public GKTailsMerger(TraceSet traces, int k, boolean prefixClosed) {
		super(traces, k, prefixClosed);
	}

	@Override
	protected void merge(TraceDFA<String, TransitionData<String>> automaton) {
		boolean merged = true;
		while (merged) {
			merged = false;
			Map<Set<String>, List<Integer>> groups = new LinkedHashMap<Set<String>, List<Integer>>();
			Map<String, Set<String>> known = new HashMap<String, Set<String>>();
			for (Integer state : automaton.getStates()) {
				groups.computeIfAbsent(tails(automaton, state, k, known), t -> new ArrayList<Integer>()).add(state);
			}
			Map<Integer, Integer> mergedInto = new HashMap<Integer, Integer>();
			for (List<Integer> group : groups.values()) {
				for (int i = 1; i < group.size(); i++) {
					Integer first = find(mergedInto, group.get(0));
					Integer other = find(mergedInto, group.get(i));
					if (!first.equals(other)) {
						mergeStates(automaton, first, other, new HashSet<Integer>(), mergedInto);
						merged = true;
					}
				}
			}
		}
	}

	/** The label paths of length up to length out of state, each written with spaces between labels. */
	private static Set<String> tails(TraceDFA<String, TransitionData<String>> automaton, Integer state, int length,
			Map<String, Set<String>> known) {
		String key = state + "/" + length;
		Set<String> tails = known.get(key);
		if (tails != null) {
			return tails;
		}
		tails = new TreeSet<String>();
		tails.add("");
		if (length > 0) {
			for (DefaultEdge e : automaton.getOutgoingTransitions(state)) {
				String label = automaton.getTransitionData(e).getLabel();
				for (String tail : tails(automaton, automaton.getTransitionTarget(e), length - 1, known)) {
					tails.add(tail.isEmpty() ? label : label + " " + tail);
				}
			}
		}
		known.put(key, tails);
		return tails;
	}
}

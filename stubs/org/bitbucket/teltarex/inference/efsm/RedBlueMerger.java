// This project's replacement for the model-inference library: the redblue and noloops strategies.
package org.bitbucket.teltarex.inference.efsm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;

/**
 * Red states are final, starting with the root; blue states are the other targets of red
 * states' transitions. Each blue state in turn, the shallowest first, is merged into the red
 * state with the best overlap score if that score reaches K, and otherwise becomes red. The
 * overlap score of two states is the length of the longest label path that leads out of both.
 * Without loops allowed (noloops), a merge that would close a loop is not made.
 */
public class RedBlueMerger extends AbstractMerger {

	private final boolean loops;

	public RedBlueMerger(TraceSet traces, int k, boolean prefixClosed, boolean loops) {
		super(traces, k, prefixClosed);
		this.loops = loops;
	}

	@Override
	protected void merge(TraceDFA<String, TransitionData<String>> automaton) {
		Set<Integer> red = new LinkedHashSet<Integer>();
		red.add(automaton.getInitialState());
		Integer blue;
		while ((blue = nextBlue(automaton, red)) != null) {
			List<Integer> candidates = new ArrayList<Integer>();
			Map<Integer, Integer> scores = new HashMap<Integer, Integer>();
			for (Integer r : new TreeSet<Integer>(red)) {
				int score = overlap(automaton, r, blue);
				if (score >= k) {
					candidates.add(r);
					scores.put(r, score);
				}
			}
			candidates.sort(Comparator.comparing((Integer r) -> -scores.get(r)).thenComparing(r -> r));
			Integer into = null;
			for (Integer r : candidates) {
				if (loops || !closesLoop(automaton, r, blue, red)) {
					into = r;
					break;
				}
			}
			if (into == null) {
				red.add(blue);
			} else {
				mergeStates(automaton, into, blue, red, new HashMap<Integer, Integer>());
			}
		}
	}

	/**
	 * The first state that is not red, reached breadth first from the root through red states,
	 * taking transitions in label order; null when every state is red.
	 */
	private static Integer nextBlue(TraceDFA<String, TransitionData<String>> automaton, Set<Integer> red) {
		Deque<Integer> queue = new ArrayDeque<Integer>();
		Set<Integer> seen = new HashSet<Integer>();
		queue.add(automaton.getInitialState());
		seen.add(automaton.getInitialState());
		while (!queue.isEmpty()) {
			Integer state = queue.poll();
			List<DefaultEdge> out = new ArrayList<DefaultEdge>(automaton.getOutgoingTransitions(state));
			out.sort(Comparator.comparing((DefaultEdge e) -> automaton.getTransitionData(e).getLabel()));
			for (DefaultEdge e : out) {
				Integer target = automaton.getTransitionTarget(e);
				if (!red.contains(target)) {
					return target;
				}
				if (seen.add(target)) {
					queue.add(target);
				}
			}
		}
		return null;
	}

	/**
	 * The length of the longest label path out of both states. The blue side walks a part of the
	 * prefix tree no merge has reached yet, so it has no loops and the walk ends.
	 */
	private static int overlap(TraceDFA<String, TransitionData<String>> automaton, Integer red, Integer blue) {
		int best = 0;
		for (DefaultEdge e : automaton.getOutgoingTransitions(blue)) {
			DefaultEdge same = transition(automaton, red, automaton.getTransitionData(e).getLabel());
			if (same != null) {
				best = Math.max(best, 1 + overlap(automaton, automaton.getTransitionTarget(same), automaton.getTransitionTarget(e)));
			}
		}
		return best;
	}

	/**
	 * Whether merging blue into red would close a loop. Without loops, the states that are not
	 * red hang off red states as trees, each entered only from its parent, and paths between red
	 * states run through red states only. The merge redirects the transitions into blue to red
	 * and otherwise only adds transitions into those trees, so it closes a loop exactly when red
	 * reaches, through red states, a state with a transition into blue.
	 */
	private static boolean closesLoop(TraceDFA<String, TransitionData<String>> automaton, Integer red, Integer blue, Set<Integer> reds) {
		Set<Integer> parents = new HashSet<Integer>();
		for (DefaultEdge e : automaton.getIncomingTransitions(blue)) {
			parents.add(automaton.getTransitionSource(e));
		}
		Deque<Integer> toVisit = new ArrayDeque<Integer>();
		Set<Integer> seen = new HashSet<Integer>();
		toVisit.add(red);
		seen.add(red);
		while (!toVisit.isEmpty()) {
			Integer state = toVisit.poll();
			if (parents.contains(state)) {
				return true;
			}
			for (DefaultEdge e : automaton.getOutgoingTransitions(state)) {
				Integer target = automaton.getTransitionTarget(e);
				if (reds.contains(target) && seen.add(target)) {
					toVisit.add(target);
				}
			}
		}
		return false;
	}
}

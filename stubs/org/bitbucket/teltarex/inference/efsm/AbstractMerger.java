// This project's replacement for the model-inference library: the state-merging inference.
package org.bitbucket.teltarex.inference.efsm;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.model.dfa.PayLoad;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.jgrapht.graph.DefaultEdge;

/**
 * Infers a machine from traces: builds their prefix tree, then merges states in the way the
 * subclass chooses. Merging keeps the machine deterministic (one transition per label out of a
 * state) and unions the payloads of transitions it joins.
 */
public abstract class AbstractMerger {

	protected final TraceSet traces;
	protected final int k;
	protected final boolean prefixClosed;
	private Machine machine;

	protected AbstractMerger(TraceSet traces, int k, boolean prefixClosed) {
		this.traces = traces;
		this.k = k;
		this.prefixClosed = prefixClosed;
	}

	public Machine infer() {
		machine = new SimpleMachine();
		machine.setAutomaton(prefixTree());
		merge(machine.getAutomaton());
		return machine;
	}

	/** The machine of the last infer(). */
	public Machine getState() {
		return machine;
	}

	/** Merges states of the prefix tree, in place. */
	protected abstract void merge(TraceDFA<String, TransitionData<String>> automaton);

	/**
	 * State 0 is the root. Each element follows, or adds, the transition labelled with its name
	 * and joins that transition's payload.
	 */
	private TraceDFA<String, TransitionData<String>> prefixTree() {
		TraceDFA<String, TransitionData<String>> automaton = new TraceDFA<String, TransitionData<String>>(0);
		automaton.setAccepting(0, prefixClosed);
		int states = 1;
		for (List<TraceElement> trace : traces.getTraces()) {
			Integer state = 0;
			for (TraceElement element : trace) {
				DefaultEdge e = transition(automaton, state, element.getName());
				if (e == null) {
					e = automaton.addTransition(state, states++, new TransitionData<String>(element.getName(), new PayLoad()));
				}
				automaton.getTransitionData(e).getPayLoad().add(element);
				state = automaton.getTransitionTarget(e);
				if (prefixClosed) {
					automaton.setAccepting(state, true);
				}
			}
			automaton.setAccepting(state, true);
		}
		return automaton;
	}

	/** The transition out of state with this label, or null. */
	protected static DefaultEdge transition(TraceDFA<String, TransitionData<String>> automaton, Integer state, String label) {
		for (DefaultEdge e : automaton.getOutgoingTransitions(state)) {
			if (automaton.getTransitionData(e).getLabel().equals(label)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Merges two states, then any pair of states reached from one state by the same label, until
	 * the machine is deterministic again. Of each pair it keeps the initial state, else a red
	 * state, else the lower number. mergedInto records each state merged away and what into.
	 */
	protected static void mergeStates(TraceDFA<String, TransitionData<String>> automaton, Integer first, Integer second,
			Set<Integer> red, Map<Integer, Integer> mergedInto) {
		Deque<Integer[]> pending = new ArrayDeque<Integer[]>();
		pending.add(new Integer[] { first, second });
		while (!pending.isEmpty()) {
			Integer[] pair = pending.poll();
			Integer keep = find(mergedInto, pair[0]);
			Integer gone = find(mergedInto, pair[1]);
			if (keep.equals(gone)) {
				continue;
			}
			if (prefer(automaton, gone, keep, red)) {
				Integer swap = keep;
				keep = gone;
				gone = swap;
			}
			Set<Integer> touched = new LinkedHashSet<Integer>();
			touched.add(keep);
			for (DefaultEdge e : automaton.getIncomingTransitions(gone)) {
				Integer source = automaton.getTransitionSource(e);
				if (!source.equals(gone)) {
					automaton.addTransition(source, keep, automaton.getTransitionData(e));
					touched.add(source);
				}
			}
			for (DefaultEdge e : automaton.getOutgoingTransitions(gone)) {
				Integer target = automaton.getTransitionTarget(e);
				automaton.addTransition(keep, target.equals(gone) ? keep : target, automaton.getTransitionData(e));
			}
			if (automaton.isAccepting(gone)) {
				automaton.setAccepting(keep, true);
			}
			if (red.remove(gone)) {
				red.add(keep);
			}
			automaton.removeState(gone);
			mergedInto.put(gone, keep);
			for (Integer state : touched) {
				joinSameLabels(automaton, state, pending);
			}
		}
	}

	/** Whether a should be kept rather than b when the two are merged. */
	private static boolean prefer(TraceDFA<String, TransitionData<String>> automaton, Integer a, Integer b, Set<Integer> red) {
		if (a.equals(automaton.getInitialState()) || b.equals(automaton.getInitialState())) {
			return a.equals(automaton.getInitialState());
		}
		if (red.contains(a) != red.contains(b)) {
			return red.contains(a);
		}
		return a < b;
	}

	/** The state a state was merged into, following merges made since. */
	protected static Integer find(Map<Integer, Integer> mergedInto, Integer state) {
		while (mergedInto.containsKey(state)) {
			state = mergedInto.get(state);
		}
		return state;
	}

	/**
	 * Joins the transitions out of state that share a label into the first of them, with the
	 * union of their payloads, and queues their targets to be merged.
	 */
	private static void joinSameLabels(TraceDFA<String, TransitionData<String>> automaton, Integer state, Deque<Integer[]> pending) {
		Map<String, DefaultEdge> byLabel = new LinkedHashMap<String, DefaultEdge>();
		for (DefaultEdge e : automaton.getOutgoingTransitions(state)) {
			String label = automaton.getTransitionData(e).getLabel();
			DefaultEdge kept = byLabel.get(label);
			if (kept == null) {
				byLabel.put(label, e);
				continue;
			}
			PayLoad union = new PayLoad(automaton.getTransitionData(kept).getPayLoad());
			union.addAll(automaton.getTransitionData(e).getPayLoad());
			automaton.setTransitionData(kept, new TransitionData<String>(label, union));
			Integer keptTarget = automaton.getTransitionTarget(kept);
			Integer otherTarget = automaton.getTransitionTarget(e);
			automaton.removeTransition(e);
			if (!keptTarget.equals(otherTarget)) {
				pending.add(new Integer[] { keptTarget, otherTarget });
			}
		}
	}
}

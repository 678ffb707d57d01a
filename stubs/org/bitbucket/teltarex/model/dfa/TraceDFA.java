// This project's replacement for the model-inference library: the automaton of a machine.
package org.bitbucket.teltarex.model.dfa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedPseudograph;

/**
 * States are Integers and transitions are jgrapht edges, each with its TransitionData. Several
 * transitions may join the same two states, so a search can split one into many.
 */
public class TraceDFA<L, D extends TransitionData<L>> {

	private final DirectedPseudograph<Integer, DefaultEdge> graph = new DirectedPseudograph<Integer, DefaultEdge>(DefaultEdge.class);
	private final Map<DefaultEdge, D> data = new HashMap<DefaultEdge, D>();
	private final Set<Integer> accepting = new HashSet<Integer>();
	private final Integer initialState;

	public TraceDFA(Integer initialState) {
		this.initialState = initialState;
		graph.addVertex(initialState);
	}

	public Integer getInitialState() {
		return initialState;
	}

	/** The states in ascending order. */
	public Set<Integer> getStates() {
		return new TreeSet<Integer>(graph.vertexSet());
	}

	public void addState(Integer state) {
		graph.addVertex(state);
	}

	/** Removes a state with all its transitions. */
	public void removeState(Integer state) {
		for (DefaultEdge e : graph.edgesOf(state)) {
			data.remove(e);
		}
		graph.removeVertex(state);
		accepting.remove(state);
	}

	public boolean isAccepting(Integer state) {
		return accepting.contains(state);
	}

	public void setAccepting(Integer state, boolean accepts) {
		if (accepts) {
			accepting.add(state);
		} else {
			accepting.remove(state);
		}
	}

	/** A copy of the state's outgoing transitions, which the caller may change the automaton under. */
	public Set<DefaultEdge> getOutgoingTransitions(Integer state) {
		return new LinkedHashSet<DefaultEdge>(graph.outgoingEdgesOf(state));
	}

	public Set<DefaultEdge> getIncomingTransitions(Integer state) {
		return new LinkedHashSet<DefaultEdge>(graph.incomingEdgesOf(state));
	}

	public D getTransitionData(DefaultEdge transition) {
		return data.get(transition);
	}

	public void setTransitionData(DefaultEdge transition, D transitionData) {
		data.put(transition, transitionData);
	}

	public Integer getTransitionSource(DefaultEdge transition) {
		return graph.getEdgeSource(transition);
	}

	public Integer getTransitionTarget(DefaultEdge transition) {
		return graph.getEdgeTarget(transition);
	}

	/** Adds a transition, and its states if they are new. */
	public DefaultEdge addTransition(Integer source, Integer target, D transitionData) {
		graph.addVertex(source);
		graph.addVertex(target);
		DefaultEdge e = graph.addEdge(source, target);
		data.put(e, transitionData);
		return e;
	}

	public void removeTransition(DefaultEdge transition) {
		graph.removeEdge(transition);
		data.remove(transition);
	}

	/**
	 * A copy with its own states and transitions, so changes to it leave this automaton as it
	 * was. The TransitionData objects are shared; they are not changed after they are made.
	 */
	@Override
	public TraceDFA<L, D> clone() {
		TraceDFA<L, D> copy = new TraceDFA<L, D>(initialState);
		for (Integer state : graph.vertexSet()) {
			copy.addState(state);
		}
		copy.accepting.addAll(accepting);
		for (DefaultEdge e : new ArrayList<DefaultEdge>(graph.edgeSet())) {
			copy.addTransition(graph.getEdgeSource(e), graph.getEdgeTarget(e), data.get(e));
		}
		return copy;
	}
}

// This project's replacement for the model-inference library: an inferred machine.
package org.bitbucket.teltarex.model;

import java.util.Set;

import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;

public interface Machine {

	TraceDFA<String, TransitionData<String>> getAutomaton();

	void setAutomaton(TraceDFA<String, TransitionData<String>> automaton);

	/** The automaton's states, in ascending order. */
	Set<Integer> getStates();
}

// This project's replacement for the model-inference library: a machine holding an automaton.
package org.bitbucket.teltarex.model;

import java.util.Set;

import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;

public class SimpleMachine implements Machine {

	private TraceDFA<String, TransitionData<String>> automaton;

	@Override
	public TraceDFA<String, TransitionData<String>> getAutomaton() {
		return automaton;
	}

	@Override
	public void setAutomaton(TraceDFA<String, TransitionData<String>> automaton) {
		this.automaton = automaton;
	}

	@Override
	public Set<Integer> getStates() {
		return automaton.getStates();
	}
}

// This project's replacement for the model-inference library: the payload of a transition.
package org.bitbucket.teltarex.model.dfa;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.bitbucket.teltarex.tracedata.TraceElement;

/**
 * The trace elements that crossed a transition. It is a class of its own, not generic, so that
 * it still iterates as TraceElements where the automaton is used as a raw type.
 */
public class PayLoad extends LinkedHashSet<TraceElement> {

	private static final long serialVersionUID = 1L;

	public PayLoad() {
	}

	public PayLoad(Collection<TraceElement> elements) {
		super(elements);
	}
}

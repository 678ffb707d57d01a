// This project's replacement for the model-inference library: what a transition carries.
package org.bitbucket.teltarex.model.dfa;

/**
 * A transition's label and payload. The label reads back as text, and the payload (null on
 * transitions a search added) is the set of trace elements that crossed the transition.
 */
public class TransitionData<L> {

	private final L label;
	private final PayLoad payLoad;

	public TransitionData(L label, PayLoad payLoad) {
		this.label = label;
		this.payLoad = payLoad;
	}

	public String getLabel() {
		return String.valueOf(label);
	}

	public PayLoad getPayLoad() {
		return payLoad;
	}
}

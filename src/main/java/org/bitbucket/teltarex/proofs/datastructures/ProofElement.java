package org.bitbucket.teltarex.proofs.datastructures;

/**
 * One step of a proof script: the tactic name and the text of its arguments. A step of a chain
 * keeps its trailing ";" at the end of the arguments.
 */
public class ProofElement {

	private String proofMethod;
	private String arguments = "";
	private String type;

	public void setProofMethod(String proofMethod) {
		this.proofMethod = proofMethod;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getArguments() {
		return arguments;
	}

	/**
	 * Every step has one string parameter p1 holding its arguments, so the type is "method p1:S".
	 */
	public void generateType() {
		type = proofMethod + " p1:S";
	}

	public String getType() {
		return type;
	}

	/**
	 * The trace line of this step: the method, then the arguments as one token. Whitespace becomes
	 * <sp>, ":" becomes <colon> and "|" becomes <bar>, because the trace reader splits a line on
	 * whitespace and the searches split "source:target:tactic" on ":". The searches undo exactly
	 * these three.
	 */
	public String toTraceLine() {
		// Empty or whitespace-only arguments give the bare method, so "intros" with "" and with "
		// " give the same line.
		if (arguments.trim().isEmpty()) {
			return proofMethod;
		}
		// Arguments are trimmed before escaping, so only inner whitespace becomes <sp>. For
		// example, " IHn : x " becomes "IHn<sp><colon><sp>x". No escape contains a character that
		// a later replace changes, so the order of the three replaces does not matter.
		return proofMethod + " " + arguments.trim().replaceAll("\\s", "<sp>").replaceAll(":", "<colon>").replaceAll("\\|", "<bar>");
	}

	/**
	 * The step as written in the proof, "method arguments", without escapes.
	 */
	@Override
	public String toString() {
		if (arguments.trim().isEmpty()) {
			return proofMethod;
		}
		return proofMethod + " " + arguments.trim();
	}
}

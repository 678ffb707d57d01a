package org.bitbucket.teltarex.proofs.datastructures;

import java.util.Vector;

/**
 * A lemma of a theory: its name, statement, proof steps and the theory text before it.
 */
public class Proof {

	public String name;
	public String lemmaStatement;
	/**
	 * Steps keep the order they were added in, and that order is the order of the trace lines.
	 */
	public Vector<ProofElement> proof_elements = new Vector<ProofElement>();

	/**
	 * Defaults are empty strings, so the getters return "" rather than null until the setters are
	 * called.
	 */
	private String previous = "";
	private String theory = "";
	private String original = "";
	private int id;
	/**
	 * An empty trace until generateTrace is called, so a placeholder proof still prints a block
	 * that the trace reader accepts.
	 */
	private String trace = "trace";

	public void setName(String name) {
		this.name = name;
	}

	public String getPrevious() {
		return previous;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}

	public String getTheory() {
		return theory;
	}

	public void setTheory(String theory) {
		this.theory = theory;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void addProofElement(ProofElement pe) {
		proof_elements.add(pe);
	}

	public int getNumProofElements() {
		return proof_elements.size();
	}

	/**
	 * Builds the trace from the steps added so far: a "trace" line, then one line per step, with
	 * no newline at the end.
	 */
	public void generateTrace() {
		// The trace starts with a "trace" line and each step adds "\n" before its line. No steps
		// gives just "trace"; two steps give "trace\nA\nB".
		StringBuilder sb = new StringBuilder("trace");
		for (ProofElement pe : proof_elements) {
			sb.append("\n").append(pe.toTraceLine());
		}
		trace = sb.toString();
	}

	public String getTrace() {
		return trace;
	}
}

// This project's replacement for the model-inference library: the shared inference settings.
package org.bitbucket.teltarex.app;

/**
 * The settings the next inference is built from. There is one instance, and callers set its
 * fields before asking {@link Mint} for an inference.
 */
public class Configuration {

	/** The state-merging strategies an inference can use. */
	public enum Strategy {
		redblue, gktails, noloops
	}

	private static final Configuration INSTANCE = new Configuration();

	/** The regex that splits a trace file line into its tokens. */
	public String TOKENIZER = "\\s+";

	/** When true, every state of the inferred machine accepts; otherwise only where traces end. */
	public boolean PREFIX_CLOSED = false;

	/** The minimum length of overlapping outgoing paths for a merge (the tail length for gktails). */
	public int K = 2;

	public Strategy STRATEGY = Strategy.redblue;

	private Configuration() {
	}

	public static Configuration getInstance() {
		return INSTANCE;
	}
}

// This project's replacement for the model-inference library: its entry point.
package org.bitbucket.teltarex.app;

import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.inference.efsm.GKTailsMerger;
import org.bitbucket.teltarex.inference.efsm.RedBlueMerger;
import org.bitbucket.teltarex.tracedata.TraceSet;

public class Mint {

	private Mint() {
	}

	/**
	 * Returns an inference of the given traces using the strategy, K and prefix closure set on the
	 * shared Configuration at the time of the call.
	 */
	public static AbstractMerger getInference(TraceSet traces) {
		Configuration c = Configuration.getInstance();
		switch (c.STRATEGY) {
		case gktails:
			return new GKTailsMerger(traces, c.K, c.PREFIX_CLOSED);
		case noloops:
			return new RedBlueMerger(traces, c.K, c.PREFIX_CLOSED, false);
		default:
			return new RedBlueMerger(traces, c.K, c.PREFIX_CLOSED, true);
		}
	}
}

package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Jobs 1 to 3: TraceGenerator's standard trace and proof lengths.
 */
public class TraceGeneratorTest {

	@Test
	public void standardTraceReadsBackToTheTacticsOfTheProofs() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.run(60, TraceGenerator.class, "-theory", "Nats.v");

		String trace = job.read("Nats_standard_trace");
		assertTrue(trace, trace.startsWith("types\n"));
		assertTrue(trace, trace.contains("\nrewrite p1:S\n"));

		List<List<String>> traces = job.readTactics("Nats_standard_trace");
		List<String> tactics = new ArrayList<String>();
		traces.forEach(tactics::addAll);
		assertEquals(7, traces.size());
		// a one-line proof, "in H", ':' inside an argument, ';' chains and [ | ] branches
		assertTrue(tactics.toString(), tactics.contains("rewrite add_zero_r in H"));
		assertTrue(tactics.toString(), tactics.contains("assert (H2 : 2 * n = n + (n + 0))"));
		assertTrue(tactics.toString(), tactics.contains("rewrite H2;"));
		assertTrue(tactics.toString(), tactics.contains("gs [ left; reflexivity | right; reflexivity ]"));
		assertEquals(6 + 6 + 2 + 6 + 3 + 6 + 3, tactics.size());
	}

	@Test
	public void lengthsOfListedAndOfAllLemmas() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.write("names.txt", "zero_add\nadd_zero_eq\n");

		String chosen = job.run(60, TraceGenerator.class, "-theory", "Nats.v", "-analyse", "names.txt");
		assertTrue(chosen, chosen.contains("zero_add:2"));
		assertTrue(chosen, chosen.contains("add_zero_eq:3"));
		assertTrue(chosen, !chosen.contains("mul_zero_r:"));

		String all = job.run(60, TraceGenerator.class, "-theory", "Nats.v", "-allinfo");
		for (String lemma : new String[] { "add_zero_r:6", "add_succ_r:6", "zero_add:2", "mul_zero_r:6",
				"add_zero_eq:3", "double_plus:6", "pred_succ_or_zero:3" }) {
			assertTrue(all, all.contains(lemma));
		}
	}

	@Test
	public void proofsEndingInDefinedOrSaveKeepNoMarker() throws Exception {
		JobRunner job = new JobRunner();
		job.write("Ends.v", "Lemma d1 : forall n : nat, n = n.\nProof.\nintros n.\nreflexivity.\nDefined.\n\n"
				+ "Lemma s1 : forall n : nat, n = n.\nProof.\nintros n.\nreflexivity.\nSave.\n");
		String all = job.run(60, TraceGenerator.class, "-theory", "Ends.v", "-allinfo");
		assertTrue(all, all.contains("d1:2"));
		assertTrue(all, all.contains("s1:2"));
		job.run(60, TraceGenerator.class, "-theory", "Ends.v");
		assertEquals("types\nintros p1:S\nreflexivity p1:S\ntrace\nintros n\nreflexivity\ntrace\nintros n\nreflexivity",
				job.read("Ends_standard_trace").trim());
	}
}

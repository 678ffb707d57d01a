/*
 * Checks the files and printouts that TraceGenerator produces from Coq theories. Each test writes
 * or copies a theory into a JobRunner, runs TraceGenerator, and reads back what it wrote. A plain
 * run writes a standard trace: a "types" section, then one "trace" block of tactics per proof.
 * With -analyse and a file of names, or with -allinfo, it prints name:length for the listed lemmas
 * or for all of them. The cases cover proofs closed by Defined or Save, unfinished proofs
 * (Admitted, Abort) and awkward layouts and names.
 */
package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * TraceGenerator's standard trace and proof lengths.
 */
public class TraceGeneratorTest {

	@Test
	public void standardTraceReadsBackToTheTacticsOfTheProofs() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.run(60, TraceGenerator.class, "-theory", "Nats.v");

		String trace = job.read("Nats_standard_trace");
		assertTrue(trace, trace.startsWith("types\n"));
		// The types section declares each tactic name with a single p1:S parameter, as the full
		// Ends.v expectation below shows.
		assertTrue(trace, trace.contains("\nrewrite p1:S\n"));

		List<List<String>> traces = job.readTactics("Nats_standard_trace");
		List<String> tactics = new ArrayList<String>();
		traces.forEach(tactics::addAll);
		// One trace for each of the seven proved lemmas of Nats.v, the same seven that -allinfo
		// lists in the next test.
		assertEquals(7, traces.size());
		// a one-line proof, "in H", ':' inside an argument, ';' chains and [ | ] branches
		assertTrue(tactics.toString(), tactics.contains("rewrite add_zero_r in H"));
		assertTrue(tactics.toString(), tactics.contains("assert (H2 : 2 * n = n + (n + 0))"));
		// A ';' chain is split after the ';', which stays on the first tactic.
		assertTrue(tactics.toString(), tactics.contains("rewrite H2;"));
		// A branching step with [ | ] is kept as a single tactic, including the ';' inside its
		// branches.
		assertTrue(tactics.toString(), tactics.contains("gs [ left; reflexivity | right; reflexivity ]"));
		// The per-lemma lengths match the -allinfo counts in the next test, in the same order:
		// 6+6+2+6+3+6+3 = 32 tactics.
		assertEquals(6 + 6 + 2 + 6 + 3 + 6 + 3, tactics.size());
	}

	@Test
	public void lengthsOfListedAndOfAllLemmas() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.write("names.txt", "zero_add\nadd_zero_eq\n");

		String chosen = job.run(60, TraceGenerator.class, "-theory", "Nats.v", "-analyse", "names.txt");
		assertTrue(chosen, chosen.contains("zero_add:2"));
		assertTrue(chosen, chosen.contains("add_zero_eq:3"));
		// mul_zero_r is not in names.txt, so -analyse does not print it.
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
		// Each name in the types section appears once, even though both proofs use intros and
		// reflexivity.
		assertEquals("types\nintros p1:S\nreflexivity p1:S\ntrace\nintros n\nreflexivity\ntrace\nintros n\nreflexivity",
				job.read("Ends_standard_trace").trim());
	}

	@Test
	public void unfinishedProofsAndOddNamesLeaveTheOtherProofsWhole() throws Exception {
		JobRunner job = new JobRunner();
		// Admitted over lines, a name the reader cannot key (two spaces), "Proof. intros n." on one
		// line, a name holding "_3" at place 3, Abort
		job.write("Odd.v", "Lemma adm_one : forall n : nat,\n  n + 0 = n.\nProof.\nintros n.\nAdmitted.\n\n"
				+ "Lemma  spaced : forall n : nat, n = n.\nProof.\nreflexivity.\nQed.\n\n"
				+ "Lemma step_3_two : forall n : nat, 0 + n = n.\nProof. intros n.\nsimpl.\nreflexivity.\nQed.\n\n"
				+ "Lemma ab_one : forall n : nat, n = n.\nProof.\nintros n.\nAbort.\n\n"
				+ "Lemma last_one : forall n : nat, n = n.\nProof.\nintros n.\nreflexivity.\nQed.\n");
		String all = job.run(60, TraceGenerator.class, "-theory", "Odd.v", "-allinfo");
		// The surrounding newlines stop a longer name from matching. intros on the "Proof." line
		// is still counted, giving 3.
		assertTrue(all, all.contains("\nstep_3_two:3\n"));
		assertTrue(all, all.contains("\nlast_one:2\n"));
		assertTrue(all, !all.contains("adm_one:") && !all.contains("ab_one:"));
		job.run(60, TraceGenerator.class, "-theory", "Odd.v");
		// Only step_3_two and last_one give traces. adm_one, ab_one and the two-space name add
		// none.
		assertEquals(List.of(List.of("intros n", "simpl", "reflexivity"), List.of("intros n", "reflexivity")),
				job.readTactics("Odd_standard_trace"));
	}
}

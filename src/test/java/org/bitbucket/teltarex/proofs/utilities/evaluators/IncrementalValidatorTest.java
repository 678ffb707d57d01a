package org.bitbucket.teltarex.proofs.utilities.evaluators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Each lemma of Nats.v, then of More.v, searched with a model of the
 * proofs before it.
 */
public class IncrementalValidatorTest {

	@Test
	public void eachLemmaIsSearchedWithTheProofsBeforeIt() throws Exception {
		JobRunner job = new JobRunner("Nats.v", "More.v");
		job.compile("Nats.v", "More.v");

		// The strategy nosuch is unknown and must leave no results file. Results are named by
		// strategy, k and bound.
		job.run(180, IncrementalValidator.class, "-datasets", "Nats.v", "More.v", "-limits", "40", "-timeouts", "3s",
				"-kvals", "1", "-strategies", "redblue", "nosuch");

		assertFalse(new File(job.dir, "incremental_NatsMore_results_nosuch-1-40").exists());
		// There is one file per bound: the 40-tactic limit and the 3 s timeout.
		for (String bound : new String[] { "40", "3s" }) {
			String results = job.read("incremental_NatsMore_results_redblue-1-" + bound);
			// Splitting gives one more piece than there are headings, so this counts 9 lemmas
			// across both theories.
			assertEquals(results, 9, results.split("Results for lemma ").length - 1);
			assertTrue(results, results.contains("Results for lemma max_zero_r: : forall n : nat, max n 0 = n\n"));
			// only add_zero_r comes before mul_zero_r with its proof
			assertTrue(results, results.contains("Results for lemma mul_zero_r: : forall n : nat, n * 0 = 0\nSUCCESS!\n"
					+ "Proof Found in EFSM: [intros n, induction n as [| n IHn], reflexivity, simpl, rewrite IHn, reflexivity] \n"));
			assertTrue(results, results.contains("Proof reused from add_zero_r\n"));
			assertTrue(results, results.contains("Results for lemma add_succ_r: : forall n m : nat, n + S m = S (n + m)\nFAILURE!\n"));
			// the searches that loop in the automaton run until the limit or the timeout
			assertTrue(results, results.matches("(?s).*Of the \\d+ failures, [1-9]\\d* of them used all .*"));
		}
		// how far a search gets in three seconds depends on the machine; forty tactics do not
		String results = job.read("incremental_NatsMore_results_redblue-1-40");
		assertTrue(results, results.contains("EFSMProver proved 1 out of 9 lemmas."));
		// 1 proved and 8 failures make all 9 lemmas.
		assertTrue(results, results.contains("Of the 8 failures, 4 of them used all 40 tactics"));
	}

	@Test
	public void aFoundChainOfTacticsIsReusedFromTheSameChain() throws Exception {
		JobRunner job = new JobRunner();
		job.write("Bools.v", "Require Import Bool.\n\n"
				+ "Lemma negb_negb : forall b : bool, negb (negb b) = b.\nProof.\ndestruct b; reflexivity.\nQed.\n\n"
				+ "Lemma andb_true : forall b : bool, andb b true = b.\nProof.\ndestruct b; reflexivity.\nQed.\n");
		job.compile("Bools.v");

		// Without -timeouts, only the file for the 40-tactic limit is written.
		job.run(60, IncrementalValidator.class, "-datasets", "Bools.v", "-limits", "40", "-kvals", "1", "-strategies", "redblue");

		String results = job.read("incremental_Bools_results_redblue-1-40");
		// "destruct b;" and "reflexivity" are two tactics, since the ';' chain is split.
		assertTrue(results, results.contains("Proof Found in EFSM: [destruct b;, reflexivity] \n"));
		assertTrue(results, results.contains("Proof reused from negb_negb\n"));
	}
}

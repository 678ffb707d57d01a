package org.bitbucket.teltarex.proofs.utilities.evaluators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Job 7 (issues 6 and 10): each lemma of Nats.v searched with a model of the proofs before it.
 */
public class IncrementalValidatorTest {

	@Test
	public void eachLemmaIsSearchedWithTheProofsBeforeIt() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.compile("Nats.v");

		job.run(120, IncrementalValidator.class, "-datasets", "Nats.v", "-limits", "40", "-timeouts", "3s",
				"-kvals", "1", "-strategies", "redblue", "nosuch");

		assertFalse(new File(job.dir, "incremental_Nats_results_nosuch-1-40").exists());
		for (String bound : new String[] { "40", "3s" }) {
			String results = job.read("incremental_Nats_results_redblue-1-" + bound);
			assertEquals(results, 6, results.split("Results for lemma ").length - 1);
			// only add_zero_r comes before mul_zero_r with its proof
			assertTrue(results, results.contains("Results for lemma mul_zero_r: : forall n : nat, n * 0 = 0\nSUCCESS!\n"
					+ "Proof Found in EFSM: [intros n, induction n as [| n IHn], reflexivity, simpl, rewrite IHn, reflexivity] \n"));
			assertTrue(results, results.contains("Proof reused from add_zero_r\n"));
			assertTrue(results, results.contains("Results for lemma add_succ_r: : forall n m : nat, n + S m = S (n + m)\nFAILURE!\n"));
			assertTrue(results, results.contains("EFSMProver proved 1 out of 6 lemmas."));
			// one search loops in the automaton until the limit or the timeout
			assertTrue(results, results.contains("Of the 5 failures, 1 of them used all "));
		}
	}
}

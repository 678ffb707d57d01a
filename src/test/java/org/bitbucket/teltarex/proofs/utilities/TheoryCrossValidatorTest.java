package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertTrue;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Cross-validation of Nats.v and Eqs.v, each proved with a model learnt from the other.
 */
public class TheoryCrossValidatorTest {

	@Test
	public void eachTheoryIsProvedFromTheOther() throws Exception {
		JobRunner job = new JobRunner("Nats.v", "Eqs.v");
		job.compile("Nats.v", "Eqs.v");
		// The results file is named from both theory stems, as Nats_Eqs_theory_cv_results.
		String out = job.run(300, TheoryCrossValidator.class, "-theories", "Nats.v", "Eqs.v");

		String results = job.read("Nats_Eqs_theory_cv_results");
		// proved with Eqs's steps, never with its own (rewrite add_zero_r in H)
		assertTrue(results, results.contains("lemma add_zero_eq: : forall n m : nat, n + 0 = m -> n = m\nSUCCESS!\n"
				+ "Proof Found in EFSM: [intros n m H, rewrite <- plus_n_O in H, exact H]"));
		assertTrue(results, results.contains("Proof reused from plus_zero_eq"));
		// proved with Nats's lemma add_zero_r, which only the import of Nats brings in
		assertTrue(results, results.contains("lemma plus_zero_eq: : forall n m : nat, m = n + 0 -> m = n\nSUCCESS!\n"
				+ "Proof Found in EFSM: [intros n m H, rewrite add_zero_r in H, exact H]"));
		assertTrue(results, results.contains("Proof reused from add_zero_eq"));
		assertTrue(results, results.contains("lemma add_zero_r: : forall n : nat, n + 0 = n\nFAILURE!"));
		assertTrue(results, results.contains("lemma two_le_three: : 2 <= 3\nFAILURE!"));

		// The summary must read the same in the results file and in the printed output.
		for (String summary : new String[] { results, out }) {
			assertTrue(summary, summary.contains("SEPIA proved 2 out of 9 lemmas"));
			assertTrue(summary, summary.contains("There were 0 errors."));
			// 2 proved plus 7 exhausted makes all 9 lemmas, so with 0 errors every failure ran out
			// of the automaton.
			assertTrue(summary, summary.contains("7 proof attempts exhausted the automaton"));
			assertTrue(summary, summary.contains("The longest proof consisted of 3 tactics"));
		}
	}
}

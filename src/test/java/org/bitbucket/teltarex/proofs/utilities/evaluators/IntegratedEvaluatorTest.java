/*
 * Checks IntegratedEvaluator's leave-one-out searches of chosen target lemmas of Nats.v. Each
 * combination of k and search type writes a results file named
 * theory-fold-strategy-k-limit-search. The first test checks the proofs, the failures and the
 * summary lines of those files, and that best-first search is refused without a comparator. The
 * second test checks that two theories whose names overlap each get their own file.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Leave-one-out searches of two target lemmas of Nats.v.
 */
public class IntegratedEvaluatorTest {

	@Test
	public void eachSearchAndComparatorWritesItsResultsAndSummary() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.compile("Nats.v");
		// Targets are named with their suffix, matching the names the results files print, such as
		// mul_zero_r_4.
		job.write("targets.txt", "mul_zero_r_4\nzero_add_3\n");

		// With two k values and three searches (breadth, plus best with each of the two
		// comparators), the run should write 2 × 3 = 6 results files. Four of them are read below.
		job.run(120, IntegratedEvaluator.class, "-theories", "Nats.v", "-folds", "0", "-limits", "40",
				"-kvals", "1", "2", "-strategies", "redblue", "-searchtype", "breadth", "best",
				"-comparators", "lesssubgoals", "smallcontext", "-threads", "2", "-targetlemmas", "targets.txt");

		// k = 2: trained on the other six proofs, mul_zero_r gets add_zero_r's proof back
		for (String search : new String[] { "breadth", "best_lesssubgoals", "best_smallcontext" }) {
			String results = job.read("Nats-0-redblue-2-40-" + search + "-results.txt");
			assertTrue(results, results.contains("Results for lemma mul_zero_r_4 : : forall n : nat, n * 0 = 0\nSUCCESS!\n"
					+ "Proof Found in EFSM: [intros n, induction n as [| n IHn], reflexivity, simpl, rewrite IHn, reflexivity] \n"));
			assertTrue(results, results.contains("Proof reused from add_zero_r\nproof search time: 0 min, "));
			assertTrue(results, results.contains("Results for lemma zero_add_3 : : forall n : nat, 0 + n = n\nFAILURE!\n"));
			assertTrue(results, results.contains("SEPIA proved 1 out of 2 lemmas."));
			// The single failure, zero_add_3, ran out of automaton before the 40-tactic limit, so
			// none of the failures used all 40.
			assertTrue(results, results.contains("1 proof attempts exhausted the automaton\n"));
			assertTrue(results, results.contains("Of the 1 failures, 0 of them used all 40 tactics/seconds\n"));
		}
		// k = 1: the merged automaton loops, and both searches stop at the limit
		String limited = job.read("Nats-0-redblue-1-40-best_smallcontext-results.txt");
		assertTrue(limited, limited.contains("The search hit the tactic limit\nTactics applied: 40\n"));
		assertTrue(limited, limited.contains("SEPIA proved 0 out of 2 lemmas."));
		assertTrue(limited, limited.contains("Of the 2 failures, 2 of them used all 40 tactics/seconds\n"));
		// Both failures stopped at the limit, so their average is (40 + 40) / 2 = 40.
		assertTrue(limited, limited.contains("Of the 2 failures, the average number of tactics used was 40\n"));

		// Best-first search without -comparators must be refused with this message.
		String noComparator = job.run(60, IntegratedEvaluator.class, "-theories", "Nats.v", "-limits", "40",
				"-kvals", "1", "-strategies", "redblue", "-searchtype", "best");
		assertTrue(noComparator, noComparator.contains("No comparator selected"));
	}

	@Test
	public void aTheoryWhoseNameContainsALaterOneKeepsItsResults() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		// Nats2.v is a copy of Nats.v, so both theories should give the same single proof.
		Files.copy(job.path("Nats.v"), job.path("Nats2.v"));
		job.compile("Nats2.v", "Nats.v");
		job.write("targets.txt", "mul_zero_r_4\n");

		job.run(120, IntegratedEvaluator.class, "-theories", "Nats2.v", "Nats.v", "-folds", "0", "-limits", "40",
				"-kvals", "2", "-strategies", "redblue", "-searchtype", "breadth", "-targetlemmas", "targets.txt");

		// Nats comes second, and every id of Nats2, such as Nats2-0-redblue-2-40-breadth, contains it
		for (String theory : new String[] { "Nats2", "Nats" }) {
			// Each file must begin with its own theory's header, which shows that the results of
			// Nats were not mixed into the file of Nats2, or the other way round.
			String results = job.read(theory + "-0-redblue-2-40-breadth-results.txt");
			assertTrue(results, results.startsWith("Results for theory " + theory + "\n\nResults for lemma mul_zero_r_4 : "));
			assertTrue(results, results.contains("SEPIA proved 1 out of 1 lemmas."));
		}
	}
}

package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * A proof searched for the lemma at a line of a theory, as Proof General asks for it.
 */
public class ProofGeneralEntryTest {

	// its name begins the names of add_zero_r and add_zero_eq above it
	static final String LEMMA = "Lemma add_zero : forall n m : nat, n = m + 0 -> n = m.";
	static final String PROOF = "Proof was:  intros n m H. rewrite add_zero_r in H. exact H.";

	@Test
	public void provesALemmaWithThePatternOfTheLemmasAboveIt() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.compile("Nats.v");
		// Nats.v has 56 lines: the lemma is at line 58, with the add_zero_eq pattern above it
		job.write("T.v", job.read("Nats.v") + "\n" + LEMMA + "\nProof.\n");
		String out = job.run(60, ProofGeneralEntry.class, "-lemmastatement", LEMMA, "-maintheory", "T.v",
				"-lineintheory", "Line 58", "-limit", "300");
		assertTrue(out, out.contains(PROOF));
		// Kept as the bar for the gktails run below, which must evaluate strictly fewer tactics to
		// pass.
		int tactics = tacticsEvaluated(out);

		// the same steps learnt from another theory, by timeout, with gktails and k = 2
		job.write("U.v", "Require Import Arith.\n\n" + LEMMA + "\nProof.\n");
		out = job.run(60, ProofGeneralEntry.class, "-lemmastatement", LEMMA, "-maintheory", "U.v",
				"-lineintheory", "Line 3", "-additionaltheories", "Nats.v", "-timeout", "30", "-k", "2",
				"-strategy", "gktails");
		assertTrue(out, out.contains(PROOF));
		assertTrue(out, tacticsEvaluated(out) < tactics);

		// no step of the model proves it: the tactics and the time, and no proof
		job.write("V.v", job.read("Nats.v") + "\nLemma two_le_three : 2 <= 3.\nProof.\n");
		out = job.run(60, ProofGeneralEntry.class, "-lemmastatement", "Lemma two_le_three : 2 <= 3.",
				"-maintheory", "V.v", "-lineintheory", "Line 58", "-limit", "300");
		assertFalse(out, out.contains("Proof was:"));
		// Even with no proof found, the count and time lines must be printed, since
		// tacticsEvaluated fails the test when they are missing.
		assertTrue(out, tacticsEvaluated(out) > 0);
	}

	@Test
	public void aSearchWithNeitherLimitNorTimeoutIsRefusedBeforeAnyInference() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.write("T.v", job.read("Nats.v") + "\n" + LEMMA + "\nProof.\n");
		// Neither -limit nor -timeout is given, so the run must stop at the message and print
		// neither an exception nor a digraph.
		String out = job.run(60, ProofGeneralEntry.class, "-lemmastatement", LEMMA, "-maintheory", "T.v",
				"-lineintheory", "Line 58");
		assertTrue(out, out.contains("Give either -limit or -timeout (not both)"));
		assertFalse(out, out.contains("Exception") || out.contains("digraph"));
	}

	/** The count printed before the time taken. */
	static int tacticsEvaluated(String out) {
		// The count line must come right before the timing line; the unescaped '.' after
		// "evaluated" matches any character.
		Matcher m = Pattern.compile("(\\d+) tactics evaluated.\nInference and search took \\d+ milliseconds").matcher(out);
		assertTrue(out, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** A "tac; [ a | b ]" step before the last one: replayed as Coq reads it, and so printed. */
	@Test
	public void provesALemmaThroughABranchingStep() throws Exception {
		JobRunner job = new JobRunner();
		job.write("G.v", "Require Import Arith.\n\nLemma mul_one_r : forall n : nat, n * 1 = n.\nProof.\nintros n.\n"
				+ "induction n; [ reflexivity | simpl ].\nrewrite IHn.\nreflexivity.\nQed.\n\n"
				+ "Lemma add_zero_r : forall n : nat, n + 0 = n.\nProof.\n");
		String out = job.run(60, ProofGeneralEntry.class, "-lemmastatement", "Lemma add_zero_r : forall n : nat, n + 0 = n.",
				"-maintheory", "G.v", "-lineintheory", "Line 11", "-limit", "50");
		// The bracketed step stays one tactic, printed whole with its "; [ | ]".
		assertTrue(out, out.contains("Proof was:  intros n. induction n; [ reflexivity | simpl ]. rewrite IHn. reflexivity."));
	}
}

/*
 * Runs the ML4PG programs as separate JVMs, each in a JobRunner directory of its own, and checks
 * the files they write and what they print. The programs are TraceGenerator for semantic traces,
 * ML4PGSEPIAEvaluator for proof search trained on cluster-mates, and GenerateCSVResults for the
 * CSV of proof lengths. Most tests start from natsWithHtml, which compiles Nats.v, produces its
 * coqdoc HTML and copies the contexts and clusters files from test resources. Bad input is
 * expected to be reported in the printed output, without writing the result file.
 */
package org.bitbucket.teltarex.proofs.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.bitbucket.teltarex.proofs.utilities.analysis.GenerateCSVResults;
import org.bitbucket.teltarex.proofs.utilities.evaluators.ML4PGSEPIAEvaluator;
import org.junit.Test;

/**
 * Semantic traces, proof search trained on ML4PG cluster-mates, CSV of proof
 * lengths. Clusters: {add_zero_r, add_succ_r, mul_zero_r} and {add_zero_eq, double_plus}.
 */
public class ML4PGJobsTest {

	/**
	 * The g3 in the clusters file name reappears in the result file names, e.g.
	 * ml4pg-sepia_g3_Nats_...
	 */
	static final String K = "Nats_clusters_g3.txt", C = "Nats_contexts.txt";

	/** Nats.v compiled, its coqdoc HTML, and the contexts and clusters files. */
	static JobRunner natsWithHtml() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		job.compile("Nats.v");
		job.exec(60, "coqdoc", "--html", "Nats.v");
		for (String f : new String[] { K, C }) {
			// Copied from test resources as text into the job directory.
			job.write(f, new String(ML4PGJobsTest.class.getResourceAsStream("/ml4pg/" + f).readAllBytes(),
					StandardCharsets.UTF_8));
		}
		return job;
	}

	@Test
	public void semanticTraceMarksHypothesesAndClusteredLemmas() throws Exception {
		JobRunner job = natsWithHtml();
		job.run(60, TraceGenerator.class, "-theory", "Nats.v", "-contexts", C, "-clusters", K, "-html", "Nats.html");

		// readTactics undoes the trace escapes, so the tactics compare as written in Coq.
		List<List<String>> traces = job.readTactics("Nats_semantic_trace");
		List<String> tactics = new ArrayList<String>();
		traces.forEach(tactics::addAll);
		// 7 traces with 32 tactics in total.
		assertEquals(7, traces.size());
		assertEquals(32, tactics.size());
		// goal variables and the hypotheses of each sentence's context; H only from the second
		// sentence on; add_zero_r is in a cluster
		assertTrue(tactics.toString(), tactics.contains("intros <hyp n> <hyp m> H"));
		assertTrue(tactics.toString(), tactics.contains("rewrite <ext-lemma add_zero_r> in <hyp H>"));
		assertTrue(tactics.toString(), tactics.contains("rewrite <hyp IHn>"));
		assertTrue(tactics.toString(), tactics.contains("assert (H2 : 2 * <hyp n> = <hyp n> + (<hyp n> + 0))"));
	}

	@Test
	public void semanticTraceDropsAnAdmittedProofAndKeepsTheNextWhole() throws Exception {
		JobRunner job = new JobRunner();
		job.write("Adm.v", "Lemma adm_one : forall n : nat,\n  n + 0 = n.\nProof.\nintros n.\nAdmitted.\n\n"
				+ "Lemma after_adm : forall n : nat, n = n.\nProof.\nintros n.\nreflexivity.\nQed.\n");
		// An empty contexts file; the cluster pairs both lemmas.
		job.write("Adm_contexts.txt", "");
		job.write("Adm_clusters_g3.txt", "adm_one after_adm\n");
		job.compile("Adm.v");
		job.exec(60, "coqdoc", "--html", "Adm.v");
		job.run(60, TraceGenerator.class, "-theory", "Adm.v", "-contexts", "Adm_contexts.txt", "-clusters",
				"Adm_clusters_g3.txt", "-html", "Adm.html");
		// Only after_adm's steps are expected, whole; the admitted proof leaves no trace.
		assertEquals(List.of(List.of("intros <hyp n>", "reflexivity")), job.readTactics("Adm_semantic_trace"));
	}

	@Test
	public void evaluatorProvesLemmasWhoseClusterMatesShareTheirProof() throws Exception {
		JobRunner job = natsWithHtml();
		String[] inputs = { "-clusters", K, "-theory", "Nats.v", "-context", C, "-html", "Nats.html", "-kvals", "1",
				"-strategies", "redblue" };
		// Two runs, one bounded by a limit of 60 and one by a 20 s timeout. The bound's value goes
		// into the result file name, "-1-60" or "-1-20s".
		for (String[] bound : new String[][] { { "-limits", "60" }, { "-timeouts", "20s" } }) {
			String[] args = new String[inputs.length + 2];
			System.arraycopy(inputs, 0, args, 0, inputs.length);
			args[inputs.length] = bound[0];
			args[inputs.length + 1] = bound[1];
			job.run(120, ML4PGSEPIAEvaluator.class, args);

			String results = job.read("ml4pg-sepia_g3_Nats_redblue-1-" + bound[1] + "_results.txt");
			assertTrue(results, results.contains("Results for lemma add_zero_r: : forall n : nat, n + 0 = n\nSUCCESS!\n"
					+ "Proof Found in EFSM: intros n. induction n as [| n IHn]. reflexivity. simpl. rewrite IHn. reflexivity."));
			// add_zero_r's proof comes from its cluster-mate mul_zero_r.
			assertTrue(results, results.contains("Proof reused from mul_zero_r"));
			// its mates open with "intros n" only, which leaves m bound and rewrite IHn failing
			assertTrue(results, results.contains("n + S m = S (n + m)\nFAILURE!"));
			assertTrue(results, results.contains("SEPIA proved 2 out of 5 lemmas."));
		}
		// Checked after the loop; the model file comes from the limit-60 run.
		assertTrue(Files.exists(job.path("model_ml4pg-sepia_g3_Nats_redblue-1-60_1")));
	}

	/** A path through a bracket step, replayed before the next tactic, is sent without its gs marker. */
	@Test
	public void evaluatorReplaysABranchingStep() throws Exception {
		JobRunner job = new JobRunner();
		String proof = "Proof.\nintros n.\ninduction n as [| n IHn]; [ reflexivity | simpl ].\nrewrite IHn.\nreflexivity.\nQed.\n";
		job.write("Mid.v", "Lemma add_zero_r : forall n : nat, n + 0 = n.\n" + proof
				+ "\nLemma add_zero_r2 : forall n : nat, n + 0 = n.\n" + proof);
		// The same context list is used for both lemmas.
		String ctx = " (nil (\"n\") (\"n\" \"IHn\") (\"n\" \"IHn\")))\n";
		job.write("Mid_contexts.txt", "(\"add_zero_r\"" + ctx + "(\"add_zero_r2\"" + ctx);
		job.write("Mid_clusters_g3.txt", "add_zero_r add_zero_r2\n");
		job.compile("Mid.v");
		job.exec(60, "coqdoc", "--html", "Mid.v");
		job.run(120, ML4PGSEPIAEvaluator.class, "-clusters", "Mid_clusters_g3.txt", "-theory", "Mid.v", "-context",
				"Mid_contexts.txt", "-html", "Mid.html", "-kvals", "1", "-strategies", "redblue", "-limits", "60");
		String results = job.read("ml4pg-sepia_g3_Mid_redblue-1-60_results.txt");
		// The bracket step is expected as written in the theory, without its gs marker.
		assertTrue(results, results.contains("Proof Found in EFSM: intros n. induction n as [| n IHn]; [ reflexivity | simpl ]. "
				+ "rewrite IHn. reflexivity."));
		assertTrue(results, results.contains("SEPIA proved 2 out of 2 lemmas."));
	}

	@Test
	public void csvComparesOriginalAndFoundProofLengths() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		String results = "ml4pg-sepia_g3_Nats_redblue-1-60_results.txt";
		// A hand-written results file: one success with a 4-step proof, and one failure.
		job.write(results, "Results for lemma double_plus: : forall n : nat, 2 * n = n + n\nSUCCESS!\n"
				+ "Proof Found in EFSM: intros n. simpl. rewrite add_zero_r. reflexivity.  \n\n"
				+ "Results for lemma add_zero_eq: : forall n m : nat, n + 0 = m -> n = m\nFAILURE!\n\n");
		String out = job.run(60, GenerateCSVResults.class, "-original", "Nats.v", "-results", results);
		// The expected row ends with the numbers 6 and 4; the failed lemma gets no row.
		assertTrue(out, out.contains("\nNats-double_plus,sepia+ml4pg (g=3),6,4\n"));
		assertFalse(out, out.contains("add_zero_eq,"));
	}

	@Test
	public void mistakesAreReported() throws Exception {
		JobRunner job = natsWithHtml();
		// none_g3.txt does not exist, so the program must report it and write no trace.
		String out = job.run(60, TraceGenerator.class, "-theory", "Nats.v", "-contexts", C, "-clusters", "none_g3.txt",
				"-html", "Nats.html");
		assertTrue(out, out.contains("No clusters provided"));
		assertFalse(Files.exists(job.path("Nats_semantic_trace")));

		out = job.run(60, ML4PGSEPIAEvaluator.class, "-clusters", K, "-theory", "Nats.v", "-context", C, "-html",
				"Nats.html", "-limits", "60", "-kvals", "1", "-strategies", "bluered");
		assertTrue(out, out.contains("input strategies: []"));
		assertFalse(Arrays.toString(job.dir.list()), Arrays.toString(job.dir.list()).contains("_results.txt"));

		// A missing contexts file must be reported by name.
		out = job.run(60, ML4PGSEPIAEvaluator.class, "-clusters", K, "-theory", "Nats.v", "-context", "none.txt", "-html",
				"Nats.html", "-limits", "60", "-kvals", "1", "-strategies", "redblue");
		assertTrue(out, out.contains("Cannot find input file none.txt"));
	}
}

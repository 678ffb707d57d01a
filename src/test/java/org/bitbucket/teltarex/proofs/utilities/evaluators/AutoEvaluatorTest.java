/*
 * Checks AutoEvaluator, which tries a Coq command (here auto, with a 4-second timeout) on each
 * lemma of Nats.v. It checks the printed count, the SUCCESS or FAILURE entry for each lemma in the
 * results file, and the average-time lines. A missing theory must produce a message. The second
 * test points PATH at the job directory, where coqtop is not found, so every lemma fails while the
 * report is still printed.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.teltarex.proofs.JobRunner;
import org.junit.Test;

/**
 * Coq's auto tactic tried on each lemma of Nats.v.
 */
public class AutoEvaluatorTest {

	@Test
	public void autoProvesSomeLemmasAndAMissingTheoryIsReported() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		// CpdtTactics.v is copied from the stubs directory under the basedir system property, then
		// compiled with Nats.v in a single call.
		Files.copy(new File(System.getProperty("basedir"), "stubs/CpdtTactics.v").toPath(), job.path("CpdtTactics.v"));
		job.compile("CpdtTactics.v", "Nats.v");

		String out = job.run(120, AutoEvaluator.class, "-theory", "Nats.v", "-command", "auto", "-timeout", "4");
		assertTrue(out, out.contains("There were 4 out of 7 proven by Coq auto tactics"));
		String results = job.read("basic_auto_autoNats_results");
		for (String lemma : new String[] { "add_zero_r", "add_succ_r", "zero_add", "mul_zero_r" }) {
			assertTrue(results, results.contains("Result for " + lemma + "\nSUCCESS\n"));
		}
		for (String lemma : new String[] { "add_zero_eq", "double_plus", "pred_succ_or_zero" }) {
			assertTrue(results, results.contains("Result for " + lemma + "\nFAILURE\n"));
		}
		// the three failures come back at once, without waiting for the 4 s timeout
		Matcher m = Pattern.compile("There were 4 out of 7 proven by Coq auto tactics\n"
				+ "On average, a proof was found automatically after (\\d+) milliseconds\n"
				+ "On average, a proof attempt took (\\d+) milliseconds").matcher(results);
		assertTrue(results, m.find());
		// Group 2 is the average time of an attempt. Keeping it under 1000 ms shows the failures
		// are not waiting out the 4000 ms timeout.
		assertTrue(results, Long.parseLong(m.group(2)) < 1000);

		String missing = job.run(60, AutoEvaluator.class, "-theory", "Missing.v", "-command", "auto", "-timeout", "4");
		assertTrue(missing, missing.contains("Cannot load theory file"));
	}

	/** With neither timeout nor coqtop on the PATH, AutoSearchThread fails each lemma and the report is written. */
	@Test(timeout = 120000)
	public void withoutCoqtopEveryLemmaFails() throws Exception {
		JobRunner job = new JobRunner("Nats.v");
		// With only the job directory on PATH, the coqtop program cannot be found.
		job.pathVariable = job.dir.getPath();
		String out = job.run(60, AutoEvaluator.class, "-theory", "Nats.v", "-command", "auto", "-timeout", "4");
		assertTrue(out, out.contains("There were 0 out of 7 proven using Coq"));
	}
}

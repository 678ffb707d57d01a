/*
 * Tests each proof search and the coqtop reply reader against the small Nats theory. Most tests
 * build a machine by inference from training proofs' traces, write the prev file the search loads,
 * start the search and check its proof string or how it gave up. leaveOneOut must run before
 * run(), because it sets the machine and proof fields that run() reads. Files go into the working
 * directory WORK, where the searches start coqtop. The semantic processor is built once and kept
 * in a static field for later calls. The reader tests feed coqtop replies through streams and
 * check how each one is classified.
 */
package org.bitbucket.teltarex.proofs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.JobRunner;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.CoqSemanticTheoryProcessor;
import org.bitbucket.teltarex.proofs.io.CoqTheoryProcessor;
import org.bitbucket.teltarex.proofs.io.CoqTheoryWithOriginProcessor;
import org.bitbucket.teltarex.proofs.search.proofgeneral.ProofGeneralProofSearch;
import org.bitbucket.teltarex.proofs.search.proofgeneral.ProofGeneralSemanticProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.ML4PGSEPIAEvaluator;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;
import org.jgrapht.graph.DefaultEdge;
import org.junit.Test;

/**
 * Each search, started as its program starts it on a machine inferred from other proofs,
 * proves a lemma that follows their pattern through coqtop and gives up on one that does not.
 */
public class SearchTest {

	/** where the searches start coqtop */
	static final File WORK = new File(System.getProperty("user.dir"));
	/**
	 * The one-element set passed to the Nats searches; the semantic and ProofGeneral searches get
	 * an empty set instead.
	 */
	static final HashSet<String> NATS = new HashSet<String>(Arrays.asList("Nats"));
	/**
	 * The proof string expected from the Nats searches, in list form ("[a, b]"). The "[| n IHn]"
	 * is part of one step, not a list bracket.
	 */
	static final String PROOF = "[intros n, induction n as [| n IHn], reflexivity, simpl, rewrite IHn, reflexivity]";
	/**
	 * Set by leaveOneOut (or by a test directly) and read by run(); JUnit makes a new instance per
	 * test method, so these do not carry over from one test to the next.
	 */
	Machine machine;
	Proof proof;

	/**
	 * Copies the resource again on every call, replacing any earlier copy, so each caller reads
	 * the theory as shipped.
	 */
	static File nats() throws Exception {
		Files.copy(SearchTest.class.getResourceAsStream("/theories/Nats.v"), new File(WORK, "Nats.v").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return new File(WORK, "Nats.v");
	}

	/**
	 * Overwrites the named file in WORK; this is how prev files and test theories reach coqtop.
	 */
	static void write(String name, String text) throws Exception {
		Files.write(new File(WORK, name).toPath(), text.getBytes());
	}

	/** As the programs infer: traces printed to a file, read back, merged, cloned. */
	static Machine infer(Runnable printTypes, List<Proof> training, int k) throws Exception {
		// System.out is swapped so that printTypes and the traces land in one file, types first,
		// in the form the trace reader expects. The stream is closed before System.out is
		// restored, so the file is complete before it is read.
		PrintStream orig = System.out;
		System.setOut(new PrintStream(new FileOutputStream(new File(WORK, "search_trace"))));
		printTypes.run();
		training.forEach(p -> System.out.println(p.getTrace()));
		System.out.close();
		System.setOut(orig);
		// The Configuration singleton is changed in place, so these settings stay for every later
		// inference in this JVM.
		Configuration c = Configuration.getInstance();
		c.STRATEGY = Configuration.Strategy.redblue;
		c.PREFIX_CLOSED = true;
		c.K = k;
		Machine m = Mint.getInference(TraceReader.readTraceFile(WORK + "/search_trace", c.TOKENIZER)).infer();
		// The inferred automaton is cloned into a fresh SimpleMachine, so the search works on its
		// own copy.
		Machine mnew = new SimpleMachine();
		mnew.setAutomaton(m.getAutomaton().clone());
		return mnew;
	}

	/** As IntegratedEvaluator: from the other lemmas, with prev_name_id.v. */
	void leaveOneOut(String lemma, int k) throws Exception {
		// generatePrevious runs before readProofsFromFile so each proof has its previous text.
		// Lemma names here carry an id suffix, e.g. "mul_zero_r_4".
		CoqTheoryProcessor cp = new CoqTheoryProcessor();
		cp.generatePrevious(nats());
		cp.readProofsFromFile(nats());
		proof = cp.getProof(lemma);
		// A copy, so removing the lemma being proved leaves cp.proofs unchanged.
		List<Proof> training = new ArrayList<Proof>(cp.proofs);
		training.remove(proof);
		machine = infer(cp::printTypes, training, k);
		// For "mul_zero_r_4" this writes prev_mul_zero_r_4.v, the file a search started with id 4
		// looks for.
		write("prev_" + lemma + ".v", proof.getPrevious());
	}

	/**
	 * Passes the lemma and its trimmed name and theory to the search, then runs it on this thread.
	 */
	ExperimentResult run(AbstractSearch s) throws Exception {
		s.setLemma(proof.lemmaStatement);
		s.setLemmaName(proof.name.trim());
		s.setTheory(proof.getTheory().trim());
		return s.call();
	}

	@Test(timeout = 60000)
	public void breadthFirst() throws Exception {
		leaveOneOut("mul_zero_r_4", 2);
		// With K=2, the other lemmas' proofs give a machine that reproduces the shared induction
		// pattern for mul_zero_r.
		assertEquals(PROOF, run(new BreadthFirstEvaluationProofSearch(machine, NATS, 60, 4)).getProofString());
		// K=1 folds the steps into loops that keep it going until coqtop is killed
		leaveOneOut("pred_succ_or_zero_7", 1);
		// Here the bound is given as the string "3s" rather than a number, and the result is
		// expected to report a timeout and no success.
		ExperimentResult r = run(new BreadthFirstEvaluationProofSearch(machine, NATS, "3s", 7));
		assertTrue(r.isTimeout() && !r.isSuccess());
		// Id 99 has no prev_pred_succ_or_zero_99.v, because only the _7 file was written, so the
		// result must be an error naming that file.
		r = run(new BreadthFirstEvaluationProofSearch(machine, NATS, 60, 99));
		assertTrue(r.getErrMsg(), r.isError() && r.getErrMsg().contains("prev_pred_succ_or_zero_99.v"));
	}

	@Test(timeout = 60000)
	public void depthFirst() throws Exception {
		leaveOneOut("add_zero_r_1", 2);
		// The machine is trained without add_zero_r_1; the bound is given as "20s".
		assertEquals(PROOF, run(new DepthFirstEvaluationProofSearch(machine, NATS, "20s", 1)).getProofString());
		leaveOneOut("pred_succ_or_zero_7", 2);
		// With 5 where the other searches get 60, the result is expected to report a hit limit
		// rather than a proof.
		ExperimentResult r = run(new DepthFirstEvaluationProofSearch(machine, NATS, 5, 7));
		assertTrue(r.getHitLimit() && !r.isSuccess());
	}

	@Test(timeout = 90000)
	public void bestFirstWithEachComparator() throws Exception {
		// Each pass calls leaveOneOut again before each search, because the proof and machine
		// fields are replaced for each lemma.
		for (String comparator : new String[] { "lesssubgoals", "smallcontext", "largecontext" }) {
			leaveOneOut("mul_zero_r_4", 2);
			BestFirstEvaluationProofSearch s = new BestFirstEvaluationProofSearch(machine, NATS, 60, 4);
			s.setSelectedComparator(comparator);
			assertEquals(comparator, PROOF, run(s).getProofString());
			leaveOneOut("pred_succ_or_zero_7", 2);
			s = new BestFirstEvaluationProofSearch(machine, NATS, 60, 7);
			s.setSelectedComparator(comparator);
			ExperimentResult r = run(s);
			// The failing case must end with the search space used up (isSearchOver), not with a
			// timeout.
			assertTrue(comparator, r.isSearchOver() && !r.isSuccess());
		}
	}

	/**
	 * Built on the first semanticSearch call and reused by later calls and tests in this JVM.
	 */
	static CoqSemanticTheoryProcessor semantic;

	/** As ML4PGSEPIAEvaluator; the ProofGeneral variant loads prev.v. */
	static ExperimentResult semanticSearch(String lemma, boolean proofGeneral) throws Exception {
		if (semantic == null) {
			// The processor reads coqdoc HTML, so the theory is compiled and documented in a
			// JobRunner directory of its own. Lemma names here have no id suffix.
			JobRunner job = new JobRunner("Nats.v");
			job.compile("Nats.v");
			job.exec(60, "coqdoc", "--html", "Nats.v");
			job.write("contexts", "(\"add_zero_r\" (nil (\"n\")))\n(\"mul_zero_r\" (nil (\"n\")))\n"
					+ "(\"zero_add\" (nil (\"n\")))\n(\"pred_succ_or_zero\" (nil (\"n\")))\n");
			// Two clusters: mul_zero_r trains on add_zero_r, and zero_add trains on
			// pred_succ_or_zero, whose proof does not prove it.
			job.write("clusters", "add_zero_r mul_zero_r\nzero_add pred_succ_or_zero\n");
			semantic = new CoqSemanticTheoryProcessor();
			semantic.parseClusters(job.path("clusters").toFile());
			semantic.parseContexts(job.path("contexts").toFile());
			semantic.generatePrevious(job.path("Nats.v").toFile());
			semantic.processProofs(job.path("Nats.html").toFile());
		}
		Proof p = semantic.getProof(lemma);
		List<Proof> training = new ArrayList<Proof>();
		// Training is only the lemma's cluster-mates; getSimilarLemmas leaves out the lemma
		// itself.
		semantic.clusterParser.getSimilarLemmas(lemma).forEach(s -> training.add(semantic.getProof(s)));
		Machine m = infer(semantic::printTypes, training, 2);
		// The ternary takes the whole concatenation as its else branch: prev.v for ProofGeneral,
		// otherwise e.g. prev_mul_zero_r.v.
		write(proofGeneral ? "prev.v" : "prev_" + lemma + ".v", p.getPrevious());
		if (proofGeneral) {
			ProofGeneralSemanticProofSearch s = new ProofGeneralSemanticProofSearch(m, new HashSet<String>(), 60);
			s.clusters = semantic.clusterParser;
			s.setLemma(p.lemmaStatement);
			s.setLemmaName(p.name.trim());
			s.setTheory(p.getTheory().trim());
			return s.call();
		}
		SemanticEvaluationProofSearch s = new SemanticEvaluationProofSearch(m, new HashSet<String>(), 60);
		s.clusters = semantic.clusterParser;
		s.setLemma(p.lemmaStatement);
		s.setLemmaName(p.name.trim());
		s.setTheory(p.getTheory().trim());
		return s.call();
	}

	static void semanticFoundAndOver(boolean proofGeneral) throws Exception {
		// Semantic proof strings are sentences ending in ". ", unlike the list form in PROOF.
		assertEquals("intros n. induction n as [| n IHn]. reflexivity. simpl. rewrite IHn. reflexivity. ",
				semanticSearch("mul_zero_r", proofGeneral).getProofString());
		ExperimentResult r = semanticSearch("zero_add", proofGeneral);
		assertTrue(r.isSearchOver() && !r.isSuccess());
	}

	@Test(timeout = 60000)
	public void semanticEvaluation() throws Exception {
		semanticFoundAndOver(false);
	}

	@Test(timeout = 60000)
	public void proofGeneralSemantic() throws Exception {
		semanticFoundAndOver(true);
	}

	/** As ProofGeneralEntry: the lemmas above the line give the machine and prev.v. */
	static ExperimentResult proofGeneralSearch(String statement, int line, int limit) throws Exception {
		// lemmaToProve is the statement's second word, e.g. "mul_zero_r"; generatePrevious with a
		// line number works from the lemmas above that line.
		CoqTheoryProcessor psp = new CoqTheoryProcessor();
		psp.lemmaToProve = statement.split(" ")[1];
		psp.generatePrevious(nats(), line);
		psp.readProofsFromFile(nats());
		// All but the last proof read are used for training.
		List<Proof> training = psp.proofs.subList(0, psp.proofs.size() - 1);
		// Prints the "types" header and the types directly, in place of printTypes.
		Machine m = infer(() -> {
			System.out.println("types");
			psp.types.forEach(System.out::println);
		}, training, 2);
		// The statement is passed from its first colon on, with a trailing space, e.g. ": forall n
		// : nat, n * 0 = 0. ".
		return new ProofGeneralProofSearch(psp.prev, statement.substring(statement.indexOf(':')) + " ", m,
				new HashSet<String>(), limit, false).call();
	}

	@Test(timeout = 60000)
	public void proofGeneral() throws Exception {
		assertTrue(proofGeneralSearch("Lemma mul_zero_r : forall n : nat, n * 0 = 0.", 26, 60).isSuccess());
		ExperimentResult r = proofGeneralSearch("Lemma pred_succ_or_zero : forall n : nat, n = 0 \\/ S (pred n) = n.", 52, 5);
		assertFalse(r.isSuccess());
		// With 5 as the bound, the failed search is expected to have taken exactly 5 transitions.
		assertEquals(5, r.getNumTransitions());
	}

	/** As AutoEvaluator, with stubs/CpdtTactics.v and the theory compiled where coqtop runs. */
	@Test(timeout = 60000)
	public void autoSearch() throws Exception {
		// basedir is a system property given to the test JVM; CpdtTactics.v is compiled before
		// Nats.v, and each coqc must exit with 0.
		Files.copy(new File(System.getProperty("basedir"), "stubs/CpdtTactics.v").toPath(),
				new File(WORK, "CpdtTactics.v").toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (String v : new String[] { "CpdtTactics.v", nats().getName() }) {
			assertEquals(0, new ProcessBuilder("coqc", v).directory(WORK).inheritIO().start().waitFor());
		}
		// The origin-tagging processor, as AutoEvaluator uses it; double_plus is read without an
		// id suffix.
		CoqTheoryWithOriginProcessor cp = new CoqTheoryWithOriginProcessor();
		cp.generatePrevious(nats());
		cp.readProofsFromFile(nats());
		Proof p = cp.getProof("double_plus");
		write("prev_double_plus.v", p.getPrevious());
		// crush with 10 must prove double_plus.
		assertTrue(new AutoSearchThread(p.lemmaStatement, p.name, "crush", "Nats", 10).call().proven);
		// auto leaves the goal as it was, and coqtop 8.16 prints nothing for that; no timeout
		assertFalse(new AutoSearchThread(p.lemmaStatement, p.name, "auto", "Nats", 0).call().proven);
	}

	/**
	 * BAR is the rule between hypotheses and goal in a coqtop reply; P is the blank line and "demo
	 * < " prompt that end each reply.
	 */
	static final String BAR = "  ============================\n", P = "\n\ndemo < ";

	/** The reader under every search, fed coqtop 8.16 replies one by one. */
	@Test(timeout = 20000)
	public void readerClassifiesCoqtop816Replies() throws Exception {
		// Bytes written to coq arrive on the reader's input. The reader hands over through the
		// exchanger after each reply it classifies.
		PipedOutputStream coq = new PipedOutputStream();
		Exchanger<Boolean> exchanger = new Exchanger<Boolean>();
		CoqOutputReader reader = new CoqOutputReader("Response", exchanger, true, new PipedInputStream(coq));
		new Thread(reader).start();
		String[][] replies = {
				{ "Welcome to Coq 8.16.1\n\nCoq < ", "ok", "[]" },
				// Lemma demo, then Restart. Show. at the root: the names bound by the statement
				{ "1 goal\n  \n" + BAR + "  forall n m : nat, n + S m = S (n + m)" + P, "ok", "[m, n]" },
				{ "\n1 goal\n  \n" + BAR + "  forall n m : nat, n + S m = S (n + m)" + P, "ok", "[m, n]" },
				{ "1 goal\n  \n  n, m : nat\n" + BAR + "  n + S m = S (n + m)" + P, "ok", "[m, n]" },
				// one hand-over for both goals, none at "goal 2 is:"
				{ "2 goals\n  \n  m : nat\n" + BAR + "  0 + S m = S (0 + m)\n\ngoal 2 is:\n S n + S m = S (S n + m)" + P,
						"ok", "[m]" },
				{ "Toplevel input, characters 0-25:\n> progress try reflexivity.\n> ^^^^^^^^^^^^^^^^^^^^^^^^^\n"
						+ "Error: Failed to progress." + P, "error", "[]" },
				{ "No more goals." + P, "success", "[]" } };
		// Expected subgoal counts per reply. The error and success replies keep the 2 left by the
		// reply before them.
		int[] goals = { 0, 1, 1, 1, 2, 2, 2 };
		for (int i = 0; i < replies.length; i++) {
			// Result and context are cleared before each reply, so each check sees only that
			// reply.
			reader.setResult("");
			reader.getContext().clear();
			coq.write(replies[i][0].getBytes());
			coq.flush();
			// Waits at most 5 s for the reader's hand-over; a missing hand-over throws a
			// TimeoutException and fails the test.
			exchanger.exchange(true, 5, TimeUnit.SECONDS);
			assertEquals(replies[i][0], replies[i][1], reader.getResult());
			// Sorted through a TreeSet, so the names compare as "[m, n]" in any order.
			assertEquals(replies[i][0], replies[i][2], new TreeSet<String>(reader.getContext()).toString());
			assertEquals(goals[i], reader.numSubgoals);
		}
		// success is handed over at once, and the prompt after it once more
		exchanger.exchange(true, 5, TimeUnit.SECONDS);
		// Closing the pipe ends the reader's input; one more hand-over follows, after which the
		// reader must report that it has ended.
		coq.close();
		exchanger.exchange(true, 5, TimeUnit.SECONDS);
		assertTrue(reader.isEnded());
	}

	/** A bracket group after "destruct args;" is sent without its gs marker, and args intact. */
	@Test(timeout = 60000)
	public void bestFirstSendsIdentifiersWithGsIntact() throws Exception {
		// Both lemmas share this proof; the second differs only in stating S m = n, so the first
		// lemma's trace fits it.
		String steps = "Proof.\nintros args.\ndestruct args; [ left; reflexivity | right; exists args; reflexivity ].\nQed.\n";
		write("Args.v", "Require Import Arith.\n\nLemma zero_or_succ : forall n : nat, n = 0 \\/ exists m, n = S m.\n" + steps
				+ "\nLemma zero_or_succ_r : forall n : nat, n = 0 \\/ exists m, S m = n.\n" + steps);
		CoqTheoryProcessor cp = new CoqTheoryProcessor();
		cp.generatePrevious(new File(WORK, "Args.v"));
		cp.readProofsFromFile(new File(WORK, "Args.v"));
		proof = cp.getProof("zero_or_succ_r_2");
		// Trained on zero_or_succ_1 alone.
		machine = infer(cp::printTypes, Arrays.asList(cp.getProof("zero_or_succ_1")), 2);
		write("prev_zero_or_succ_r_2.v", proof.getPrevious());
		BestFirstEvaluationProofSearch s = new BestFirstEvaluationProofSearch(machine, new HashSet<String>(), 40, 2);
		s.setSelectedComparator("lesssubgoals");
		// The expected string shows the bracket step under its gs marker, with "args" unchanged
		// inside the brackets.
		assertEquals("[intros args, destruct args;, gs [ left; reflexivity | right; exists args; reflexivity ]]",
				run(s).getProofString());
	}

	/** Cancelled as a pool cancels a task: its thread is interrupted while it waits for coqtop. */
	@Test(timeout = 60000)
	public void bestFirstStopsWhenInterrupted() throws Exception {
		leaveOneOut("pred_succ_or_zero_7", 1);
		// With K=1 and an 8 s budget, the search would run on without the interrupt.
		BestFirstEvaluationProofSearch s = new BestFirstEvaluationProofSearch(machine, NATS, "8s", 7);
		s.setSelectedComparator("lesssubgoals");
		// One-element arrays let the lambda hand its results back to this thread.
		ExperimentResult[] r = { new ExperimentResult() };
		boolean[] interrupted = { false };
		Thread t = new Thread(() -> {
			try {
				r[0] = run(s);
				interrupted[0] = Thread.currentThread().isInterrupted();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// Waits until the search has taken at least 5 transitions and its thread is WAITING, or
		// until the thread has ended.
		while (t.isAlive() && (s.numTransitions < 5 || t.getState() != Thread.State.WAITING)) {
			Thread.sleep(1);
		}
		t.interrupt();
		t.join();
		// the interrupt is kept, and the search gives up instead of running on until its 8 s are over
		assertTrue(interrupted[0]);
		// The search may return null when interrupted; if it returns a result, that result must
		// not be a timeout.
		assertTrue(r[0] == null || !r[0].isTimeout());
	}

	/** As ProofGeneralEntry: a chained step that names traceEq is also tried on its own. */
	@Test(timeout = 60000)
	public void proofGeneralTriesAChainedTraceEqStepAlone() throws Exception {
		String lemma = "Lemma split_zero : (forall m : nat, m = m) /\\ 0 = 0.";
		// traceEq_split is @conj under another name; split_refl's first step chains it with
		// intros.
		write("TraceEq.v", "Definition traceEq_split := @conj.\n\n"
				+ "Lemma split_refl : (forall m : nat, m = m) /\\ (forall m : nat, m + 0 = m + 0).\nProof.\n"
				+ "apply traceEq_split; intros m.\nreflexivity.\nreflexivity.\nQed.\n\n" + lemma + "\nProof.\n");
		CoqTheoryProcessor psp = new CoqTheoryProcessor();
		psp.lemmaToProve = "split_zero";
		psp.generatePrevious(new File(WORK, "TraceEq.v"), 10);
		psp.readProofsFromFile(new File(WORK, "TraceEq.v"));
		List<Proof> training = new ArrayList<Proof>(psp.proofs);
		// split_zero has no proof, so it is dropped from training by name.
		training.removeIf(p -> p.name.equals("split_zero"));
		Machine m = infer(() -> {
			System.out.println("types");
			psp.types.forEach(System.out::println);
		}, training, 2);
		// "apply traceEq_split; intros m" fails on 0 = 0: only "apply traceEq_split." then the rest proves it
		ExperimentResult r = new ProofGeneralProofSearch(psp.prev, lemma.substring(lemma.indexOf(':')) + " ", m,
				new HashSet<String>(), 30, false).call();
		assertTrue(r.isSuccess());
	}

	/** As an executor's cancel of a running search: the interrupt is kept, not cleared and dropped. */
	@Test(timeout = 60000)
	public void proofGeneralSemanticKeepsAnInterrupt() throws Exception {
		// Called first so that the static processor is built.
		semanticSearch("zero_add", true);
		List<Proof> training = new ArrayList<Proof>();
		semantic.clusterParser.getSimilarLemmas("zero_add").forEach(s -> training.add(semantic.getProof(s)));
		ProofGeneralSemanticProofSearch s = new ProofGeneralSemanticProofSearch(infer(semantic::printTypes, training, 2),
				new HashSet<String>(), 60);
		s.clusters = semantic.clusterParser;
		// The statement starts at its colon, as in the other ProofGeneral calls.
		s.setLemma(": 0 = 0 \\/ 1 = 1");
		s.setLemmaName("zero_or_one");
		s.setTheory("Nats.v");
		// The interrupt flag is set before call(), as a cancel would set it while the search runs.
		Thread.currentThread().interrupt();
		ExperimentResult r = s.call();
		// Thread.interrupted() checks the flag and also clears it, so the interrupt does not carry
		// into later tests run on this thread.
		assertTrue(Thread.interrupted());
		assertTrue(r == null || !r.isSuccess());
	}

	/** A proof whose last step chains with ";" reads as the command that closed it: the step and a period. */
	@Test
	public void proofStringsEndAChainedLastStepWithAPeriod() throws Exception {
		// A two-step path, 0 to 1 to 2, whose last step keeps its ";".
		TraceDFA<String, TransitionData<String>> a = new TraceDFA<String, TransitionData<String>>(0);
		LinkedList<DefaultEdge> edges = new LinkedList<DefaultEdge>();
		edges.add(a.addTransition(0, 1, new TransitionData<String>("intros n", null)));
		edges.add(a.addTransition(1, 2, new TransitionData<String>("destruct n;", null)));
		Machine m = new SimpleMachine();
		m.setAutomaton(a);
		// The ProofGeneral string has a leading space, and the semantic one has none; both end the
		// chained step with "." in place of ";".
		assertEquals(" intros n. destruct n.", new ProofGeneralProofSearch("", ": True", m, new HashSet<String>(), 1, false)
				.constructProofString(edges, a));
		assertEquals("intros n. destruct n.", new ProofGeneralSemanticProofSearch(m, new HashSet<String>(), 1)
				.constructProofString(new LinkedList<String>(Arrays.asList("intros n", "destruct n;")), a));
	}

	/** A blank line's look-ahead leaves the next line whole, and a broken stream ends the reader. */
	@Test(timeout = 20000)
	public void readerReadsPastBlankLinesAndEndsOnABrokenStream() throws Exception {
		// two replies on one line, as for "Restart. Show.", then an error with no location
		String reply = "1 goal\n  \n  n : nat\n" + BAR + "  n = n\n\n2 goals\n  \n  m : nat\n" + BAR + "  0 = 0"
				+ "\n\nError: No such goal." + P;
		Exchanger<Boolean> exchanger = new Exchanger<Boolean>();
		// After the reply bytes, the next read throws an IOException.
		CoqOutputReader reader = new CoqOutputReader("Response", exchanger, true, new java.io.SequenceInputStream(
				new java.io.ByteArrayInputStream(reply.getBytes()), new java.io.InputStream() {
					public int read() throws java.io.IOException {
						throw new java.io.IOException("the stream broke");
					}
				}));
		new Thread(reader).start();
		exchanger.exchange(true, 5, TimeUnit.SECONDS);
		// The error comes last, so the result is "error"; the count of 2 comes from the second
		// goal block.
		assertEquals("error", reader.getResult());
		assertEquals(2, reader.numSubgoals);
		exchanger.exchange(true, 5, TimeUnit.SECONDS);
		assertTrue(reader.isEnded());
	}

	/** As ML4PGSEPIAEvaluator starts it, with no coqtop on the PATH: an error result, no exception. */
	@Test(timeout = 120000)
	public void semanticEvaluationWithoutCoqtop() throws Exception {
		// Nats.v is not compiled, because no coqtop is to be found.
		JobRunner job = new JobRunner("Nats.v");
		job.exec(60, "coqdoc", "--html", "Nats.v");
		job.write("contexts", "(\"add_zero_r\" (nil (\"n\")))\n(\"mul_zero_r\" (nil (\"n\")))\n");
		job.write("clusters_g3.txt", "add_zero_r mul_zero_r\n");
		// PATH holds only the job directory. run() starts java by its full path, so the JVM still
		// starts, while coqtop is not found; coqdoc already ran above with the normal PATH.
		job.pathVariable = job.dir.getPath();
		job.run(60, ML4PGSEPIAEvaluator.class, "-clusters", "clusters_g3.txt", "-theory", "Nats.v", "-context", "contexts",
				"-html", "Nats.html", "-limits", "60", "-kvals", "1", "-strategies", "redblue");
		// The name is built from the clusters file's g3, the theory, the strategy, K and the
		// limit.
		String results = job.read("ml4pg-sepia_g3_Nats_redblue-1-60_results.txt");
		assertTrue(results, results.contains("mul_zero_r: : forall n : nat, n * 0 = 0\nERROR!\nCannot run program \"coqtop\""));
	}
}

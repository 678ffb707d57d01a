/*
 * Searches for a Coq proof of one lemma by driving an interactive coqtop process over a trace
 * automaton whose transitions carry tactic labels. call() starts coqtop, checks that the lemma
 * statement is accepted, then visits automaton states breadth-first from root. For each state it
 * rewrites the outgoing transitions into one plain-label transition per distinct tactic, replays
 * the path that led to the state, and tries each label with "progress try". A label that works is
 * undone and its target is queued; the search returns on a finished proof, on the transition
 * limit, or when coqtop's output ends. A CoqOutputReader thread parses coqtop's output and meets
 * call() on a shared Exchanger after each command; call() reads and resets the reader's result and
 * context after every exchange. The lemma name, statement and theory must be set before call().
 */
package org.bitbucket.teltarex.proofs.search;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.io.ML4PGClusterParser;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

public class SemanticEvaluationProofSearch implements Callable<ExperimentResult> {
	// Main Fields
	private Machine machine;
	/**
	 * First state, in machine.getStates() iteration order, that has at least one outgoing
	 * transition; 0 if no state has any.
	 */
	private final int root;
	private String lemma = "";
	/**
	 * Rendezvous with the reader thread: each exchange blocks until the reader hands back after
	 * handling coqtop's reply to the last command.
	 */
	private Exchanger<Boolean> exchanger;
	/**
	 * Value offered on every exchange; it stays true.
	 */
	private boolean state;
	private String lemmaName;
	/**
	 * Theory the lemma belongs to; it is left out of the -require-import list, and call() trims
	 * it, so it must be non-null whenever theories is non-empty.
	 */
	private String theory;
	private HashSet<String> theories = new HashSet<String>();
	/**
	 * Maximum number of "progress try" commands sent; 0 disables the check.
	 */
	private int limit;
	private String strategy;

	// For benchmarking purposes
	long startTime;
	long endTime;
	long totalTime;
	long inferenceTime;
	int numSuccess = 0;
	int numFailure = 0;
	/**
	 * Counts only commands actually sent to coqtop, not attempts answered from the per-state
	 * caches.
	 */
	int numTransitions = 0;
	boolean timedOut = false;
	/**
	 * Seconds passed to the Unix timeout command; 0 runs coqtop without it.
	 */
	int timeout;

	// Coq proof attempts related
	HashSet<String> context;
	/**
	 * Context right after the lemma is stated; every "Restart" must bring coqtop back to exactly
	 * this set.
	 */
	HashSet<String> initial;
	/**
	 * Must be set before call() whenever a label holds an <ext-lemma> placeholder, as it supplies
	 * the alternative lemma names.
	 */
	public ML4PGClusterParser clusters;

	// Results
	ExperimentResult result;

	// For debugging
	private final static Logger LOGGER = Logger.getLogger(SemanticEvaluationProofSearch.class.getName());

	/**
	 * Builds a search bounded by a count of tactic attempts (lim), with no time bound.
	 */
	public SemanticEvaluationProofSearch(Machine m, HashSet<String> t, int lim) {

		// Resetting and reconfiguring log4j here changes logging setup for the whole process, once
		// per instance created.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();

		this.machine = m;

		this.context = new HashSet<String>();
		this.initial = new HashSet<String>();

		// The root is the first state with outgoing transitions, because the search starts by
		// trying those transitions.
		Iterator<Integer> states = machine.getStates().iterator();
		
		int ss = 0;

		while (states.hasNext()) {
			Integer startState = states.next();
			if (!machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()) {
				ss = startState;
				break;
			}
		}

		this.root = ss;
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		this.theories.addAll(t);
		this.limit = lim;
		LOGGER.info("Limit set to: " + limit);
		this.timeout = 0;

	}

	/**
	 * Builds a search bounded by time, with no limit on the number of tactic attempts.
	 */
	public SemanticEvaluationProofSearch(Machine m, HashSet<String> t, String time) {

		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();

		this.machine = m;

		this.context = new HashSet<String>();
		this.initial = new HashSet<String>();

		Iterator<Integer> states = machine.getStates().iterator();

		int ss = 0;

		while (states.hasNext()) {
			Integer startState = states.next();
			if (!machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()) {
				ss = startState;
				break;
			}
		}

		this.root = ss;
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		this.theories.addAll(t);

		Pattern p;
		Matcher ma;

		// parse the timeout in seconds
		p = Pattern.compile("(\\d+)s{0,1}");
		ma = p.matcher(time);

		while (ma.find()) {
			this.timeout = Integer.parseInt(ma.group(1));
			LOGGER.info("Using " + timeout + " seconds as timeout");
		}

		this.limit = 0;
	}

	@Override
	public ExperimentResult call() {
		result = new ExperimentResult();
		result.setLemmaName(lemmaName);
		result.setLemmaStatement(lemma);
		result.setStrategy(strategy);

		TraceDFA automaton = machine.getAutomaton();

		ProcessBuilder builder = null;

		// For Windows OS
		if (System.getProperty("os.name").contains("Windows")) {
			LOGGER.info("Windows support is currently unavailable");
			System.exit(0);
		}

		// For Unix OS
		else {
			// With a timeout, coqtop runs under the Unix timeout command, which ends it after that
			// many seconds; the search reports this as a timeout when it sees st.isEnded().
			if (timeout > 0) {
				List<String> coqCommand = new ArrayList<String>();
				coqCommand.add("timeout");
				coqCommand.add(String.valueOf(timeout));
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				// coqtop loads "prev_<lemma name>.v" with each apostrophe turned into "prime",
				// e.g. lemma "add_0'" loads "prev_add_0prime.v".
				coqCommand.add("prev_" + lemmaName.trim().replaceAll("'", "prime") + ".v");

				for (String t : theories) {
					// The lemma's own theory is not required, since its earlier content is loaded
					// from the prev_ file.
					if (t.trim().equals(theory.trim())) continue;
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}
				
				builder = new ProcessBuilder(coqCommand);
				
			} else {
				List<String> coqCommand = new ArrayList<String>();
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				coqCommand.add("prev_" + lemmaName.trim().replaceAll("'", "prime") + ".v");

				for (String t : theories) {
					if (t.trim().equals(theory.trim())) continue;
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}

				builder = new ProcessBuilder(coqCommand);
			}
		}

		// Standard error is merged into standard output so the reader thread also sees Coq's error
		// messages.
		builder.redirectErrorStream(true);

		Process process = null;

		try {
			process = builder.start();
		}

		catch (IOException e) {
			e.printStackTrace();
			result.setError(true);
			result.setErrMsg(e.getMessage());
			return result;
		}

		LOGGER.info("Coq Process Started - trying to prove: " + lemmaName + " " + lemma);
		// The reader runs on its own thread; call() learns its outcome only through the exchanger
		// and the reader's getters.
		CoqOutputReader st = new CoqOutputReader("Response", exchanger, true, process.getInputStream());
		Thread thread2 = new Thread(st);
		thread2.start();

		try {
			// Waits until the reader has processed coqtop's startup output.
			exchanger.exchange(state);
		}

		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Error at the start?
		if (st.getResult().equals("error") || st.isEnded()) {
			result.setError(true);
			result.setErrMsg(st.getErrorMessage());
			process.destroy();

			return result;
		}

		// The reader's result and context are cleared before each new command so the next check
		// sees only that command's reply.
		st.setResult("");
		st.getContext().clear();

		// Trying to prove the lemma to confirm the context
		PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
		// The statement is first sent as given and, on error, with a colon before it, which covers
		// statements written with their own binders and colon as well as bare propositions.
		out.println("Lemma demo " + lemma + ".");
		out.flush();

		try {
			exchanger.exchange(state);
		}

		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// Error detected?
		if (st.getResult().equals("error")) {
			LOGGER.info("trying with colon");

			st.setResult("");
			st.getContext().clear();

			out.println("Lemma demo: " + lemma + ".");
			out.flush();

			try {
				exchanger.exchange(state);
			}

			catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

			if (st.getResult().equals("error")) {
				out.close();
				process.destroy();
				result.setError(true);
				result.setErrMsg(st.getErrorMessage());

				return result;
			}
		}

		st.setResult("");
		// Context of the freshly stated lemma: the starting hypotheses, kept both as the working
		// context and as the reference for restarts.
		context.addAll(st.getContext());
		initial.addAll(st.getContext());
		st.getContext().clear();
		LOGGER.info("Initial context: " + context.toString());

		// Four parallel queues: entry i of toVisit, paths, seqs and states describe the same
		// search node, namely its state, every label taken to reach it, the labels of a ";"
		// sequence not yet finished, and the states visited.
		LinkedList<Integer> toVisit = new LinkedList<Integer>();
		LinkedList<LinkedList<String>> paths = new LinkedList<LinkedList<String>>();
		LinkedList<LinkedList<String>> seqs = new LinkedList<LinkedList<String>>();
		LinkedList<LinkedList<Integer>> states = new LinkedList<LinkedList<Integer>>();

		paths.add(new LinkedList<String>());
		seqs.add(new LinkedList<String>());
		states.add(new LinkedList<Integer>());

		// States whose outgoing transitions have already been rewritten; each state is rewritten
		// at most once.
		HashSet<Integer> processed = new HashSet<Integer>();

		// The first entry is pushed, and later entries are appended, so removeFirst takes nodes in
		// FIFO order.
		toVisit.push(root);

		// Start the timer
		startTime = System.currentTimeMillis();

		// Iterative Natural Proof Search Process
		while (!toVisit.isEmpty() && !st.isEnded()) {
			// sanity checks to ensure correct synchronization
			if (toVisit.size() != paths.size()) {
				LOGGER.info("Search malfunction - exiting");
				System.exit(0);
			}

			if (toVisit.size() != seqs.size()) {
				LOGGER.info("Search malfunction - exiting");
				System.exit(0);
			}

			if (seqs.size() != paths.size()) {
				LOGGER.info("Search malfunction - exiting");
				System.exit(0);
			}

			// The node's state and its three lists are removed together, keeping the queues in
			// step.
			int current = toVisit.removeFirst();

			// Clean-up transitions if not processed before
			if (!processed.contains(current)) {

				// Rewrite step: every outgoing transition of the state is removed and replaced by
				// one transition per distinct cleaned payload element, so later steps work on
				// single-tactic labels.
				Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>();
				ArrayList<String> toAdd = new ArrayList<String>();

				Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);

				for (DefaultEdge de : outgoing) {
					toRemove.add(de);

					TreeSet<String> transitions = new TreeSet<String>();

					for (TraceElement te : automaton.getTransitionData(de).getPayLoad()) {
						// Cleaning drops "p1" or "p1=", turns "etraceEq" into "traceEq" and "<sp>"
						// into a space, e.g. "p1=intro<sp>H" becomes "intro H".
						String element = te.toString().replaceAll("p1(=){0,1}", "")
												      .replaceAll("etraceEq", "traceEq")
												      .replaceAll("<sp>", " ")
												      .trim();

						transitions.add(element);

						// Ensure the sequence of tactics is included
						// in each transition
						if (element.endsWith(";")) {
							// A tactic ending in ";" is also added without it, e.g. "auto;" yields
							// both "auto;" and "auto", so it can be tried alone or as the start of
							// a sequence.
							int pos = 0;
							pos = element.trim().lastIndexOf(";");
							if (pos > 0) {
								String str = new StringBuilder(element).replace(pos, pos + 1, "").toString();
								transitions.add(str);
							}
						}
					}

					for (String trans : transitions) {
						// Each new transition is encoded as "source:target:label" and decoded
						// again below by splitting on ":".
						toAdd.add("" + automaton.getTransitionSource(de) + ":" + automaton.getTransitionTarget(de) + ":" + trans.trim());
					}

					transitions.clear();
				}

				// Transitions are removed only after the loop over outgoing has finished.
				for (DefaultEdge de : toRemove) {
					automaton.removeTransition(de);
				}

				toRemove.clear();

				HashSet<String> used = new HashSet<String>();

				// Add all previously removed transitions to the outgoing
				// transitions from the current state
				for (String s : toAdd) {
					// An origin tag "<origin=...>NAME<origin>" names the lemma a transition came
					// from; transitions from the lemma being proved are dropped, and labels equal
					// after removing the tag are added once.
					Pattern originPattern = Pattern.compile("<origin=(.*?)>(.*?)<origin>");
					Matcher originMatcher = originPattern.matcher(s);

					String originLemma = "";

					if (originMatcher.find()) {
						originLemma = originMatcher.group(2);
					}

					// If the lemma is the pivotal lemma or we have already
					// added this transition go to the next one
					if (originLemma.trim().equals(lemmaName) || used.contains(s.replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim())) {
						continue;
					}

					String[] split = s.split(":");

					// The rebuilt transition keeps only the label, with a null payload.
					automaton.addTransition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), new TransitionData<String>(split[2], null));
					used.add(s.replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim());
				}

				toAdd.clear();
				used.clear();
				processed.add(current);
			}

			LinkedList<String> path = paths.removeFirst();
			LinkedList<String> seq = seqs.removeFirst();
			LinkedList<Integer> statePath = states.removeFirst();

			// If the current path is not empty and the sequence has not been
			// started
			if (!path.isEmpty() && seq.isEmpty()) {
				String tmp = "";

				for (String step : path) {
					context.clear();
					// Steps ending in ";" are buffered and sent with the next step as one command,
					// e.g. [intro, induction n;, auto] sends "intro ." and then "induction n; auto
					// .".
					String label = step.trim().replaceFirst("^gs", ""); // the gs marker is not sent to Coq

					// Sanity Check
					if (label.contains("<hyp") || label.contains("<ext-lemma")) {
						System.exit(0);
					}

					// Collect tactics that are part of a sequence, replay
					// the rest
					if (label.endsWith(";")) {
						tmp += label + " ";
					} else {
						if (tmp.equals("")) {
							out.println(label + " .");
							out.flush();

							try {
								exchanger.exchange(state);
							}

							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}

							// If coqtop has ended, the node is abandoned and the search stops as
							// timed out.
							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							st.setResult("");

							context.addAll(st.getContext());
							st.getContext().clear();
						} else {
							out.println(tmp + " " + label + " .");
							out.flush();

							try {
								exchanger.exchange(state);
							}

							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
							
							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							st.setResult("");

							context.addAll(st.getContext());
							st.getContext().clear();
							tmp = "";
						}
					}
				}
			}

			// With an unfinished sequence, the last seq.size() steps of the path are not sent;
			// e.g. a path of 4 steps with a seq of 2 replays only the first 2, and the pending 2
			// are put in front of each next label instead.
			if (!path.isEmpty() && !seq.isEmpty()) {
				String tmp = "";

				for (int i = 0; i < path.size() - seq.size(); i++) {
					context.clear();
					String step = path.get(i);
					String label = step.trim().replaceFirst("^gs", "");

					// Sanity Check
					if (label.contains("<hyp") || label.contains("<ext-lemma")) {
						System.exit(0);
					}

					// If we a dealing with a sequence of tactics and not just
					// individual ones
					if (label.endsWith(";")) {
						tmp += label + " ";
					} else {
						if (tmp.equals("")) {
							out.println(label + " .");
							out.flush();

							try {
								exchanger.exchange(state);
							} 
							
							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}

							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							st.setResult("");

							context.addAll(st.getContext());
							st.getContext().clear();
						} else {
							out.println(tmp + " " + label + " .");
							out.flush();

							try {
								exchanger.exchange(state);
							} 
							
							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}

							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							st.setResult("");

							context.addAll(st.getContext());
							st.getContext().clear();
							tmp = "";
						}
					}
				}
			}
			
			// If the search has timed-out just break
			if (timedOut) break;

			// Get the transitions for the current state
			Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);

			// Create structures for processed transitions
			// Successful or not and number of encounters
			HashSet<String> successfullyAppliedInstantiations = new HashSet<String>();
			// Per-state caches keyed by instantiated label: a failed label is not sent again, and
			// an ok label only adds new targets without another command; all are cleared before
			// the next node.
			HashSet<String> alreadyFailedInstantiations = new HashSet<String>();
			// Targets already queued for each ok label, so the same label and target pair is
			// queued once per state.
			HashMap<String, HashSet<Integer>> alreadyAddedDestinations = new HashMap<String, HashSet<Integer>>();

			for (DefaultEdge de : outgoing) {
				// Get the raw label of each transition
				String originalLabel = automaton.getTransitionData(de).getLabel().replaceAll("<bar>", "|").replaceAll("<colon>", ":")
						.replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();
				// The label is decoded: "<bar>" becomes "|", "<colon>" becomes ":", and origin
				// tags are removed.
				String toApply = "";
				boolean seqElement = false;

				// If the lemma has been applied
				// avoid doing so again
				if (originalLabel.contains(lemmaName + " ") || originalLabel.contains(lemmaName + "/")) {
					continue;
				}

				// If we are starting a sequence of tactics
				if (originalLabel.endsWith(";") && seq.isEmpty()) {
					// Starting a sequence: the step is tried without its ";" (e.g. "induction n;"
					// sends "induction n"), and seqElement makes the target continue the sequence.
					toApply = originalLabel.substring(0, originalLabel.lastIndexOf(';'));
					seqElement = true;

				}

				// If we are just applying a single proof script command
				if (!originalLabel.endsWith(";") && seq.isEmpty()) {
					// A lone command with no pending sequence is sent as it is.
					toApply = originalLabel;
				}

				// If we are continuing a sequence
				if (originalLabel.endsWith(";") && !seq.isEmpty()) {
					// Continuing a sequence: the pending steps come first, e.g. seq ["induction
					// n;"] with label "simpl;" gives "induction n; simpl".
					for (String seqComponent : seq) {
						toApply = toApply + seqComponent.trim().replaceFirst("^gs", "") + " ";
					}

					toApply += originalLabel.substring(0, originalLabel.lastIndexOf(';'));
					seqElement = true;
				}

				// If we are applying the last command of a sequence
				if (!originalLabel.endsWith(";") && !seq.isEmpty()) {
					// Closing a sequence: e.g. seq ["induction n;"] with label "auto" gives
					// "induction n; auto", and seqElement stays false so the target starts fresh.
					for (String seqComponent : seq) {
						toApply = toApply + seqComponent.trim().replaceFirst("^gs", "") + " ";
					}

					toApply += originalLabel;
				}

				// For a label starting with "gs", that leading "gs" is removed from the label's part
				// at the end of toApply before it is sent.
				if (originalLabel.trim().startsWith("gs")) {
					// The label sits at the end of toApply, one character shorter when its ";" was
					// dropped; e.g. "induction n; gsauto" (19) with "gsauto" (6) gives at = 13 and
					// sends "induction n; auto".
					int at = toApply.length() - originalLabel.length() + (seqElement ? 1 : 0);
					toApply = toApply.substring(0, at) + toApply.substring(at + 2);
				}

				// If we are dealing with a hypothesis or an external lemma
				if (originalLabel.contains("<hyp") || originalLabel.contains("<ext-lemma")) {
					// Each placeholder becomes one slot of alternatives: a <hyp X> slot holds
					// every context name plus X, and an <ext-lemma X> slot holds the lemmas
					// similar to X plus X.
					Pattern p = Pattern.compile("<hyp(.*?)>|<ext-lemma(.*?)>");
					Matcher m = p.matcher(toApply);
					List<Set<String>> alternatives = new LinkedList<Set<String>>();

					// Find the number of alternative instantiations of the
					// hypothesis and external lemmas
					while (m.find()) {
						HashSet<String> tmp = new HashSet<String>();

						if (m.group().matches("<hyp(.*?)>")) {
							tmp.addAll(context);
							tmp.add(m.group(1).trim());
						}

						if (m.group().matches("<ext-lemma(.*?)>")) {
							tmp.addAll(clusters.getSimilarLemmas(m.group(2).trim()));
							tmp.add(m.group(2).trim());
						}

						alternatives.add(tmp);
					}

					Set<List<String>> cartesian = null;

					// Skip the transition if the cartesian product cannot be built
					try {
						// Guava's cartesianProduct throws IllegalArgumentException when the
						// product is too large to size; e.g. slots of 3 and 2 alternatives give 6
						// instantiations.
						cartesian = Sets.cartesianProduct(alternatives);
					} catch (IllegalArgumentException e) {
						continue;
					}

					// Iterate through the possible instantiations
					for (List<String> prod : cartesian) {

						// Check if we have hit the transition limit
						if (numTransitions >= limit && limit > 0) {
							// The limit is checked before each attempt; the result reports limit
							// as the number of transitions.
							endTime = System.currentTimeMillis();
							totalTime = endTime - startTime;
							out.close();
							process.destroy();

							LOGGER.info("Exhausted Search");
							result.setHitLimit(true);
							result.setNumTransitions(limit);
							result.setNumSuccessTactics(numSuccess);
							result.setNumFailedTactics(numFailure);
							result.setRuntime(totalTime + inferenceTime);

							return result;
						}

						// Initialise new copy of the string from the initial
						// one and Get
						// the hypothesis and external lemma tokens
						String icopy = toApply.trim();
						String instantiatedOriginal = originalLabel;

						// Placeholders are replaced left to right with the matching component of
						// the product, both in the text to send and in the single-step label kept
						// in the path and caches.
						m = p.matcher(icopy);

						int count = 0;

						// Replace each token with one of the possible
						// instantiation of
						// the cartesian product
						while (m.find()) {
							String alt = prod.get(count);
							icopy = icopy.replaceFirst(m.group(), alt);
							instantiatedOriginal = instantiatedOriginal.replaceFirst(m.group(), alt);
							count++;
						}

						// Sanity Check
						if (icopy.contains("<hyp") || icopy.contains("<ext-lemma")) {
							LOGGER.info("Bad command");
							System.exit(0);
						}

						// If an instantiation of the transition has already
						// failed ignore the transition
						if (alreadyFailedInstantiations.contains(instantiatedOriginal.trim())) {
							// A label that failed on this state is counted as a failure again
							// without being resent.
							numFailure++;
							continue;
						}

						// If the instantiation of the step has been applied
						// successfully
						if (successfullyAppliedInstantiations.contains(instantiatedOriginal.trim())) {

							// Get the set of destination and if the destination
							// has already been added ignore the transition
							HashSet<Integer> destinations = alreadyAddedDestinations.get(instantiatedOriginal.trim());
							// A label already known to work here is not resent; only a target not
							// yet queued for it is added.
							if (destinations.contains(automaton.getTransitionTarget(de)))
								continue;

							HashSet<Integer> updatedDestinations = new HashSet<Integer>();
							updatedDestinations.addAll(destinations);
							updatedDestinations.add(automaton.getTransitionTarget(de));
							alreadyAddedDestinations.put(instantiatedOriginal.trim(), updatedDestinations);

							// Add target state to the tree construction
							// structure based on whether we have a sequence of
							// tactics or not
							if (!seqElement) {
								toVisit.add(automaton.getTransitionTarget(de));
								// Each child gets its own copies of the lists, so siblings never
								// share them.
								LinkedList<String> copy = (LinkedList<String>) path.clone();
								copy.add(instantiatedOriginal.trim());

								paths.add(copy);
								seqs.add(new LinkedList<String>());

								LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
								stateCopy.add(automaton.getTransitionTarget(de));
								states.addLast(stateCopy);
								continue;
							}

							else {
								// Inside a sequence the step goes to both seq and path, so the
								// child continues the sequence and its replay skips it.
								LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
								seqCopy.add(instantiatedOriginal.trim());
								seqs.addLast(seqCopy);

								LinkedList<String> pathCopy = (LinkedList<String>) path.clone();
								pathCopy.add(instantiatedOriginal.trim());
								paths.addLast(pathCopy);

								LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
								stateCopy.add(automaton.getTransitionTarget(de));
								states.addLast(stateCopy);

								toVisit.addLast(automaton.getTransitionTarget(de));
								continue;
							}
						}

						// Only commands actually sent count towards the limit.
						numTransitions++;

						// Coq's "progress try" fails exactly when the tactic fails or leaves the
						// goal unchanged, so an ok reply means real progress.
						out.println("progress try " + icopy + ".");
						out.flush();

						try {
							// The ended check comes before the wait as well as after it, so a
							// command is not awaited once coqtop's output is over.
							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							exchanger.exchange(state);
						}

						catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}

						if (st.isEnded()) {
							timedOut = true;
							break;
						}

						st.getContext().clear();

						// A "success" reply ends the search: the proof is the path plus this step,
						// and coqtop is ended before returning.
						if (st.getResult().equals("success")) {
							numSuccess++;
							endTime = System.currentTimeMillis();
							totalTime = endTime - startTime;

							LOGGER.debug("SUCCESS");
							process.destroy();

							LinkedList<String> copy = (LinkedList<String>) path.clone();
							copy.add(instantiatedOriginal);
							statePath.addLast(automaton.getTransitionTarget(de));

							result.setSuccess(true);
							result.setRuntime(totalTime + inferenceTime);
							result.setProof(constructProof(copy, automaton));
							result.setNumTransitions(numTransitions);
							result.setProofString(constructProofString(copy, automaton));
							result.setNumFailedTactics(numFailure);
							result.setNumSuccessTactics(numSuccess);
							result.setProofLength(copy.size());

							LOGGER.debug("Proof was: " + constructProofString(copy, automaton));
							process.destroy();
							return result;
						}

						// If a tactic is unsuccessful store the tactic and
						// continue to the next
						// one
						if (st.getResult().equals("error")) {
							// Failed labels are cached for this state, and the reader's result and
							// error message are reset for the next attempt.
							alreadyFailedInstantiations.add(instantiatedOriginal.trim());
							numFailure++;
							st.setResult("");
							st.setErrorMessage("");
							st.getContext().clear();

							continue;
						}

						if (st.getResult().equals("ok")) {
							// An ok label is cached with its target as the first queued
							// destination.
							successfullyAppliedInstantiations.add(instantiatedOriginal.trim());
							HashSet<Integer> dest = new HashSet<Integer>();
							dest.add(automaton.getTransitionTarget(de));
							alreadyAddedDestinations.put(instantiatedOriginal.trim(), dest);

							numSuccess++;
							// If this thread has been interrupted, coqtop is ended and call()
							// returns null.
							if (Thread.currentThread().isInterrupted()) {
								out.close();
								process.destroy();
								return null;
							}

							// "Undo." takes back the tried step so the next transition is tried
							// from the same proof state.
							out.println("Undo.");
							out.flush();

							try {
								if (st.isEnded()) {
									timedOut = true;
									break;
								}
								exchanger.exchange(state);
							}

							catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}

							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							st.setResult("");
							st.getContext().clear();

							// Add the transition based on the sequence
							// position
							if (!seqElement) {
								// A finished step queues its target with an empty seq.
								toVisit.add(automaton.getTransitionTarget(de));

								LinkedList<String> copy = (LinkedList<String>) path.clone();
								copy.add(instantiatedOriginal);

								paths.add(copy);
								seqs.add(new LinkedList<String>());

								LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
								stateCopy.add(automaton.getTransitionTarget(de));
								states.addLast(stateCopy);
								continue;
							}

							// Add the transition based on the sequence
							// position
							else {
								LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
								seqCopy.add(instantiatedOriginal);
								seqs.addLast(seqCopy);

								LinkedList<String> pathCopy = (LinkedList<String>) path.clone();
								pathCopy.add(instantiatedOriginal);
								paths.addLast(pathCopy);

								LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
								stateCopy.add(automaton.getTransitionTarget(de));
								states.addLast(stateCopy);

								toVisit.addLast(automaton.getTransitionTarget(de));
							}
						}
					}
				} else {
					// Check if we have hit the transition limit
					if (numTransitions >= limit && limit > 0) {
						// No placeholders: the same flow runs once on the decoded label, with the
						// caches keyed by that label.
						endTime = System.currentTimeMillis();
						totalTime = endTime - startTime;
						out.close();
						process.destroy();

						LOGGER.info("Exhausted Search");
						result.setHitLimit(true);
						result.setNumTransitions(limit);
						result.setNumSuccessTactics(numSuccess);
						result.setNumFailedTactics(numFailure);
						result.setRuntime(totalTime + inferenceTime);

						return result;
					}

					// Already failed on this state: counted again, not resent.
					if (alreadyFailedInstantiations.contains(originalLabel.trim())) {
						numFailure++;
						continue;
					}

					if (successfullyAppliedInstantiations.contains(originalLabel.trim())) {

						// Here each reuse of a cached ok outcome counts as a success, whether or
						// not its target is new.
						HashSet<Integer> destinations = alreadyAddedDestinations.get(originalLabel.trim());
						if (destinations.contains(automaton.getTransitionTarget(de))) {
							numSuccess++;
							continue;
						}

						numSuccess++;

						HashSet<Integer> updatedDestinations = new HashSet<Integer>();
						updatedDestinations.addAll(destinations);
						updatedDestinations.add(automaton.getTransitionTarget(de));
						alreadyAddedDestinations.put(originalLabel.trim(), updatedDestinations);

						if (!seqElement) {
							toVisit.add(automaton.getTransitionTarget(de));
							LinkedList<String> copy = (LinkedList<String>) path.clone();
							copy.add(originalLabel);

							paths.add(copy);
							seqs.add(new LinkedList<String>());

							LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
							stateCopy.add(automaton.getTransitionTarget(de));
							states.addLast(stateCopy);
							continue;
						}

						else {
							LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
							seqCopy.add(originalLabel);
							seqs.addLast(seqCopy);

							LinkedList<String> pathCopy = (LinkedList<String>) path.clone();
							pathCopy.add(originalLabel);
							paths.addLast(pathCopy);

							LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
							stateCopy.add(automaton.getTransitionTarget(de));
							states.addLast(stateCopy);

							toVisit.addLast(automaton.getTransitionTarget(de));
							continue;
						}
					}

					// Counted before sending so the limit check sees every command sent.
					numTransitions++;

					out.println("progress try " + toApply + ".");
					out.flush();

					try {
						if (st.isEnded()) {
							timedOut = true;
							break;
						}
						exchanger.exchange(state);
					}

					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}

					if (st.isEnded()) {
						timedOut = true;
						break;
					}

					st.getContext().clear();

					// Proof found: path plus this label is the proof, and coqtop is ended.
					if (st.getResult().equals("success")) {
						numSuccess++;
						endTime = System.currentTimeMillis();
						totalTime = endTime - startTime;

						LOGGER.debug("SUCCESS");
						process.destroy();
						LinkedList<String> copy = (LinkedList<String>) path.clone();
						copy.add(originalLabel);
						statePath.addLast(automaton.getTransitionTarget(de));

						result.setSuccess(true);
						result.setNumTransitions(numTransitions);
						result.setNumFailedTactics(numFailure);
						result.setNumSuccessTactics(numSuccess);
						result.setRuntime(totalTime + inferenceTime);
						result.setProof(constructProof(copy, automaton));
						result.setProofString(constructProofString(copy, automaton));
						result.setProofLength(copy.size());
						LOGGER.debug("Proof was: " + constructProofString(copy, automaton));
						process.destroy();
						return result;
					}

					// Failure is cached so later transitions with the same label from this state
					// are not resent.
					if (st.getResult().equals("error")) {
						alreadyFailedInstantiations.add(originalLabel.trim());
						numFailure++;
						st.setResult("");
						st.setErrorMessage("");
						continue;
					}

					// ok: cache the label and target, undo the step, then queue the target.
					if (st.getResult().equals("ok")) {
						numSuccess++;
						successfullyAppliedInstantiations.add(originalLabel.trim());
						HashSet<Integer> dest = new HashSet<Integer>();
						dest.add(automaton.getTransitionTarget(de));
						alreadyAddedDestinations.put(originalLabel.trim(), dest);

						if (Thread.currentThread().isInterrupted()) {
							out.close();
							process.destroy();
							return null;
						}

						// Undo returns coqtop to the state before this attempt.
						out.println("Undo.");
						out.flush();

						try {
							if (st.isEnded()) {
								timedOut = true;
								break;
							}
							exchanger.exchange(state);
						}

						catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}

						if (st.isEnded()) {
							timedOut = true;
							break;
						}

						st.setResult("");
						st.getContext().clear();

						if (!seqElement) {
							toVisit.add(automaton.getTransitionTarget(de));

							LinkedList<String> copy = (LinkedList<String>) path.clone();
							copy.add(originalLabel);

							paths.add(copy);
							seqs.add(new LinkedList<String>());

							LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
							stateCopy.add(automaton.getTransitionTarget(de));
							states.addLast(stateCopy);
							continue;
						}

						else {
							LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
							seqCopy.add(originalLabel);
							seqs.addLast(seqCopy);

							LinkedList<String> pathCopy = (LinkedList<String>) path.clone();
							pathCopy.add(originalLabel);
							paths.addLast(pathCopy);

							LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
							stateCopy.add(automaton.getTransitionTarget(de));
							states.addLast(stateCopy);

							toVisit.addLast(automaton.getTransitionTarget(de));
							continue;
						}
					}
				}
			}

			// Caches are per state, because one label can behave differently in another proof
			// state.
			successfullyAppliedInstantiations.clear();
			alreadyFailedInstantiations.clear();
			alreadyAddedDestinations.clear();
			
			// If the search has timed-out we stop
			if (timedOut) break;

			// "Restart" returns coqtop to the lemma's first goal and "Show" prints it, so the
			// reader reports the starting context before the next node is replayed.
			out.println("Restart. Show.");
			out.flush();

			try {
				if (st.isEnded()) {
					timedOut = true;
					break;
				}
				exchanger.exchange(state);
			} 
			
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			if (st.isEnded()) {
				timedOut = true;
				break;
			}
			
			context.clear();
			context.addAll(st.getContext());
			
			// A restart that does not restore the initial hypotheses ends the JVM, since replaying
			// paths relies on that state.
			if (!context.equals(initial)) {
				LOGGER.info("Restarted context doesn't match initial context");
				System.exit(0);
			}
			
			st.getContext().clear();
			st.setResult("");
		}

		// The loop ends when the queue empties, when coqtop's output ends, or when a timeout was
		// seen inside the body.
		endTime = System.currentTimeMillis();
		totalTime = endTime - startTime;

		LOGGER.debug("Exhausted Search");
		process.destroy();
		out.close();

		// timedOut is set only when an ended reader was seen inside the loop body; every other
		// exit reports the search as over.
		if (timedOut) {
			result.setTimeout(true);
		} else {
			result.setSearchOver(true);
		}

		result.setNumTransitions(numTransitions);
		result.setRuntime(totalTime + inferenceTime);
		result.setNumFailedTactics(numFailure);
		result.setNumSuccessTactics(numSuccess);

		return result;
	}

	/**
	 * Must be set before call(), which trims it for the file name and compares it to origin tags
	 * and labels.
	 */
	public void setLemmaName(String lemmaName) {
		this.lemmaName = lemmaName;
	}

	/**
	 * Statement text sent after "Lemma demo" or "Lemma demo:".
	 */
	public void setLemma(String lemma) {
		this.lemma = lemma;
	}

	/**
	 * Joins steps into a script. A step ending in ";" is followed by a space, any other by ". ".
	 * Steps [intro, induction n;, auto] give "intro. induction n; auto. ", and runs of whitespace
	 * collapse to one space. A step's leading "gs" marker is left out, as it is when the step is sent.
	 */
	public String constructProofString(LinkedList<String> steps, TraceDFA automaton) {
		String ans = "";

		for (String step : steps) {
			step = step.trim().startsWith("gs") ? step.trim().substring(2) : step;
			if (!step.trim().endsWith(";")) {
				ans += step + ". ";
			} else {
				ans += step + " ";
			}
		}

		// A trailing ";" is turned into ".", and whitespace is not collapsed on this path; e.g.
		// [intro, auto;] gives "intro. auto; ", which becomes "intro. auto.".
		if (ans.trim().endsWith(";")) {
			return ans.substring(0, ans.trim().length() - 1) + ".";
		}

		return ans.replaceAll("\\s+", " ");
	}

	/**
	 * Copies the steps into a new list in the same order, so later changes to steps do not change
	 * the returned proof.
	 */
	public LinkedList<String> constructProof(LinkedList<String> steps, TraceDFA automaton) {
		LinkedList<String> ans = new LinkedList<String>();

		for (String s : steps) {
			ans.add(s);
		}

		return ans;
	}

	/**
	 * Added to every runtime reported in the result.
	 */
	public void setInferenceTime(long t) {
		inferenceTime = t;
	}

	/**
	 * Copied into the result at the start of call().
	 */
	public void setStrategy(String s) {
		strategy = s;
	}

	public String getStrategy() {
		return strategy;
	}

	public String getTheory() {
		return theory;
	}

	/**
	 * Compared, trimmed, with each theory name in call() to leave that theory out of the
	 * -require-import list.
	 */
	public void setTheory(String theory) {
		this.theory = theory;
	}
}

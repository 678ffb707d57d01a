/*
 * Runs a breadth-first proof search for one lemma. It drives an interactive coqtop process through
 * its standard input and reads the replies on a CoqOutputReader thread, and the two threads meet
 * at the shared exchanger after each command. The search walks a tactic automaton taken from the
 * machine: each queue entry is an automaton state plus the tactics that led to it, and each
 * outgoing edge label is a candidate tactic. Before a state is explored, its edges are rewritten
 * into one edge per usable tactic string; then the path to the state is replayed, each tactic is
 * tried and undone, and Coq is restarted before the next state. The outcome, counters and timings
 * go into an ExperimentResult.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

public class BreadthFirstEvaluationProofSearch extends AbstractSearch {


	/**
	 * Both constructors only forward to AbstractSearch: this one passes an int limit, the other a
	 * time string.
	 */
	public BreadthFirstEvaluationProofSearch(Machine m, HashSet<String> t,
 int lim,
			int i) {
		super(m, t, lim, i);
	}

	public BreadthFirstEvaluationProofSearch(Machine m, HashSet<String> t,
			String time, int i) {
		super(m, t, time, i);
	}

	/**
	 * The Call Method for the Thread Pool
	 * 
	 * @return ExperimentResult
	 * @throws Exception
	 */
	@Override
	public ExperimentResult call() throws Exception {

		// A fresh result is built on every call, so only the counters and flags from this run are
		// reported.
		result = new ExperimentResult();
		result.setLemmaName(lemmaName);
		result.setLemmaStatement(lemma);
		result.setStrategy(strategy);
		result.setInferenceTime(inferenceTime);
		result.setId(id);

		TraceDFA<String, TransitionData<String>> automaton = machine
				.getAutomaton();

		ProcessBuilder pb = null;

		// On Windows the whole JVM exits with status 0 at this point, and no result is returned.
		if (System.getProperty("os.name").contains("Windows")) {
			LOGGER.info("Windows support is currently unavailable");
			System.exit(0);
		} else {
			// With a positive timeout the process is wrapped in the timeout command; in both modes
			// the preloaded file name carries the id.
			if (timeout > 0) {
				List<String> coqCommand = new ArrayList<String>();
				coqCommand.add("timeout");
				coqCommand.add(String.valueOf(timeout));
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				// Every apostrophe in the lemma name becomes "prime", so a lemma named foo' with
				// id 3 loads prev_fooprime_3.v.
				coqCommand.add("prev_" + lemmaName.trim().replaceAll("\\'", "prime") + "_" + id
						+ ".v");
				// Every listed theory is imported except the one that, after trimming, equals the
				// search's own theory.
				for (String t : theories) {
					if (t.trim().equals(theory.trim()))
						continue;
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}
				pb = new ProcessBuilder(coqCommand);
			} else {
				List<String> coqCommand = new ArrayList<String>();
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				coqCommand.add("prev_" +  lemmaName.trim().replaceAll("\\'", "prime") + "_" + id + ".v");
				for (String t : theories) {
					if (t.trim().equals(theory.trim()))
						continue;
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}
				pb = new ProcessBuilder(coqCommand);
			}
		}

		// Errors from coqtop arrive on the same stream, so the reader sees error lines as well.
		pb.redirectErrorStream(true);

		Process p = null;
		try {
			p = pb.start();
		} catch (IOException e) {
			e.printStackTrace();
			result.setError(true);
			result.setErrMsg(e.getMessage());
			return result;
		}

		LOGGER.info("Coq Process Started - trying to prove " + lemmaName);

		CoqOutputReader st = new CoqOutputReader("Response", exchanger, true,
				p.getInputStream());
		if (verbose)
			st.setVerbose(true);
		// start the stream gobbler for this machine
		Thread t2 = new Thread(st);
		t2.start();

		try {
			// This waits until the reader signals the first prompt, or reports that the stream has
			// ended; each exchange here pairs with one exchange call in the reader.
			exchanger.exchange(state);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		// Continue only if coqtop is still running and loading produced no error; otherwise the
		// final else records the error.
		if (!st.isEnded() && !st.getResult().equals("error")) {

			// The reader sets a result only while it is empty, so it must be cleared before each
			// command, or the old value would hide the new reply.
			st.setResult("");

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					p.getOutputStream()));
			writer.println("Lemma demo " + lemma + ".");
			writer.flush();
			try {
				exchanger.exchange(state);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}

			if (st.isEnded() || st.getResult().equals("error")) {
				LOGGER.info("returned an error");
				result.setError(true);
				writer.close();
				p.destroy();
				result.setErrMsg(st.getErrorMessage());
				return result;
			}

			st.setResult("");

			LinkedList<NodeInformation> queue = new LinkedList<NodeInformation>();
			NodeInformation beginning = new NodeInformation();
			beginning.setNode(root);
			// The subgoal count is whatever the reader parsed after the lemma was stated.
			beginning.setSubgoals(st.numSubgoals);
			beginning.setIncomingPath(new LinkedList<String>());
			beginning.setIncomingSeq(new LinkedList<String>());
			queue.push(beginning);

			HashSet<Integer> processedNodes = new HashSet<Integer>();

			// Timing starts after the lemma is stated, so process start-up and loading are not
			// counted in totalTime.
			startTime = System.currentTimeMillis();

			while (!queue.isEmpty() && !st.isEnded()) {

				NodeInformation ni = queue.removeFirst();
				if (verbose)
					LOGGER.info(ni.toString());

				// Only the edge rewriting below is guarded by this set; a state reached again by
				// another path is still explored, using its already rewritten edges.
				if (!processedNodes.contains(ni.node)) {

					Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>(); 

					ArrayList<String> toAdd = new ArrayList<String>();

					// Each outgoing edge carries a payload of trace elements, and each element
					// becomes a candidate tactic string.
					Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(ni.node);

					// expand each outgoing transition into its tactic variants
					for (DefaultEdge de : outgoing) {

						toRemove.add(de);

						TreeSet<String> transitions = new TreeSet<String>();
						for (TraceElement te : automaton
								.getTransitionData(de).getPayLoad()) {

							// Every p1 or p1= is removed, <sp> becomes a space and etraceEq
							// becomes traceEq.
							String element = te.toString()
									.replaceAll("p1(=){0,1}", "")
									.replaceAll("<sp>", " ").replaceAll("etraceEq", "traceEq").trim();	
							
							// gather all possible origin tags in a particular
							// category for a specific transition
							Pattern originPattern = Pattern.compile("<origin=(.*?)>(.*?)<origin>");
							// Any origin tag whose inner text equals the lemma name marks the
							// element as derived from the lemma being proved, and such an element
							// is dropped.
							Matcher originMatcher = originPattern.matcher(element);

							boolean comesFromOrigin = false;
							while(originMatcher.find()){
								if(lemmaName.trim().equals(originMatcher.group(2).trim())){
									comesFromOrigin = true;
									break;
								}
							}

							// tidy up origin
							// if not originating from the lemma being proved
							if (!comesFromOrigin) {

								// The TreeSet removes duplicate strings and keeps them sorted, so
								// the new edges come in a fixed order.
								transitions
								.add(element.replaceAll(
										"<origin=(.*?)>(.*?)<origin>",
										""));
								

								// A tactic ending in a semicolon also yields a variant without it:
								// "auto;" gives both "auto;" and "auto". A lone ";" gives no
								// variant, because pos is 0.
								if (element.replaceAll("<origin=(.*?)>(.*?)<origin>","").endsWith(";")) {
									int pos = 0;
									pos = element.replaceAll("<origin=(.*?)>(.*?)<origin>","").lastIndexOf(";");
									if (pos > 0) {
										String str = new StringBuilder(
												element.replaceAll(
														"<origin=(.*?)>(.*?)<origin>",
														"")).replace(pos, pos + 1, "").toString();
										transitions.add(str);
									}
								}
							}
						}

						// add the kept transitions back as separate edges
						for (String trans : transitions) {
						    // A transition string that still contains p1 stops the whole JVM.
						    if(trans.contains("p1")){
						      LOGGER.info("p1 in transition: " +  trans);
						      System.exit(0);
						    }
							// Each new edge is encoded as source:target:label and split on colons
							// when it is added back. This depends on labels holding no literal
							// colon; colons stay encoded as <colon> until a command is sent.
							toAdd.add("" + automaton.getTransitionSource(de)
									+ ":" + automaton.getTransitionTarget(de)
									+ ":" + trans.trim());
						}
						transitions.clear();
					}

					// All original edges are removed first and the variants added after, so each
					// original edge is replaced by one edge per distinct tactic string.
					for (DefaultEdge de : toRemove) {
						automaton.removeTransition(de);
					}
					toRemove.clear();

					HashSet<String> used = new HashSet<String>();

					for (String s : toAdd) {

						String[] split = s.split(":");
						automaton.addTransition(Integer.parseInt(split[0]),
								Integer.parseInt(split[1]),
								new TransitionData<String>(split[2], null));
						used.add(s.trim());
					}

					toAdd.clear();

					used.clear();

					processedNodes.add(ni.node);

				} 

				LinkedList<String> path = ni.incomingPath;
				LinkedList<String> seq = ni.incomingSeq;

				// Coq was restarted after the previous state, so the whole path from the root must
				// be replayed. Steps ending in ";" are collected in tmp and sent joined with the
				// next step as one command, for example "split; auto."
				if (!path.isEmpty() && seq.isEmpty()) {
					// we need to apply all of history
					String tmp = "";

					for (String step : path) {
						// Stepping through each replayed command waits for the reader, and a
						// finished reader counts as a timeout; that break leaves only this loop,
						// and the while loop stops at the timedOut check below.
						step = step.replaceFirst("^gs", ""); // the gs marker is not sent to Coq

						String label = step
								.replaceAll("<bar>", "|")
								.replaceAll("<colon>", ":").trim();

						if (label.endsWith(";")) {
							tmp += label + " ";
						} else {

							if (tmp.equals("")) {

								writer.println(step.replaceAll("<bar>", "|")
										.replaceAll("<colon>", ":")
										.trim() + ".");
								writer.flush();

								try {
									if (st.isEnded()) {
										timedOut = true;
										break;
									}
									exchanger.exchange(state);
								} catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}

								if (st.isEnded()) {
									timedOut = true;
									break;
								}

								st.setResult("");

							} else {
								writer.println(tmp
										+ " "
										+ step.replaceAll("<bar>", "|")
												.replaceAll("<colon>", ":")
												.trim() + ".");
								writer.flush();

								try {
									if (st.isEnded()) {
										timedOut = true;
										break;
									}
									exchanger.exchange(state);
								} catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}

								if (st.isEnded()) {
									timedOut = true;
									break;
								}

								st.setResult("");
								tmp = "";

							}
						}
					}
				}

				if (!path.isEmpty() && !seq.isEmpty()) {
					// we need to apply all of history
					String tmp = "";

					// The last seq.size() path steps are not replayed, because they are prefixed
					// to the next tactic instead. For path [intro, split;] with seq [split;], only
					// intro is sent.
					for (int i = 0; i < path.size() - seq.size(); i++) {
						String step = path.get(i).replaceFirst("^gs", "");

						String label = step
								.replaceAll("<bar>", "|")
								.replaceAll("<colon>", ":").trim();

						if (label.endsWith(";")) {
							tmp += label + " ";
						} else {

							if (tmp.equals("")) {

								writer.println(step.replaceAll("<bar>", "|")
										.replaceAll("<colon>", ":")
										.trim() + ".");
								writer.flush();

								try {
									if (st.isEnded()) {
										timedOut = true;
										break;
									}
									exchanger.exchange(state);
								} catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}

								if (st.isEnded()) {
									timedOut = true;
									break;
								}

								st.setResult("");

							} else {
								writer.println(tmp
										+ " "
										+ step.replaceAll("<bar>", "|")
												.replaceAll("<colon>", ":")
												.trim() + ".");
								writer.flush();

								try {
									if (st.isEnded()) {
										timedOut = true;
										break;
									}
									exchanger.exchange(state);
								} catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}

								if (st.isEnded()) {
									timedOut = true;
									break;
								}

								
								st.setResult("");
								tmp = "";

							}
						}
					}
				}

				// A timeout during replay stops the whole search here.
				if (timedOut) {
					break;
				}

				Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(ni.node);

				for (DefaultEdge de : outgoing) {

					String label = automaton.getTransitionData(de).getLabel()
							.replaceAll("<bar>", "|").replaceAll("<colon>", ":")
							.trim();

					boolean seqElement = false;

					String toApply = "";

					// skip tactics that use the lemma being proved
					if (label.contains(lemmaName + " ") || label.contains(lemmaName + "/")) {
					} else {

						// The limit is checked before counting, so it stops once numTransitions has
						// reached the limit, e.g. limit 10 allows 10 tactics.
						if(limit > 0 && numTransitions >= limit){
							// The for loop ends here, and the check after it ends the while loop.
							limitReached = true;
							break;
						}
						
						// Four cases: a label ending in ";" is tried without its semicolon, and
						// with pending seq tactics the label is prefixed by all of them, joined by
						// spaces.
						if (label.endsWith(";") && seq.isEmpty()) {
							toApply = label
									.substring(0, label.lastIndexOf(';'));
							seqElement = true;
						}

						if (!label.endsWith(";") && seq.isEmpty()) {
							toApply = label;
						}

						if (label.endsWith(";") && !seq.isEmpty()) {
							for (String seqComponent : seq) {

								toApply += seqComponent.replaceFirst("^gs", "").replaceAll("<bar>", "|")
										.replaceAll("<colon>", ":").trim() + " ";
							}
							toApply += label.substring(0,
									label.lastIndexOf(';'));
							seqElement = true;
						}

						if (!label.endsWith(";") && !seq.isEmpty()) {
							for (String seqComponent : seq) {
								toApply += seqComponent.replaceFirst("^gs", "").replaceAll("<bar>", "|")
										.replaceAll("<colon>", ":").trim() + " ";

							}
							toApply += label;
						}

						// The check is repeated on the composed command, because prefixed seq
						// tactics may name the lemma too.
						if (toApply.contains(lemmaName.trim() + " ") || toApply.contains(lemmaName.trim() + "/")) {
							continue;
						} else {

							// Labels starting with "gs" have that prefix removed; the label ends
							// the command.
							if(label.trim().startsWith("gs")){
								// gs is where the label starts inside toApply, and the two
								// characters of "gs" are cut there. With seq [intro;] and label
								// gsauto, toApply "intro; gsauto" has length 13 and gs = 13 - 6 =
								// 7, giving "intro; auto".
								int gs = toApply.length() - (label.endsWith(";") ? label.lastIndexOf(';') : label.length());
								toApply = toApply.substring(0, gs) + toApply.substring(gs + 2);
							}
							
							numTransitions++;

							if (verbose)
								LOGGER.info("applying " + toApply);
							// Under progress, a tactic that leaves the goal unchanged also counts
							// as a failure, so every "ok" reply means the proof state moved.
							writer.println("progress try " + toApply + ".");
							writer.flush();

							try {
								if (st.isEnded()) {
									timedOut = true;
									break;
								}
								exchanger.exchange(state);
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
							}

							if (st.isEnded()) {
								timedOut = true;
								break;
							}

							// "success" is set when the reader sees that no goals remain or that
							// the proof is defined.
							if (st.getResult().equals("success")) {
								
								numSuccess++;
								
								endTime = System.currentTimeMillis();

								totalTime = endTime - startTime;
								LOGGER.debug("SUCCESS");

								p.destroy();

								// gather the proof
								LinkedList<String> copy = (LinkedList<String>) path
										.clone();
								copy.add(label.trim());

								result.setSuccess(true);
								result.setNumTransitions(numTransitions);
								result.setProof(copy);
								// The reported runtime adds the inference time to the search time.
								result.setRuntime(totalTime + inferenceTime);
								result.setProofString(copy.toString());
								result.setNumSuccessTactics(numSuccess);
								result.setNumFailedTactics(numFailure);
								result.setProofLength(copy.size());

								LOGGER.debug("Proof was: " + copy.toString());

								p.destroy();
								 return result;

							} else {
								if (st.getResult().equals("error")) {
							
									// A failed tactic leaves Coq's state as it was, so no Undo is
									// sent.
									numFailure++;
									st.setResult("");
									st.setErrorMessage("");
								} else {
                                    
									if (st.getResult().equals("ok")) {
										
										numSuccess++;
										
										NodeInformation tmp = new NodeInformation();
										tmp.setSubgoals(st.numSubgoals);
										tmp.setContextSize(st.context.size());
										tmp.setNode(automaton
												.getTransitionTarget(de));

										// An interrupted thread ends the search with null instead
										// of a result.
										if (Thread.currentThread()
												.isInterrupted()) {
											writer.close();
											p.destroy();
											return null;
										}

										// Undo returns Coq to the state before this tactic, so
										// each sibling edge is tried from the same proof state.
										writer.println("Undo.");
										writer.flush();

										try {
											if (st.isEnded()) {
												timedOut = true;
												break;
											}
											exchanger.exchange(state);
										} catch (InterruptedException ex) {
											Thread.currentThread().interrupt();
										}

										if (st.isEnded()) {
											timedOut = true;
											break;
										}

										st.setResult("");

										// A semicolon-ended label is added both to seq, to be
										// prefixed to later tactics, and to path; any other label
										// clears seq for the child.
										if (seqElement) {
											LinkedList<String> seqCopy = (LinkedList<String>) seq
													.clone();
											seqCopy.add(label.trim());
											tmp.setIncomingSeq(seqCopy);
											LinkedList<String> pathCopy = (LinkedList<String>) path
													.clone();
											pathCopy.add(label.trim());
											tmp.setIncomingPath(pathCopy);
											queue.addLast(tmp);
										} else {
											LinkedList<String> copy = (LinkedList<String>) path
													.clone();
											copy.add(label.trim());
											tmp.setIncomingPath(copy);
											tmp.setIncomingSeq(new LinkedList<String>());
											queue.addLast(tmp);
										}

									} else {
										// Any other reply leaves this edge without a child entry.
										continue;
									}

								}

							}

						}

					}
				}

				if (timedOut || limitReached)
					break;

				// Restart returns Coq to the lemma's initial goal, which is why each dequeued
				// state replays its path.
				writer.println("Restart. Show.");
				writer.flush();

				try {
					if (st.isEnded()) {
						timedOut = true;
						break;
					}
					exchanger.exchange(state);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}

				if (st.isEnded()) {
					timedOut = true;
					break;
				}

				st.setResult("");
			}

			// the search has ended without a proof: exhausted, timed out or
			// hit the transition limit

			endTime = System.currentTimeMillis();

			totalTime = endTime - startTime;
			LOGGER.debug("Exhausted Search");
			p.destroy();

			writer.close();

			// A timeout takes precedence over the limit; only when neither happened is the search
			// reported as exhausted.
			if (timedOut)
				result.setTimeout(true);
			else if(limitReached)
				result.setHitLimit(true);
			else
				result.setSearchOver(true);

			result.setRuntime(totalTime + inferenceTime);
			result.setNumSuccessTactics(numSuccess);
			result.setNumFailedTactics(numFailure);
			result.setNumTransitions(numTransitions);

			return result;

		} else {
			// Loading the preloaded file or the theories failed, or coqtop ended before the lemma
			// was stated.
			LOGGER.info("returned an error");
			result.setError(true);
			result.setErrMsg(st.getErrorMessage());
			p.destroy();
			return result;
		}

	}

}

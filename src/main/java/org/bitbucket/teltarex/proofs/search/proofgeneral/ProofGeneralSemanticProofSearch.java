/*
 * Searches for a Coq proof of one lemma by breadth-first exploration of the tactic automaton held
 * by a Machine, driving an interactive coqtop process. call starts coqtop and states the lemma. It
 * then repeatedly takes a queued automaton state, replays the tactic path that reached it, and
 * tries each outgoing tactic under progress try. Tactics that apply are undone and their targets
 * queued, and the proof is restarted before the next state. A CoqOutputReader thread reads
 * coqtop's output and meets this thread at a shared Exchanger after each command, so each written
 * command is paired with one exchange before the reader's result and context are read. The search
 * ends on a completed proof, an empty queue, the transition limit or the reader reporting an end,
 * and each outcome is recorded in an ExperimentResult.
 */
package org.bitbucket.teltarex.proofs.search.proofgeneral;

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
import org.bitbucket.teltarex.proofs.search.CoqOutputReader;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/**
 * Runs as a Callable so an executor can run the search; interrupting the running thread after a
 * tactic applies makes call return null instead of a result.
 */
public class ProofGeneralSemanticProofSearch implements Callable<ExperimentResult>{

	
	private Machine machine;

	/**
	 * State the search starts from, chosen in the constructor as the first state with at least one
	 * outgoing transition.
	 */
	private final int root;
	private String lemma = ""; 
	/**
	 * Hand-off point with the reader thread; every exchange blocks until that thread also
	 * exchanges.
	 */
	private Exchanger<Boolean> exchanger;
	/**
	 * Value passed on every exchange; it is set to true and never changed here.
	 */
	private boolean state;
	private String lemmaName;
	/**
	 * Theory whose name is left out of the -require-import options; it must be set before call
	 * whenever theories is non-empty, because call trims it for each comparison.
	 */
	private String theory;
	/**
	 * Theory names passed to coqtop as -require-import options, except the one equal to theory
	 * after trimming.
	 */
	private HashSet<String> theories = new HashSet<String>();
	/**
	 * Cap on tactics sent to Coq; 0 disables the cap.
	 */
	private int limit;
	private String strategy;
	/**
	 * Set only when the search loop begins, so the reported runtime excludes coqtop startup and
	 * stating the lemma.
	 */
	long startTime;
	long endTime;
	long totalTime;
	/**
	 * Added to the measured search time in every reported runtime.
	 */
	long inferenceTime;
	/**
	 * Counts tactics that applied, including some repeats answered from the per-state caches
	 * without asking Coq.
	 */
	int numSuccess = 0;
	/**
	 * Counts tactics that failed, including repeats of an already failed tactic at the same state.
	 */
	int numFailure = 0;
	/**
	 * Counts only tactics actually written to coqtop as progress try commands; this is the value
	 * compared with limit.
	 */
	int numTransitions = 0;
	/**
	 * Set whenever the reader reports it has ended, whether from the timeout wrapper or any other
	 * end of coqtop output.
	 */
	boolean timedOut = false;
	/**
	 * Seconds given to the timeout wrapper around coqtop; 0 runs coqtop without it.
	 */
	int timeout;
	/**
	 * Hypothesis names reported after the latest replayed command; placeholders of the form <hyp
	 * ...> are filled from this set.
	 */
	HashSet<String> context;
	/**
	 * Hypothesis names right after the lemma is stated; every Restart must reproduce exactly this
	 * set.
	 */
	HashSet<String> initial;
	/**
	 * Supplies similar lemmas for <ext-lemma ...> placeholders; it must be assigned before call if
	 * any transition contains one.
	 */
	public ML4PGClusterParser clusters;
	ExperimentResult result;
	

	private static final Logger LOGGER = Logger.getLogger(ProofGeneralSemanticProofSearch.class.getName());

	/**
	 * Builds a search capped at lim tactics with no timeout; log4j is reset to its basic console
	 * setup on each construction.
	 */
	public ProofGeneralSemanticProofSearch(Machine m, HashSet<String> t, int lim) {
		
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		this.machine = m;
		context = new HashSet<String>();
		initial = new HashSet<String>();
		
		
		// Takes the first state, in getStates() iteration order, that has outgoing transitions; if
		// none has any, root stays 0.
		Iterator<Integer> states = machine.getStates().iterator();
		int ss = 0;
		while(states.hasNext()){
			Integer startState = states.next();
			if(!machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()){
				ss = startState;
				break;
			}
		}
		this.root = ss;
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		theories.addAll(t);
		limit = lim;
		LOGGER.info("Limit set to: " + limit);
		timeout = 0;
	}


	/**
	 * Builds an uncapped search whose coqtop run is wrapped in a timeout parsed from the time
	 * string.
	 */
	public ProofGeneralSemanticProofSearch(Machine m, HashSet<String> t, String time) {
		
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		this.machine = m;
		context = new HashSet<String>();
		initial = new HashSet<String>();
		
		
		Iterator<Integer> states = machine.getStates().iterator();
		int ss = 0;
		while(states.hasNext()){
			Integer startState = states.next();
			if(!machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()){
				ss = startState;
				break;
			}
		}
		this.root = ss;
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		theories.addAll(t);
		// Every number found overwrites timeout, so the last one wins: "30s" gives 30, and "1m30s"
		// matches "1" then "30s" and gives 30; with no digits timeout stays 0 and no wrapper is
		// used.
		Pattern p = Pattern.compile("(\\d+)s{0,1}");
		Matcher ma = p.matcher(time);
		while (ma.find()) {
			timeout = Integer.parseInt(ma.group(1));
			LOGGER.info("Using " + timeout + " seconds as timeout");
		}
		
		// A limit of 0 turns off the transition cap, so only the timeout or an empty queue ends
		// the search.
		limit = 0;
		
	}


	/**
	 * Runs the whole search once and returns its result. Each call appends to the counters and the
	 * context sets, so a second call on the same object starts from the first call's values.
	 */
	@Override
	public ExperimentResult call(){
		result = new ExperimentResult();
		
		result.setLemmaName(lemmaName);
		result.setLemmaStatement(lemma);
		result.setStrategy(strategy);
		TraceDFA automaton = machine.getAutomaton();
		ProcessBuilder builder = null;
		// On Windows the whole JVM exits, not just this search.
		if(System.getProperty("os.name").contains("Windows")){
			LOGGER.info("Windows support is currently unavailable");
			System.exit(0);
		}else{
			// With a timeout, coreutils timeout kills coqtop after that many seconds; the reader
			// then reports an end and the search stops with the timeout flag.
			if(timeout > 0){
				String coqCommand = "timeout " + timeout + " coqtop -l prev.v"; 
				for(String t : theories){
					if(!t.trim().equals(theory.trim()))
						coqCommand += " -require-import "+ t.trim();
				}
				builder = new ProcessBuilder("/bin/bash","-c",coqCommand );
			}else{
				String coqCommand = "coqtop -l prev.v"; 
				for(String t : theories){
					if(!t.trim().equals(theory.trim()))
						coqCommand += " -require-import "+ t.trim();
				}
				builder = new ProcessBuilder("/bin/bash","-c",coqCommand );
			}
		}

		// Merges stderr into stdout so Coq's error messages reach the single reader stream.
		builder.redirectErrorStream(true);
		Process process = null;
		try {
			process = builder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LOGGER.info("Coq Process Started - trying to prove: " + lemmaName + " " + lemma);
		// The reader consumes coqtop output on its own thread while this thread writes commands.
		CoqOutputReader st = new CoqOutputReader("Response",exchanger,true,process.getInputStream());
		Thread thread2 = new Thread(st);
		thread2.start();
		try {
			// The first exchange waits for coqtop's response to loading prev.v and the imports,
			// before any command is sent.
			exchanger.exchange(Boolean.valueOf(state));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();

		}
		
		// Stops early if loading failed or coqtop already stopped, reporting the reader's error
		// message.
		if(st.getResult().equals("error") || st.isEnded()){
			result.setError(true);
			result.setErrMsg(st.getErrorMessage());
			process.destroy();
			return result;
		}else{
			// The reader's result and context are cleared before each command, so a check
			// afterwards never sees a previous command's values.
			st.setResult("");
			st.getContext().clear();
			PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
			// The statement is first sent as written, which suits statements that begin with
			// binders, such as "(n:nat) : n + 0 = n".
			out.println("Lemma demo " + lemma + ".");
			out.flush();
			try {
				exchanger.exchange(Boolean.valueOf(state));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();

			}
			if(st.getResult().equals("error")){
				// A statement with no leading binders, such as "forall n, n + 0 = n", fails in the
				// first form and is retried as "Lemma demo: forall n, n + 0 = n.".
				LOGGER.info("trying with colon");
				st.setResult("");
				st.getContext().clear();
				out.println("Lemma demo: " + lemma + ".");
				out.flush();
				try {
					exchanger.exchange(Boolean.valueOf(state));
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				if(st.getResult().equals("error")){
					out.close();
					process.destroy();
					result.setError(true);
					result.setErrMsg(st.getErrorMessage());
					return result;
				}
			}
			st.setResult("");
			// The hypotheses after stating the lemma seed both the working context and the
			// reference used to check each Restart.
			context.addAll(st.getContext());
			initial.addAll(st.getContext());
			st.getContext().clear();
			LOGGER.info("Initial context: " + context.toString());

			
			
			// The i-th entries of toVisit, paths, seqs and states together describe one queued
			// node; each is added to and removed from all four in step.
			LinkedList<Integer> toVisit = new LinkedList<Integer>();


			// paths holds the full tactic list from the root, seqs the trailing tactics ending in
			// ';' that are not yet run, and states the automaton states visited.
			LinkedList<LinkedList<String>> paths = new LinkedList<LinkedList<String>>();
			LinkedList<LinkedList<String>> seqs = new LinkedList<LinkedList<String>>();
			LinkedList<LinkedList<Integer>> states = new LinkedList<LinkedList<Integer>>();
			
			paths.add(new LinkedList<String>());
			seqs.add(new LinkedList<String>());
			states.add(new LinkedList<Integer>());


			// States whose transitions were already rewritten, so each state is split only once
			// even when it is queued again.
			HashSet<Integer> processed = new HashSet<Integer>();

			toVisit.push(root);

			startTime = System.currentTimeMillis();
			outer:while (!toVisit.isEmpty() && !st.isEnded()) {


				// The queues must stay the same length, since one node is spread across them; any
				// mismatch ends the JVM.
				if(toVisit.size()!=paths.size()){
					LOGGER.info("Search malfunction - exiting");
					System.exit(0);
				}
				if(toVisit.size()!=seqs.size()){
					LOGGER.info("Search malfunction - exiting");
					System.exit(0);
				}
				if(seqs.size()!=paths.size()){
					LOGGER.info("Search malfunction - exiting");
					System.exit(0);

				}


				int current = toVisit.removeFirst();

				//on first visit, split each outgoing transition's payload into one transition per tactic
				if(!processed.contains(current)){
					Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>();
					ArrayList<String> toAdd = new ArrayList<String>();
					Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
				
					for(DefaultEdge de : outgoing){
						toRemove.add(de);
						TreeSet<String> transitions = new TreeSet<String>();
						for(TraceElement te : automaton.getTransitionData(de).getPayLoad()){
							// Payload text is normalised by removing "p1" or "p1=", turning
							// "etraceEq" into "traceEq" and "<sp>" into spaces.
							String element = te.toString().replaceAll("p1(=){0,1}", "").replaceAll("etraceEq", "traceEq").replaceAll("<sp>", " ").trim();
							transitions.add(element);
							// A tactic ending in ';' is kept both as a sequence element and as a
							// stand-alone tactic, so "auto;" also yields "auto"; a lone ";" adds
							// nothing, because pos must be above 0.
							if(element.endsWith(";")){
								int pos = 0;
								pos = element.trim().lastIndexOf(";");
								if(pos > 0){
									String str = new StringBuilder(element).replace(pos, pos+1,"").toString();
									transitions.add(str);
								}
							}
						}
						for(String trans : transitions){
							// Each new transition is recorded as "source:target:label"; the label
							// part is read back by splitting on ':', which is why labels carry
							// colons in their encoded form <colon>.
							toAdd.add(""+automaton.getTransitionSource(de)+":"+automaton.getTransitionTarget(de)+":"+trans.trim());
						}
						transitions.clear();
					}
					// The old edges are removed in a separate pass after the loop, so the
					// iteration above never sees a change.
					for(DefaultEdge de : toRemove){
						automaton.removeTransition(de);
					}
					toRemove.clear();

					HashSet<String> used = new HashSet<String>();
					for(String s : toAdd){
						// The lemma named inside an <origin=...> tag is group 2; tactics taken
						// from the lemma being proved are dropped.
						Pattern originPattern = Pattern.compile("<origin=(.*?)>(.*?)<origin>");
						Matcher originMatcher = originPattern.matcher(s);
						String originLemma = "";
						if(originMatcher.find()){
							originLemma = originMatcher.group(2);
						}
						if(originLemma.trim().equals(lemmaName))
							continue;
						// Duplicates are detected on the text without its origin tag, so one
						// tactic between the same two states from two source lemmas becomes one
						// edge; the kept edge still carries its tag, which is stripped when the
						// tactic is applied.
						if(!used.contains(s.replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim())){
							String[] split = s.split(":");
							automaton.addTransition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), new TransitionData<String>(split[2],null));
							used.add(s.replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim());
						}
					}
					toAdd.clear();
					used.clear();
					processed.add(current);
				}

				// Each node is taken from the front and children are appended at the back, so
				// states are explored breadth first.
				LinkedList<String> path = paths.removeFirst();
				LinkedList<String> seq = seqs.removeFirst();
				LinkedList<Integer> statePath = states.removeFirst();
				

				//replays the shared portion of the path as a whole
				if(!path.isEmpty() && seq.isEmpty()){
					// Steps ending in ';' are collected in tmp and sent together with the next
					// step as one sentence, so "induction n;" then "simpl" is sent as "induction
					// n;  simpl .".
					String tmp = "";
					for (String step : path) {
						// Clearing on every step leaves context holding only the hypotheses from
						// the last response of the replay.
						context.clear();
						String label = step.trim().replaceFirst("^gs", "");
						// Stored path entries are always instantiated, so a placeholder here ends
						// the JVM.
						if(label.contains("<hyp") || label.contains("<ext-lemma")){
							System.exit(0);
						}
						if(label.endsWith(";")){
							tmp += label+ " ";
						}else{
							if(tmp.equals("")){
								out.println(label + " .");
								out.flush();
								try {
									exchanger.exchange(Boolean.valueOf(state));
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();

								}		
								if(st.isEnded()){
									timedOut = true;
									break outer;
								}
								st.setResult("");
								context.addAll(st.getContext());
								st.getContext().clear();
								
							}else{
								out.println(tmp + " " + label + " .");
								out.flush();
								try {
									exchanger.exchange(Boolean.valueOf(state));
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();

								}	
								if(st.isEnded()){
									timedOut = true;
									break outer;
								}
								st.setResult("");
								context.addAll(st.getContext());
								st.getContext().clear();
								tmp = "";
							}
						}	
					}
				}
				
				//replays the path up to the pending sequence
				if(!path.isEmpty() && !seq.isEmpty()){
					String tmp = "";
					// Only the prefix before the pending sequence is replayed: path [intros,
					// induction n;, simpl;] with seq [induction n;, simpl;] sends just "intros",
					// and the other two are prefixed to the next tactic tried.
					for(int i=0;i<path.size()-seq.size();i++){ 
						context.clear();
						String step = path.get(i);
						String label = step.trim().replaceFirst("^gs", "");
						if(label.contains("<hyp") || label.contains("<ext-lemma")){
							System.exit(0);
						}
						if(label.endsWith(";")){
							tmp += label+ " ";
						}else{
							if(tmp.equals("")){
								out.println(label + " .");
								out.flush();
								try {
									exchanger.exchange(Boolean.valueOf(state));
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();

								}		
								if(st.isEnded()){
									timedOut = true;
									// This break leaves only the replay loop; the timedOut check
									// below then ends the search.
									break;
								}
								st.setResult("");
								context.addAll(st.getContext());
								st.getContext().clear();
								
							}else{
								out.println(tmp + " " + label + " .");
								out.flush();
								try {
									exchanger.exchange(Boolean.valueOf(state));
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();

								}	
								if(st.isEnded()){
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
				if(timedOut)
					break outer;
				Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
				// These caches hold results for the current state only, because a tactic's effect
				// depends on the goal reached.
				HashSet<String> successfullyAppliedInstantiations = new HashSet<String>();
				HashSet<String> alreadyFailedInstantiations = new HashSet<String>();
				HashMap<String,HashSet<Integer>> alreadyAddedDestinations = new HashMap<String,HashSet<Integer>>();
				for (DefaultEdge de : outgoing) {
					// Decodes <bar> and <colon> and removes the origin tag, giving the text that
					// is tried and stored in paths.
					String originalLabel = automaton.getTransitionData(de).getLabel().replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();
					String toApply = "";
					boolean seqElement = false;
					// Tactics that mention the lemma's own name, followed by a space or '/', are
					// skipped.
					if(!originalLabel.contains(lemmaName +" ") && !originalLabel.contains(lemmaName +"/")){
						// Four cases set toApply. With no pending sequence, "simpl;" becomes
						// "simpl" and marks a sequence element. With seq [induction n;], "simpl;"
						// becomes "induction n; simpl", and "auto" becomes "induction n; auto".
						if(originalLabel.endsWith(";") && seq.isEmpty()){
							toApply = originalLabel.substring(0,originalLabel.lastIndexOf(';'));
							seqElement = true;
						}if(!originalLabel.endsWith(";") && seq.isEmpty())
							toApply = originalLabel;
						if(originalLabel.endsWith(";") && !seq.isEmpty()){
							for (String seqComponent : seq) {
								toApply += seqComponent.trim()+ " ";
							}
							toApply += originalLabel.substring(0,originalLabel.lastIndexOf(';'));
							seqElement = true;
						}
						if(!originalLabel.endsWith(";") && !seq.isEmpty()){	
							for (String seqComponent : seq) {
								toApply += seqComponent.trim()+ " ";
							}
							toApply += originalLabel;
						}
						
						if(originalLabel.trim().startsWith("gs")){
							// at is where this label's text starts inside toApply, and the two
							// characters there are removed. For example, seq [intros;] and label
							// "gsauto" give "intros; gsauto" (length 14); at = 14 - 6 = 8, which
							// leaves "intros; auto".
							int at = toApply.length() - (seqElement ? originalLabel.lastIndexOf(';') : originalLabel.length());
							toApply = toApply.substring(0, at) + toApply.substring(at + 2);
						}
						//placeholders are instantiated with every combination of hypotheses and similar lemmas
						if(originalLabel.contains("<hyp") || originalLabel.contains("<ext-lemma")){
							// Group 1 holds a <hyp ...> placeholder's text and group 2 an
							// <ext-lemma ...> placeholder's text.
							Pattern p = Pattern.compile("<hyp(.*?)>|<ext-lemma(.*?)>");
							Matcher m = p.matcher(toApply);
							List<Set<String>> alternatives = new LinkedList<Set<String>>();
							while (m.find()) {
								HashSet<String> tmp = new HashSet<String>();
								// A hypothesis placeholder may be any current hypothesis or its
								// own text; a lemma placeholder may be any similar lemma from
								// clusters or its own text. Each set therefore has at least one
								// member.
								if(m.group().matches("<hyp(.*?)>")){
									tmp.addAll(context);
									tmp.add(m.group(1).trim());
								}if (m.group().matches("<ext-lemma(.*?)>")){
									tmp.addAll(clusters.getSimilarLemmas(m.group(2).trim()));
									tmp.add(m.group(2).trim());
								}
								alternatives.add(tmp);
							}
							// Every combination is tried: two <hyp> placeholders with context {H1,
							// H2} and texts H and H0 give 3 × 3 = 9 tactics.
							Set<List<String>> cartesian = null;
							
							try{
								// Guava throws IllegalArgumentException when the product has more
								// than Integer.MAX_VALUE elements; such an edge is skipped.
								cartesian = Sets.cartesianProduct(alternatives);
							}catch(IllegalArgumentException e){
								continue;
							}
							
							for (List<String> prod : cartesian) {
								// Checked before each attempt and fired only once numTransitions
								// exceeds limit: with limit 5 the sixth tactic is still sent and
								// the search stops before a seventh. The result reports limit, not
								// the count.
								if(numTransitions > limit && limit > 0 ){
									endTime = System.currentTimeMillis();
									totalTime =  endTime - startTime;
									out.close();
									process.destroy();
									LOGGER.info("Exhausted Search");
									result.setHitLimit(true);
									result.setNumTransitions(limit);
									result.setNumSuccessTactics(numSuccess);
									result.setNumFailedTactics(numFailure);
									result.setRuntime(totalTime+inferenceTime);
									return result;
								}
								// Placeholders are replaced left to right, each replaceFirst
								// taking the first one still present, in the same order as the
								// product list. The stored original label receives the same
								// values.
								String icopy = toApply.trim();
								String instantiatedOriginal = originalLabel;
								m = p.matcher(icopy);
								int count = 0;
								while (m.find()) {
									String alt = prod.get(count);
									icopy = icopy.replaceFirst(m.group(), alt);
									instantiatedOriginal = instantiatedOriginal.replaceFirst(m.group(), alt);
									count++;
								}
								if(icopy.contains("<hyp") || icopy.contains("<ext-lemma")){
									LOGGER.info("Bad command");
									System.exit(0);
								}
				
								// A tactic already failed at this state is counted as a failure
								// again without asking Coq.
								if(alreadyFailedInstantiations.contains(instantiatedOriginal.trim())){
									numFailure++;
								}else if(successfullyAppliedInstantiations.contains(instantiatedOriginal.trim())){
									// A tactic that already applied here is not resent; its new
									// target is queued directly, and a target already queued for
									// it is skipped.
									HashSet<Integer> destinations = alreadyAddedDestinations.get(instantiatedOriginal.trim());
									if(destinations.contains(automaton.getTransitionTarget(de))){
										continue;
									}
									HashSet<Integer> updatedDestinations = new HashSet<Integer>();
									updatedDestinations.addAll(destinations);
									updatedDestinations.add(automaton.getTransitionTarget(de));
									alreadyAddedDestinations.put(instantiatedOriginal.trim(), updatedDestinations);

									// A complete tactic extends the path and starts an empty
									// sequence; a sequence element extends both, so the next
									// tactic is sent after it in the same sentence.
									if(!seqElement){
										toVisit.add(automaton.getTransitionTarget(de));

										LinkedList<String> copy = (LinkedList<String>) path.clone();
										copy.add(instantiatedOriginal.trim());
										paths.add(copy);
										seqs.add(new LinkedList<String>());
										LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
										stateCopy.add(automaton.getTransitionTarget(de));
										states.addLast(stateCopy);
									}else{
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
									}

								}else{									
									numTransitions++;
									// Coq's progress try t fails when t fails or leaves the goal
									// unchanged, so "ok" means the goal moved.
									out.println("progress try " + icopy + ".");
									out.flush();
									try {
										// No exchange is attempted once the reader reports it has
										// ended.
										if(st.isEnded()){
											timedOut = true;
											// This break leaves only the combination loop; the
											// edge loop finishes and the timedOut check after it
											// ends the search.
											break;
										}
										exchanger.exchange(Boolean.valueOf(state));
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();

									}
									if(st.isEnded()){
										timedOut = true;
										break;
									}
									st.getContext().clear();
									// "success" means the tactic completed the proof; the path
									// plus this tactic is returned as the proof.
									if(st.getResult().equals("success")){
										numSuccess++;
										endTime = System.currentTimeMillis();
										totalTime =  endTime - startTime;
										LOGGER.debug("SUCCESS");
										process.destroy();
										LinkedList<String> copy = (LinkedList<String>) path.clone();
										copy.add(instantiatedOriginal);
										statePath.addLast(automaton.getTransitionTarget(de));
										result.setSuccess(true);
										result.setRuntime(totalTime+inferenceTime);
										result.setProof(constructProof(copy,automaton));
										result.setNumTransitions(numTransitions);
										result.setProofString(constructProofString(copy,automaton));
										result.setNumFailedTactics(numFailure);
										result.setNumSuccessTactics(numSuccess);
										result.setProofLength(copy.size());
										LOGGER.debug("Proof was: " + constructProofString(copy,automaton));
										process.destroy();
										return result;
									}else if(st.getResult().equals("error")){
										// Recording the failure makes any later identical
										// instantiation at this state count as a failure without
										// being resent.
										alreadyFailedInstantiations.add(instantiatedOriginal.trim());
										numFailure++;
										st.setResult("");
										st.setErrorMessage("");
										st.getContext().clear();
									}else if(st.getResult().equals("ok")){
										successfullyAppliedInstantiations.add(instantiatedOriginal.trim());
										HashSet<Integer> dest = new HashSet<Integer>();
										dest.add(automaton.getTransitionTarget(de));
										alreadyAddedDestinations.put(instantiatedOriginal.trim(), dest);
										numSuccess++;

										// Returning null on interrupt lets an executor cancel the
										// search between attempts; coqtop and its input are ended first.
										if(Thread.currentThread().isInterrupted()){
											out.close();
											process.destroy();
											return null;
										}
										//the tactic applied, so step back and queue its target for later
										out.println("Undo.");
										out.flush();
										try {
											if(st.isEnded()){
												timedOut = true;
												break;
											}
											exchanger.exchange(Boolean.valueOf(state));
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();

										}
										if(st.isEnded()){
											timedOut = true;
											break;
										}
										st.setResult("");
										st.getContext().clear();
										// The undone tactic's target is queued with the path
										// extended by this tactic; its effect is redone by replay
										// when the target is explored.
										if(!seqElement){
											toVisit.add(automaton.getTransitionTarget(de));

											LinkedList<String> copy = (LinkedList<String>) path.clone();
											copy.add(instantiatedOriginal);
											paths.add(copy);
											seqs.add(new LinkedList<String>());
											LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
											stateCopy.add(automaton.getTransitionTarget(de));
											states.addLast(stateCopy);
										}else{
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


							}
						}else{
							
							// The same limit check as for instantiated tactics, run once per plain
							// edge.
							if(numTransitions > limit && limit > 0 ){
								endTime = System.currentTimeMillis();
								totalTime =  endTime - startTime;
								out.close();
								process.destroy();
								LOGGER.info("Exhausted Search");
								result.setHitLimit(true);
								result.setNumTransitions(limit);
								result.setNumSuccessTactics(numSuccess);
								result.setNumFailedTactics(numFailure);
								result.setRuntime(totalTime+inferenceTime);
								return result;
							}
							
							// In this branch, repeats of an applied tactic raise numSuccess even
							// when the target is skipped, unlike the placeholder branch.
							if(alreadyFailedInstantiations.contains(originalLabel.trim())){
								numFailure++;
							}else if(successfullyAppliedInstantiations.contains(originalLabel.trim())){
							
								HashSet<Integer> destinations = alreadyAddedDestinations.get(originalLabel.trim());
								if(destinations.contains(automaton.getTransitionTarget(de))){
									numSuccess++;
									continue;
								}
								numSuccess++;
								
								HashSet<Integer> updatedDestinations = new HashSet<Integer>();
								updatedDestinations.addAll(destinations);
								updatedDestinations.add(automaton.getTransitionTarget(de));
								alreadyAddedDestinations.put(originalLabel.trim(), updatedDestinations);

								if(!seqElement){
									toVisit.add(automaton.getTransitionTarget(de));

									LinkedList<String> copy = (LinkedList<String>) path.clone();
									copy.add(originalLabel);
									paths.add(copy);
									seqs.add(new LinkedList<String>());
									LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
									stateCopy.add(automaton.getTransitionTarget(de));
									states.addLast(stateCopy);
								}else{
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
								}

							}else{
								numTransitions++;
								// The plain tactic is sent as built in toApply, including any
								// pending sequence prefix and without a gs prefix.
								out.println("progress try " + toApply + ".");
								out.flush();
								try {
									if(st.isEnded()){
										timedOut = true;
										break outer;
									}
									exchanger.exchange(Boolean.valueOf(state));
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();

								}
								if(st.isEnded()){
									timedOut = true;
									break outer;
								}
								st.getContext().clear();
								// On a completed proof, originalLabel is stored rather than
								// toApply; the pending sequence is already at the end of path.
								if(st.getResult().equals("success")){
									numSuccess++;
									endTime = System.currentTimeMillis();
									totalTime =  endTime - startTime;
									LOGGER.debug("SUCCESS");
									process.destroy();
									LinkedList<String> copy = (LinkedList<String>) path.clone();
									copy.add(originalLabel);
									statePath.addLast(automaton.getTransitionTarget(de));
									result.setSuccess(true);
									result.setNumTransitions(numTransitions);
									result.setNumFailedTactics(numFailure);
									result.setNumSuccessTactics(numSuccess);
									result.setRuntime(totalTime+inferenceTime);
									result.setProof(this.constructProof(copy,automaton));
									result.setProofString(constructProofString(copy,automaton));
									result.setProofLength(copy.size());
									LOGGER.debug("Proof was: " + constructProofString(copy,automaton));
									process.destroy();
									return result;
								}else if(st.getResult().equals("error")){
									alreadyFailedInstantiations.add(originalLabel.trim());
									numFailure++;
									st.setResult("");
									st.setErrorMessage("");
								}else if(st.getResult().equals("ok")){
									numSuccess++;
									successfullyAppliedInstantiations.add(originalLabel.trim());
									HashSet<Integer> dest = new HashSet<Integer>();
									dest.add(automaton.getTransitionTarget(de));
									alreadyAddedDestinations.put(originalLabel.trim(), dest);

									if(Thread.currentThread().isInterrupted()){
										out.close();
										process.destroy();
										return null;
									}
									//the tactic applied, so step back and queue its target for later
									out.println("Undo.");
									out.flush();
									try {
										if(st.isEnded()){
											timedOut = true;
											break outer;
										}
										exchanger.exchange(Boolean.valueOf(state));
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();

									}
									if(st.isEnded()){
										timedOut = true;
										break outer;
									}
									st.setResult("");
									st.getContext().clear();
									if(!seqElement){
										toVisit.add(automaton.getTransitionTarget(de));

										LinkedList<String> copy = (LinkedList<String>) path.clone();
										copy.add(originalLabel);
										paths.add(copy);
										seqs.add(new LinkedList<String>());
										LinkedList<Integer> stateCopy = (LinkedList<Integer>) statePath.clone();
										stateCopy.add(automaton.getTransitionTarget(de));
										states.addLast(stateCopy);
									}else{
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
									}
								}

							}
						}
					}
				}
				// The caches are emptied so the next state's tactics are tried afresh.
				successfullyAppliedInstantiations.clear();
				alreadyFailedInstantiations.clear();
				alreadyAddedDestinations.clear();

				if(timedOut)
					break outer;

				
				
				//return to the initial goal before exploring the next state
				out.println("Restart. Show.");
				out.flush();
				
				// Restart is expected to return the proof to the goal right after stating the
				// lemma; the reader's context is compared with the initial hypotheses.
				try {
					if(st.isEnded()){
						timedOut = true;
						break outer;
					}
					exchanger.exchange(Boolean.valueOf(state));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();

				}
				if(st.isEnded()){
					timedOut = true;
					break outer;
				}
				context.clear();
				context.addAll(st.getContext());
				
				// Any difference from the initial hypotheses ends the JVM, since the next replay
				// assumes it starts from the initial goal.
				if(!context.equals(initial)){
					LOGGER.info("Restarted context doesn't match initial context");
					System.exit(0);
				}
				st.getContext().clear();
				st.setResult("");
			}
			// Reached when the queue empties or the reader ends; the result gets exactly one of
			// the timeout and search-over flags.
			endTime = System.currentTimeMillis();
			totalTime =  endTime - startTime;

			LOGGER.debug("Exhausted Search");
			process.destroy();
			out.close();
			
			if(timedOut)
				result.setTimeout(true);
			else
				result.setSearchOver(true);
			
			result.setNumTransitions(numTransitions);
			result.setRuntime(totalTime+inferenceTime);
			result.setNumFailedTactics(numFailure);
			result.setNumSuccessTactics(numSuccess);
			return result;

		}

	}

	
	
	public void setLemmaName(String lemmaName) {
		this.lemmaName = lemmaName;
	}

	/**
	 * The text written after "Lemma demo" or "Lemma demo:" when call states the goal.
	 */
	public void setLemma(String lemma) {
		this.lemma = lemma;
	}



	/**
	 * Joins the steps into Coq script text after removing each gs prefix and the whitespace after
	 * it. A step ending in ';' is followed by a space and any other step by ". ", and runs of
	 * whitespace are then collapsed. For example, [intros, gsinduction n;, simpl] gives "intros.
	 * induction n; simpl. ".
	 */
	public String constructProofString(LinkedList<String> steps, TraceDFA automaton) {
		String ans = "";
		for (String step : steps) {
			if(!step.trim().endsWith(";"))
				ans += step.replaceFirst("^gs\\s*", "") +". ";
			else
				ans += step.replaceFirst("^gs\\s*", "") +" ";
		}
		// When the last step still ends in ';', that ';' is replaced by '.' and whitespace is left
		// uncollapsed.
		if(ans.trim().endsWith(";"))
			return ans.substring(0, ans.lastIndexOf(';')) + ".";
		return ans.replaceAll("\\s+", " ");
	}

	
	/**
	 * Returns a new list holding the steps in their original order, including any gs prefixes and
	 * sequence ';'.
	 */
	public LinkedList<String> constructProof(LinkedList<String> steps, TraceDFA automaton) {
		LinkedList<String> ans = new LinkedList<String>();
		for (String s : steps) {
			ans.add(s);
		}
		return ans;
	}
	/**
	 * Sets the inference time that is added to the reported runtime
	 */
	public void setInferenceTime(long t){
		this.inferenceTime = t;
	}
	
	/**
	 * Sets the strategy name recorded in the result
	 */
	public void setStrategy(String s) {
		this.strategy = s;
	}


	public String getStrategy() {
		return this.strategy;
	}


	public String getTheory() {
		return theory;
	}


	public void setTheory(String theory) {
		this.theory = theory;
	}
}

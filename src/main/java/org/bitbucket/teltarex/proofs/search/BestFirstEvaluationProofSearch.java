/*
 * Searches for a Coq proof of a lemma by best-first search over the tactic labels of the machine's
 * automaton, driving one coqtop process through a CoqOutputReader thread and the inherited
 * Exchanger. call starts coqtop, loads the lemma file and states the lemma, then polls nodes from
 * a priority queue ordered by the heuristic chosen in setSelectedComparator. When a node is
 * polled, its incoming tactic path is replayed from the lemma start, and each outgoing label is
 * tried with "progress try"; a tactic that makes progress is undone and its target is queued, and
 * the proof is restarted before the next node. The first visit to a node rewrites its outgoing
 * edges in the automaton itself. The search ends on a proof, a timeout, the transition limit or an
 * empty queue, and the counters and flags fill the ExperimentResult.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.search.heuristics.LargeContextHeuristic;
import org.bitbucket.teltarex.proofs.search.heuristics.SimpleSubgoalHeuristic;
import org.bitbucket.teltarex.proofs.search.heuristics.SmallContextHeuristic;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/*
 * The best-first search evaluation algorithm
 * 
 * Use as follows:
 * 1. call evaluator.call to try to prove the lemma
 * 2. get ExperimentResult
 * 
 * Includes 3 possible heuristics:
 * lesssubgoals
 * smallcontext
 * largecontext
 * 
 * 
 */


public class BestFirstEvaluationProofSearch extends AbstractSearch {
	
	/**
	 * Must be "lesssubgoals", "smallcontext" or "largecontext" before call runs; any other value
	 * makes call exit the JVM.
	 */
	String selectedComparator="";
	
	
	public BestFirstEvaluationProofSearch(Machine m, HashSet<String> t, int lim, int ident) {
		
		super(m,t, lim,ident);
		
	}
	
	public BestFirstEvaluationProofSearch(Machine m, HashSet<String> t, String time, int ident) {
		super(m,t,time,ident);
	}

	/**
	 * Tries to prove the lemma using a heuristics based best first search
	 * Produces a result if the lemma is proven, if the search exhausts, if the timeout is reached or if an error occurs with the supplied lemmas
	 */
	@Override
	public ExperimentResult call() throws Exception {
		// Read into a local once, so the heuristic stays fixed for the whole run.
		String selectedComparator = this.selectedComparator;
		
		result = new ExperimentResult();
		result.setLemmaName(this.lemmaName);
		result.setLemmaStatement(this.lemma);
		result.setStrategy(this.strategy);
		result.setInferenceTime(this.inferenceTime);
		result.setId(this.id);
		
		
		// Edges of this automaton are removed and added during the search, so the Machine passed
		// in is changed by running call.
		TraceDFA<String, TransitionData<String>> automaton = this.machine.getAutomaton();
		
		//start the process 
		
		ProcessBuilder builder = null;
		if (System.getProperty("os.name").contains("Windows")) {
			LOGGER.info("Windows support is currently unavailable");
			System.exit(0);
		}

		else{
			List<String> coqCommand = new ArrayList<String>();
		
			// A timeout above 0 comes only from the time-string constructor; it wraps coqtop in
			// the timeout command, and the rest of the command is the same in both branches.
			if(this.timeout > 0){
				coqCommand.add("timeout");
				coqCommand.add(String.valueOf(this.timeout));
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				// The id is part of the file name, so searches with different ids load different
				// files for the same lemma.
				coqCommand.add("prev_" +this.lemmaName.trim().replaceAll("'", "prime") + "_" + id +  ".v");
				
			
				// Each theory except the current one is imported at startup; for example, theories
				// {A, B} with theory B adds only "-require-import A".
				for(String t : this.theories){
					if(t.trim().equals(this.theory.trim())){
						continue;
					}
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}
				
				builder = new ProcessBuilder(coqCommand);

			}
			else {
						
				coqCommand.add("coqtop");
				coqCommand.add("-l");
				coqCommand.add("prev_" + this.lemmaName.trim().replaceAll("'", "prime") +  "_" + id + ".v");
				
				for(String t : this.theories){
					//skip current one - we require the (lemma) content specifically
					if(t.trim().equals(this.theory.trim())){
						continue;
					}
					coqCommand.add("-require-import");
					coqCommand.add(t.trim());
				}
				
			builder = new ProcessBuilder(coqCommand);

			}

		}
		builder.redirectErrorStream(true);
		Process process = null;
		try {
			process = builder.start();
		} catch (IOException e) {
			e.printStackTrace();
			result.setError(true);
			result.setErrMsg(e.getMessage());
			return result;
		}
		
		LOGGER.info("Coq Process Started - trying to prove " + this.lemmaName);

		//this part will deal with formatting the output
		CoqOutputReader reader = new CoqOutputReader("Response", this.exchanger, true, process.getInputStream());
		if(this.verbose){
			reader.setVerbose(true);
		}
		Thread thread = new Thread(reader);
		thread.start();
		
		//check for error
		try {
			this.exchanger.exchange(this.state);
		}

		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		// An error while loading the file, or coqtop ending at once, ends the search with the
		// reader's error message, before any tactic is tried.
		if(reader.isEnded() || reader.getResult().equals("error")){
			LOGGER.info("returned an error");
			result.setError(true);
			result.setErrMsg(reader.getErrorMessage());
			process.destroy();
			return result;
		}
		else{
			reader.setResult("");
		}
		
		//initialize process
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));	
		// The lemma is always stated under the name demo; every later tactic works on this goal.
		out.println("Lemma demo " + this.lemma +'.');

		out.flush();
		

		try {
			this.exchanger.exchange(this.state);
		}

		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		
		// Unlike the load check, an ended process is not tested here; the main loop condition
		// catches it.
		if(reader.getResult().equals("error")){
			LOGGER.info("returned an error");
			result.setError(true);

			out.close();
			process.destroy();
			result.setErrMsg(reader.getErrorMessage());
			return result;
		}
		else{
			reader.setResult("");
		}
		
		// Initialise set of visited nodes.  HashSet for performance.
		HashSet<Integer> processed;		
		
			PriorityQueue<NodeInformation> pq = null;
			
			// The three checks are separate ifs, so exactly one heuristic is chosen only when the
			// name matches one of them; the initial capacity of 5 is just a starting size.
			if(selectedComparator.equals("lesssubgoals")){
				pq = new PriorityQueue<NodeInformation>(5, new SimpleSubgoalHeuristic());
			}
			
			if(selectedComparator.equals("smallcontext")){
				pq = new PriorityQueue<NodeInformation>(5, new SmallContextHeuristic());
			}
			
			if(selectedComparator.equals("largecontext")){
				pq = new PriorityQueue<NodeInformation>(5, new LargeContextHeuristic());
			}
	
			// An unknown heuristic name ends the JVM instead of returning a result.
			if(pq==null){
				LOGGER.info("No heuristic selected");
				System.exit(0);
			}
		
		/* Initial Node information*/
		NodeInformation init = new NodeInformation();
		init.setNode(this.root);
		init.setSubgoals(reader.numSubgoals);
		init.setIncomingPath(new LinkedList<String>());
		init.setIncomingSeq(new LinkedList<String>());
		// processed only guards the edge rewrite below, so a node reached again by another path is
		// still replayed and expanded.
		processed = new HashSet<Integer>();
		
		/* add root node to queue */
		pq.add(init);
		this.startTime = System.currentTimeMillis();
		
		
			/* while our priority queue is not empty */
			mainLoop:
			while(!pq.isEmpty() && !reader.isEnded()){
			NodeInformation ni = pq.poll();
	
			if(this.verbose) 
			{
				LOGGER.info(ni.toString());
			}
			int current = ni.node;
			if(!processed.contains(current)){
				//remove all the transitons and replace with a fix-ed list
				Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>();
				ArrayList<String> toAdd = new ArrayList<String>();
				// Each edge's payload can hold several trace elements; they are replaced by one
				// edge per distinct cleaned element, each labelled with a single tactic.
				Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
				for(DefaultEdge de: outgoing){
					toRemove.add(de);
				
					TreeSet<String> transitions = new TreeSet<String>();
					//elements ending in a semicolon are also added without their last semicolon
					
					for(TraceElement te: automaton.getTransitionData(de).getPayLoad()){
						// Cleans the element: "p1" and any following "=" are removed, "<sp>"
						// becomes a space and "etraceEq" becomes "traceEq".
						String element = te.toString().replaceAll("p1(=){0,1}", "");
						element = element.replaceAll("<sp>", " ");
						element = element.replaceAll("etraceEq", "traceEq");
						element = element.trim();
						
						transitions.add(element);
						// A label ending in ";" is also kept without that semicolon, so "intros;"
						// yields both "intros;" and "intros"; a lone ";" has its semicolon at
						// position 0 and is not split.
						if(element.endsWith(";")){
							int pos=0;
							pos = element.trim().lastIndexOf(";");
							if(pos > 0){
								String str = new StringBuilder(element).replace(pos, pos+1,"").toString();
								transitions.add(str);
							}
						}
						
					}

				
					// The TreeSet removes duplicates per edge and sorts the labels, so new edges
					// are added in alphabetical order.
					for(String trans: transitions){
						//check for "shadowing of variables"
						if(trans.contains("p1")){
							LOGGER.info("p1 in transition: " + trans);
							System.exit(0);
						}
						// The edge is encoded as "source:target:label" and split on ":" below, so
						// split[2] keeps only the label text up to its first colon.
						toAdd.add("" + automaton.getTransitionSource(de) + ":" +automaton.getTransitionTarget(de)+":"+ trans.trim());
						
					}
					transitions.clear();
				}
				// Old edges are removed only after all of them have been read, so the outgoing set
				// is not changed while it is being looped over.
				for( DefaultEdge de : toRemove){
					automaton.removeTransition(de);
				}
				toRemove.clear();
				HashSet<String> used = new HashSet<String>();
				for(String s: toAdd){
			
						String[] split = s.split(":");
						// New edges carry only the label, with a null payload, so this rewrite
						// runs once per node and the processed check keeps it from running again.
						automaton.addTransition(Integer.parseInt(split[0]), Integer.parseInt(split[1]), new TransitionData<>(split[2], null));
						used.add(s.trim());
				}
				toAdd.clear();
				used.clear();
				
				processed.add(current);
			}

			// path holds every label from the root to this node; seq holds the trailing labels
			// ending in ";" that are not yet joined to a closing tactic.
			LinkedList<String> path = ni.incomingPath;
			LinkedList<String> seq = ni.incomingSeq;
			
				
			//reconstruct the plan
			
			if(!path.isEmpty() && seq.isEmpty()){
				String tmp = "";
				for(String step: path){
					// A leading "gs" is removed from the label before it is sent.
					step = step.replaceFirst("^gs", ""); //the gs marker is not sent to Coq
					String label =step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim();
					if(label.endsWith(";"))
					{
						tmp = tmp + label + " "; 
					}

					else{
							if(tmp.equals("")){

								// A plain step with nothing held is sent alone; each send waits
								// for the reader, and an ended process marks a timeout.
								out.println((step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() +"."));
								out.flush();
								try {
									if(!reader.isEnded()){
										this.exchanger.exchange(this.state);
									}
									else{
										// This break leaves only the replay loop; the timedOut
										// check after both replay blocks then ends the search.
										timedOut=true;
										break;
									}
								}

								catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}
								if(reader.isEnded()){
									this.timedOut=true;
									break;
								}
								reader.setResult("");
							}
							else{
								// The held "x;" steps are sent as one line joined to this step,
								// and tmp is cleared afterwards.
								out.println(tmp + " " + step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() +".");
								out.flush();
								try {
									if(!reader.isEnded()){
										this.exchanger.exchange(this.state);
									}
									else{
										timedOut=true;
										break;
									}
								}

								catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}
								if(reader.isEnded()){
									this.timedOut=true;
									break;
								}
								reader.setResult("");
								tmp = "";
							}
						}
					}
				
				}
			
			// With a pending sequence, only the labels before it are replayed, since the sequence
			// is put in front of each new tactic in toApply; for example, path ["a", "b;"] with
			// seq ["b;"] replays just "a".
			if(!path.isEmpty() && !seq.isEmpty()){
				String tmp = "";
				for(int i =0; i < path.size() - seq.size(); i++){
					String step = path.get(i).replaceFirst("^gs", "");
					String label =step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim();
					if(label.endsWith(";"))
					{
						tmp = tmp + label + " "; 
					}

					else{

							if(tmp.equals("")){

								out.println((step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() +"."));
								out.flush();
								try {
									if(!reader.isEnded()){
										this.exchanger.exchange(this.state);
									}
									else{
										timedOut=true;
										break;
									}
								}

								catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}
								if(reader.isEnded()){
									this.timedOut=true;
									break;
								}
								reader.setResult("");
							}
							else{
								out.println(tmp + " " + step.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() +".");
								out.flush();
								try {
									if(!reader.isEnded()){
										this.exchanger.exchange(this.state);
									}
									else{
										timedOut=true;
										break;
									}
								}

								catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
								}
								if(reader.isEnded()){
									this.timedOut=true;
									break;
								}
								reader.setResult("");
								tmp = "";
							}
						}
					}
				
				}
			
			if (this.timedOut){
				break mainLoop;
			}
			


				Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
				//try all outgoing transitions of the current node
				for(DefaultEdge de: outgoing){
					
					// Placeholders are turned back into Coq syntax: "<bar>" becomes "|" and
					// "<colon>" becomes ":".
					String label = automaton.getTransitionData(de).getLabel().replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim();
					String toApply="";
					boolean seqElement = false;


					
					// If the current rule contains current lemma then skip the rule
					if(label.contains(this.lemmaName + " ") || label.contains(this.lemmaName + "/")){

					}
					else{
						// check the transition limit
						if(this.limit > 0 && this.numTransitions>= this.limit){
							// The limit is checked before each application: with limit 100, the
							// 101st attempt sets limitReached and ends the search.
							this.limitReached=true;
							break mainLoop;
						}
						else 
						{

							// Four cases build toApply: a ";" label with no sequence is tried
							// without its semicolon and marked as a sequence element; a plain
							// label is tried alone; with a sequence, its parts come first, so seq
							// ["a;"] with label "b" gives "a; b".
							if(label.endsWith(";") && seq.isEmpty()){
		
								//get the transition without its last semicolon
								toApply=label.substring(0, label.lastIndexOf(';'));
								seqElement = true;
							}
							if(!label.endsWith(";") && seq.isEmpty()){
								toApply=label;
							}
							if(label.endsWith(";") && !seq.isEmpty()){
								
								for(String seqComponent: seq){
									
									toApply += (seqComponent.replaceFirst("^gs", "").replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() + " ");
								}
								toApply = toApply + (label.substring(0, label.lastIndexOf(';')));
								seqElement = true;
							}
							if(!label.endsWith(";") && !seq.isEmpty()){
								for(String seqComponent: seq){
									
									toApply += (seqComponent.replaceFirst("^gs", "").replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim() + " ");
								}
								toApply = toApply + label;
								
							}
						}		
						
						// Labels that mention the lemma's own name, followed by a space or "/",
						// are skipped, whether they come from the label or the joined sequence.
						if(toApply.contains(this.lemmaName.trim() + " ") || toApply.contains(this.lemmaName.trim() + "/")) continue;
						
						//get rid of the gs prefix of the label, which ends toApply
						if(label.trim().startsWith("gs")) 
						{
							// The label is the last part of toApply, so gs is where it starts: for
							// seq ["a;"] and label "gsauto", toApply "a; gsauto" has length 9, gs
							// is 9 - 6 = 3, and removing the two characters gives "a; auto".
							int gs = toApply.length() - (label.endsWith(";") ? label.lastIndexOf(';') : label.length());
							toApply= toApply.substring(0, gs) + toApply.substring(gs + 2);
						}
						
						//log number of transitions
						this.numTransitions++;

						if(this.verbose){
							LOGGER.info("applying " + toApply.trim());
						}
						
						// "progress try" makes a tactic that changes nothing fail instead of
						// silently succeeding, so useless steps are not queued. The context is
						// cleared first, so it holds only the names of this step's proof state.
						reader.getContext().clear();
						out.println("progress try " + toApply + ".");
						out.flush();

						try {
							if(!reader.isEnded()){
								this.exchanger.exchange(this.state);
							}
							else{
								this.timedOut = true;
								break mainLoop;
							}
						}

						catch (InterruptedException ex) {
							Thread.currentThread().interrupt();
						}
						
						
						if(reader.isEnded()){
							timedOut = true;
							break mainLoop;
						}
						else{
						
						String res = reader.getResult();
						// "success" means the goal is closed; the proof returned is the node's
						// path plus this label.
						if(res.equals("success")){
							this.numSuccess++;
							this.endTime = System.currentTimeMillis();
							this.totalTime = this.endTime - this.startTime;
							LOGGER.debug("SUCCESS");
							process.destroy();
							
							LinkedList<String> copy = (LinkedList<String>) path.clone();
								copy.add(label.trim());
							
							result.setSuccess(true);
							result.setNumTransitions(this.numTransitions);
							result.setProof(copy);
							// The reported runtime adds the inference time given by the caller to
							// the search time measured here.
							result.setRuntime(this.totalTime + this.inferenceTime);
							result.setProofString(copy.toString());
							result.setNumSuccessTactics(this.numSuccess);
							result.setNumFailedTactics(this.numFailure);
							result.setProofLength(copy.size());
							LOGGER.debug("Proof was: " + copy.toString());
							process.destroy();
							

							return result;
						}
						
						// A failing tactic is counted and skipped; the error message is cleared so
						// the next attempt starts with none.
						if(res.equals("error")){
							this.numFailure++;
							reader.setResult("");
							reader.setErrorMessage("");
							continue;
						}
						// "ok" means progress with goals left: the subgoal count and context size
						// are recorded for the heuristic before the step is undone.
						if(res.equals("ok")){

							this.numSuccess++;
							NodeInformation tmp = new NodeInformation();
							tmp.setSubgoals(reader.numSubgoals);
							tmp.setContextSize(reader.context.size());
							tmp.setNode(automaton.getTransitionTarget(de));
							// An interrupted thread stops the search here and returns null instead
							// of a result.
							if(Thread.currentThread().isInterrupted()){
								out.close();
								process.destroy();
								return null;
							}
							// Undo returns Coq to the node's own state, so every outgoing label is
							// tried from the same starting point.
							out.println("Undo.");
							out.flush();
							try {
								if(!reader.isEnded()){
									this.exchanger.exchange(this.state);
								}
								else{
									timedOut = true;
									break mainLoop;
								}
							}

							catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
							}
							if(reader.isEnded()){
								timedOut = true;
								break mainLoop;
							}
							else{
								reader.setResult("");
							}
							
							// A plain tactic ends any sequence, so the child gets an empty seq; a
							// ";" tactic is added to both the child's path and its seq.
							if(!seqElement){
								
								
								LinkedList<String> copy = (LinkedList<String>) path.clone();
								copy.add(label.trim());
								tmp.setIncomingPath(copy);
								tmp.setIncomingSeq(new LinkedList<String>());

								pq.add(tmp);
							}
							
							
							else{
								LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
								seqCopy.add(label.trim());
								tmp.setIncomingSeq(seqCopy);
								LinkedList<String> pathCopy = (LinkedList<String>) path.clone();
								pathCopy.add(label.trim());
								tmp.setIncomingPath(pathCopy);
								tmp.setNode(automaton.getTransitionTarget(de));
								pq.add(tmp);
							}
						}
						}
					}
					
				}
				
				if(this.timedOut || this.limitReached){
					break mainLoop;
				}
				else{
					// Restart returns to the freshly stated lemma, which the next polled node's
					// replay needs, since it replays its path from the start.
					out.println("Restart. Show.");
					out.flush();
					try {
						if(!reader.isEnded()){
							this.exchanger.exchange(this.state);
						}
						else{
							timedOut=true;
							break mainLoop;
						}
					}

					catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
					if(reader.isEnded()){
						this.timedOut=true;
						break mainLoop;
					}
					reader.setResult("");
				}
				if(timedOut){
					break mainLoop;
				}
			}
			
			
		
			// startTime was set when the root node was queued.
			this.endTime = System.currentTimeMillis();
			this.totalTime = this.endTime - this.startTime;
			LOGGER.debug("Exhausted Search");
			process.destroy();
			out.close();
			
			// Only one outcome flag is set: timeout first, then the limit, and otherwise the
			// search counts as exhausted.
			if(timedOut){
				result.setTimeout(true);
			}
			else if(limitReached){
				result.setHitLimit(true);
			}
			else result.setSearchOver(true);
			
			
			
			result.setRuntime(this.totalTime + this.inferenceTime);
			result.setNumSuccessTactics(this.numSuccess);
			result.setNumFailedTactics(this.numFailure);
			result.setNumTransitions(this.numTransitions);
			
			return result;
	}
	
	public void setSelectedComparator(String sc){
		this.selectedComparator = sc;
	}

	

	
	
}

/*
 * Searches depth-first for a Coq proof of one lemma by walking a trace automaton whose transition
 * labels are tactics. Coq runs as coqtop through bash with the lemma's prev_ file loaded, and a
 * CoqOutputReader thread reads its replies; each command is followed by an exchange with that
 * thread before its result is read. On the first visit to a node, its transitions are split into
 * one tactic each. Then the path to the node is replayed, each outgoing tactic is tried, and those
 * that work are undone and pushed. Restart clears the proof before the next node, and the outcome
 * and counters go into an ExperimentResult.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/**
 * Fields read in call() but not declared here are inherited from AbstractSearch. These include
 * timeout, limit, the counters and the timedOut and limitReached flags.
 */
public class DepthFirstEvaluationProofSearch extends AbstractSearch {

    /**
     * Both constructors only forward their arguments to the superclass; they differ in whether the
     * bound is given as an int or a String.
     */
    public DepthFirstEvaluationProofSearch (Machine machine, HashSet<String> theories, int limit, int id) {
        super(machine,theories,limit,id);
    }

    public DepthFirstEvaluationProofSearch (Machine machine, HashSet<String> theories, String timeLimit, int id) {
        super(machine,theories,timeLimit,id);
    }
    
    /**
     * Returns an ExperimentResult on every path except one: if the thread is found interrupted
     * after a tactic succeeds, it returns null. If Coq fails to start, or loading the prev_ file
     * or stating the lemma gives an error, the result has error set and no search is run.
     */
    @Override
    public ExperimentResult call() throws Exception {
        /**
         * Initialise the result
         */
        result = new ExperimentResult();
        // The lemma name, statement, strategy, inference time and id are set before anything can
        // fail, so even early error results carry them.
        result.setLemmaName(lemmaName);
        result.setLemmaStatement(lemma);
        result.setStrategy(strategy);
        result.setInferenceTime(inferenceTime);
        result.setId(id);
        /**
         * Get the automaton to search
         */
        TraceDFA<String, TransitionData<String>> automaton = machine.getAutomaton();
        /**
         * Initialise the Process Builder that will run Coq
         */
        ProcessBuilder builder = null;
        /**
         * Make sure the environment is correct
         */
        if (System.getProperty("os.name").contains("Windows")){
            // Commands are run through /bin/bash, so on Windows the JVM exits here and no process
            // is built.
            LOGGER.info("Windows support is currently unavailable");
            System.exit(0);
        } else {
            if (timeout > 0) {
                // With lemmaName "foo'", id 3 and timeout 60, the command starts as "timeout 60
                // coqtop -l prev_fooprime_3.v". The timeout utility stops coqtop after that many
                // seconds, which the loop later sees through reader.isEnded() and records as
                // timedOut.
                String coqCommand = "timeout "+timeout+" coqtop -l prev_"+lemmaName.trim().replaceAll("'", "prime")+"_"+id+".v";
                //require every theory except the current one
                for (String t : theories) {
                    // Theory names are compared after trimming, so every theory except the one
                    // being proved is passed with -require-import.
                    if (t.trim().equals(theory.trim()))
                        continue;
                    coqCommand+=" -require-import "+t.trim();
                }
                builder = new ProcessBuilder("/bin/bash", "-c", coqCommand);
            } else {
                // Same command without the timeout prefix, so coqtop runs with no wall-clock
                // bound.
                String coqCommand = "coqtop -l prev_"+lemmaName.trim().replaceAll("'", "prime")+"_"+id+".v";
                //require every theory except the current one
                for (String t : theories) {
                    if (t.trim().equals(theory.trim()))
                        continue;
                    coqCommand+=" -require-import "+t.trim();
                }
                builder = new ProcessBuilder("/bin/bash", "-c", coqCommand);
            }
        }
        // Merging stderr into stdout lets the single reader thread see Coq's error messages on the
        // one stream it reads.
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
        LOGGER.info("Coq Process Started - trying to prove "+lemmaName);
        CoqOutputReader reader = new CoqOutputReader("Response",exchanger,true,process.getInputStream());
        if (verbose)
            reader.setVerbose(true);
        Thread readerThread = new Thread(reader);
        // The reader runs on its own thread. Every command written to Coq below is followed by
        // exchanger.exchange, and the reader's result, context and subgoal count are read only
        // after that call returns.
        readerThread.start();
        try {
            exchanger.exchange(state);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that the interrupt check after a successful
            // tactic can still see it; the other catch blocks do the same.
            Thread.currentThread().interrupt();
        }
        // If loading the prev_ file failed, or coqtop ended at once, the result is returned with the
        // error and no search is run.
        if (reader.isEnded() || reader.getResult().equals("error")) {
            LOGGER.info("returned an error");
            result.setError(true);
            result.setErrMsg(reader.getErrorMessage());
            process.destroy();
            return result;
        }
        // The result is cleared after each reply so that a stale "ok", "error" or "success" is not
        // read for the next command.
        reader.setResult("");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));
        //state the lemma to prove
        out.println("Lemma demo "+lemma+".");
        out.flush();
        try {
            exchanger.exchange(state);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (reader.getResult().equals("error")) {
            LOGGER.info("returned an error");
            result.setError(true);
            out.close(); 
            process.destroy();
            result.setErrMsg(reader.getErrorMessage());
            return result;
        }
        reader.setResult("");
        //initialise the stack for depth first search
        LinkedList<NodeInformation> stack = new LinkedList<>();
        // The root node starts with an empty path and sequence, so nothing is replayed for it.
        NodeInformation initial = new NodeInformation();
        initial.setNode(root);
        initial.setContextSize(reader.context.size());
        initial.setSubgoals(reader.numSubgoals);
        initial.setIncomingPath(new LinkedList<>());
        initial.setIncomingSeq(new LinkedList<>());
        stack.push(initial);
        //empty set for marking processed nodes (to ensure no repeats)
        HashSet<Integer> processed = new HashSet<>();
        //begin the clock for running time
        startTime = System.currentTimeMillis();
        /**
         * Search loop
         */
        outerloop:
        while(!stack.isEmpty() && !reader.isEnded()) {
            //pop the top of the stack for processing
            NodeInformation ni = stack.pop();
            if (verbose)
                LOGGER.info(ni.toString());
            //only need to process the outgoing transitions of the node if they haven't already been done
            if (!processed.contains(ni.node)) {
                // The first visit to a node rewrites each outgoing transition, whose payload may
                // hold several trace elements, into one transition per distinct cleaned element
                // with the same source and target. The processed set makes later visits to the
                // node skip this rewrite and go straight to trying tactics.
                Set<DefaultEdge> toRemove = new HashSet<>();
                ArrayList<String> toAdd = new ArrayList<>();
                Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(ni.node);
                for (DefaultEdge de : outgoing) {
                    //add the transition to the remove-later set
                    toRemove.add(de);
                    //extract the trace elements
                    TreeSet<String> transitions = new TreeSet<>();
                    //parse the transition elements in the machine transition
                    for (TraceElement te : automaton.getTransitionData(de).getPayLoad()) {
                        // Cleaning drops "p1" with an optional "=", turns "<sp>" into a space and
                        // "etraceEq" into "traceEq".
                        String element = te.toString().replaceAll("p1(=){0,1}", "").replaceAll("<sp>"," ").replaceAll("etraceEq", "traceEq").trim();
                        //make sure current lemma isn't in transition
                        if (element.matches(".*<origin=.*?>"+lemmaName.trim()+"<origin>.*"))
                            continue;
                        // Elements whose origin tag names the current lemma were skipped above.
                        // For the rest, the tag and its contents are cut, so
                        // "a<origin=x>b<origin>c" becomes "ac".
                        transitions.add(element.replaceAll("<origin.*?>.*?<origin>",""));
                        //also add the element without its trailing semicolon
                        if (element.endsWith(";")) {
                            // For "intros;", both "intros;" and "intros" are kept, so the step can
                            // be tried either as part of a chain or on its own. The pos > 0 test
                            // leaves a lone ";" alone, and the TreeSet drops duplicates.
                            int pos = 0;
                            pos = element.trim().lastIndexOf(";");
                            if (pos > 0) {
                                String stripped = new StringBuilder(element).replace(pos, pos + 1, "").toString();
                                transitions.add(stripped.replaceAll("<origin.*?>.*?<origin>",""));
                            }
                        }
                    }
                    for (String trans : transitions) {
                        // A "p1" that survives cleaning stops the whole JVM after the element is
                        // logged.
                        if (trans.contains("p1")) {
                            LOGGER.info("p1 in transition: "+trans);
                            System.exit(0);
                        }
                        // Edges are recorded as "source:target:label", for example "2:5:intros".
                        // They are applied only after the loop, so the outgoing set is not changed
                        // while it is being iterated.
                        toAdd.add(""+automaton.getTransitionSource(de)+":"+automaton.getTransitionTarget(de)+":"+trans.trim());
                    }
                    transitions.clear();
                }
                //remove the de-chained transitions
                for (DefaultEdge de : toRemove) {
                    automaton.removeTransition(de);
                }
                toRemove.clear();
                HashSet<String> used = new HashSet<>();
                //add the resulting step
                for (String s : toAdd) {
                    // Splitting on ":" takes the label from the third field, so the whole label is
                    // kept only while it has no literal colon. Colons travel as "<colon>" and are
                    // decoded only when commands are sent.
                    String[] split = s.split(":");
                    // The rebuilt transition carries the label and a null payload; the search
                    // below reads only getLabel().
                    automaton.addTransition(Integer.parseInt(split[0]),Integer.parseInt(split[1]),new TransitionData<>(split[2],null));
                    used.add(s.trim());
                }
                toAdd.clear();
                used.clear();
                processed.add(ni.node);
            }
            //extract the intermediary path to the current node
            LinkedList<String> path = ni.incomingPath;
            LinkedList<String> seq = ni.incomingSeq;

            //replay the path to the current node
            if (!path.isEmpty() && seq.isEmpty()) {
                String tmp = "";
                for (String step : path) {
                    step = step.replaceFirst("^gs",""); //the gs marker is not sent to Coq
                    String label = step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim();
                    //forming a command
                    if (label.endsWith(";")) {
                        tmp+=label+" ";
                    } else {
                        //no seq up until this point
                        if (tmp.equals("")) {
                            out.println(step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+".");
                            out.flush();
                            try {
                                // If coqtop has ended, timedOut is set and the break leaves only
                                // this replay loop; the timedOut check after both replays then
                                // ends the search.
                                if (reader.isEnded()) {
                                    timedOut=true;
                                    break;
                                }
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (reader.isEnded()) {
                                timedOut=true;
                                break;
                            }
                            reader.setResult("");
                        } else {
                            out.println(tmp+" "+step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+".");
                            out.flush();
                            try {
                                if (reader.isEnded()) {
                                    timedOut=true;
                                    break;
                                }
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (reader.isEnded()) {
                                timedOut=true;
                                break;
                            }
                            reader.setResult("");
                            tmp="";

                        }
                    }
                }

            }
            //replay the path up to the start of the sequence in progress
            if (!path.isEmpty() && !seq.isEmpty()) {
                String tmp = "";
                for (int i=0; i<path.size()-seq.size();i++) {
                    String step = path.get(i).replaceFirst("^gs","");
                    String label = step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim();
                    //forming a command
                    if (label.endsWith(";")) {
                        tmp+=label+" ";
                    } else {
                        //no seq up until this point
                        if (tmp.equals("")) {
                            out.println(step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+".");
                            out.flush();
                            try {
                                if (reader.isEnded()) {
                                    timedOut=true;
                                    break;
                                }
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (reader.isEnded()) {
                                timedOut=true;
                                break;
                            }
                            reader.setResult("");
                        } else {
                            out.println(tmp+" "+step.replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+".");
                            out.flush();
                            try {
                                if (reader.isEnded()) {
                                    timedOut=true;
                                    break;
                                }
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (reader.isEnded()) {
                                timedOut=true;
                                break;
                            }
                            reader.setResult("");
                            tmp="";

                        }
                    }
                }

            }
            if (timedOut)
                break;
            //get all the outgoing transitions of the current node
            Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(ni.node);
            //for each one
            for (DefaultEdge de : outgoing) {
                //extract the step
                String label = automaton.getTransitionData(de).getLabel().replaceAll("<bar>","|").replaceAll("<colon>",":").trim();
                String toApply = "";
                //whether the step is part of a sequence
                boolean seqElement = false;
                //skip steps that use the current lemma
                if (label.contains(lemmaName+" ")||label.contains(lemmaName+"/")) {
                    continue;
                }
                //if over the limit stop
                if (limit > 0 && numTransitions >= limit) {
                    limitReached=true;
                    break outerloop;
                }
                // The four cases below build the command from the pending chain and this label.
                // With seq ["induction n;"], the label "simpl" gives "induction n; simpl". With no
                // chain, "auto;" gives "auto" and marks the successor as continuing a chain.
                if (label.endsWith(";") && seq.isEmpty()) {
                    //fill the toApply variable with a sequence
                    toApply = label.substring(0,label.lastIndexOf(';'));
                    seqElement=true;
                }
                if (!label.endsWith(";") && seq.isEmpty()) {
                    //no sequence, apply the step as it is
                    toApply = label;
                }
                //if it continues a sequence of commands before it
                if (label.endsWith(";") && !seq.isEmpty()) {
                    for (String seqComponent : seq) {
                        toApply+=seqComponent.replaceFirst("^gs","").replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+" ";
                    }
                    toApply+=label.substring(0,label.lastIndexOf(';'));
                    seqElement=true;
                }
                //if it's the end of a command and has a sequence before it that needs adding as well
                if (!label.endsWith(";") && !seq.isEmpty()) {
                    for (String seqComponent : seq) {
                        toApply+=seqComponent.replaceFirst("^gs","").replaceAll("<bar>","|").replaceAll("<colon>",":").trim()+" ";
                    }
                    toApply+=label;
                }
                //skip steps that use the current lemma
                if (toApply.contains(lemmaName.trim()+" ")||toApply.contains(lemmaName.trim()+"/"))
                    continue;
                // The leading "gs" of the label, which ends the command, is removed.
                if (label.trim().startsWith("gs")) {
                    int gs = toApply.length()-(label.endsWith(";") ? label.lastIndexOf(';') : label.length());
                    toApply = toApply.substring(0,gs)+toApply.substring(gs+2);
                }
                //increment the number of transitions used
                numTransitions++;
                if (verbose)
                    LOGGER.info("applying "+toApply.trim());
                // Wrapping the tactic in progress try makes Coq reject it only when it leaves the
                // goal unchanged, since try on its own never fails.
                out.println("progress try "+toApply+".");
                out.flush();
                try {
                    if (reader.isEnded()) {
                        timedOut=true;
                        break;
                    }
                    exchanger.exchange(state);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (reader.isEnded()) {
                    timedOut=true;
                    break;
                }
                //handle the exchange coming back
                if (reader.getResult().equals("success")) {
                    numSuccess++;
                    endTime = System.currentTimeMillis();
                    totalTime = endTime - startTime;
                    LOGGER.debug("SUCCESS");
                    process.destroy();
                    //return and print result
                    LinkedList<String> copy = (LinkedList<String>)path.clone();
                    copy.add(label.trim());
                    result.setSuccess(true);
                    result.setNumTransitions(numTransitions);
                    result.setProof(copy);
                    result.setRuntime(totalTime+inferenceTime);
                    result.setProofString(copy.toString());
                    result.setNumSuccessTactics(numSuccess);
                    result.setNumFailedTactics(numFailure);
                    result.setProofLength(copy.size());
                    LOGGER.debug("Proof was: "+copy.toString());
                    process.destroy();
                    return result;
                } else if (reader.getResult().equals("error")) {
                    numFailure++;
                    reader.setResult("");
                    reader.setErrorMessage("");
                } else if (reader.getResult().equals("ok")) {
                    //if it was that it worked
                    //push the next step
                    numSuccess++;
                    // The successor's subgoal count and context size are read before Undo, so they
                    // describe the state right after this tactic.
                    NodeInformation tmp = new NodeInformation();
                    tmp.setNode(automaton.getTransitionTarget(de));
                    //set the context of the subgoals at the node
                    tmp.setContextSize(reader.getContext().size());
                    //set the number of subgoals at the node
                    tmp.setSubgoals(reader.numSubgoals);

                    //stop if the thread has been interrupted
                    if (Thread.currentThread().isInterrupted()) {
                        out.close();
                        process.destroy();
                        return null;
                    }
                    //apply undo to get back to the previous proof state
                    out.println("Undo.");
                    out.flush();
                    try {
                        if (reader.isEnded()) {
                            timedOut=true;
                            break;
                        }
                        exchanger.exchange(state);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (reader.isEnded()) {
                        timedOut=true;
                        break;
                    }
                    reader.setResult("");
                    //if I'm at the end of a sequence I then set the sequence to be empty...
                    if (!seqElement) {
                        LinkedList<String> copy = (LinkedList<String>)path.clone();
                        copy.add(label.trim());
                        tmp.setIncomingSeq(new LinkedList<String>());
                        tmp.setIncomingPath(copy);
                        stack.push(tmp);
                    } else {
                        //...otherwise I'm adding an element to the sequence
                        LinkedList<String> seqCopy = (LinkedList<String>) seq.clone();
                        seqCopy.add(label.trim());
                        tmp.setIncomingSeq(seqCopy);
                        LinkedList<String> copy = (LinkedList<String>)path.clone();
                        copy.add(label.trim());
                        tmp.setIncomingPath(copy);
                        stack.push(tmp);
                    }
                }
            }
            if (timedOut ||limitReached)
                break;
            //restart
            out.println("Restart. Show.");
            out.flush();
            try {
                if (reader.isEnded()) {
                    timedOut=true;
                    break;
                }
                exchanger.exchange(state);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (reader.isEnded()) {
                timedOut=true;
                break;
            }
            reader.setResult("");
        }
        endTime = System.currentTimeMillis();
        totalTime = endTime - startTime;
        /**
         * Search finished - call a halt to the Coq process
         */
        LOGGER.debug("Exhausted Search");
        process.destroy();
        out.close(); //close the writer
        // Only one end flag is set: timedOut takes precedence over limitReached, and searchOver is
        // set only when neither applies.
        if (timedOut)
            result.setTimeout(true);
        else if (limitReached)
            result.setHitLimit(true);
        else
            result.setSearchOver(true);
        result.setRuntime(totalTime+inferenceTime);
        result.setNumSuccessTactics(numSuccess);
        result.setNumFailedTactics(numFailure);
        result.setNumTransitions(numTransitions);
        return result;
    }


}

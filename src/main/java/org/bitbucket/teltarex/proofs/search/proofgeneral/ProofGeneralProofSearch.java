/*
 * Searches for a proof of one lemma by running coqtop as a child process and trying the tactic
 * labels of a machine's automaton in breadth-first order. call() starts coqtop with prev.v and any
 * theory imports, and a CoqOutputReader thread reads its merged output. After each command both
 * threads meet at a shared Exchanger, and the reader's result string then picks the next step.
 * Three queues kept in lockstep hold each state to visit, its edge path from the root and any
 * pending ";" sequence, and on each state's first visit the automaton is rewritten in place.
 * Between states, Restart and a replay of the path rebuild the proof state in coqtop.
 */
package org.bitbucket.teltarex.proofs.search.proofgeneral;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.dfa.TraceDFA;
import org.bitbucket.teltarex.model.dfa.TransitionData;
import org.bitbucket.teltarex.proofs.search.CoqOutputReader;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.jgrapht.graph.DefaultEdge;

/**
 * Searches for a proof of a lemma by driving a coqtop process, exploring the tactic transitions
 * of the model breadth-first and replaying the path to each state after a restart.
 */
public class ProofGeneralProofSearch implements Callable<ExperimentResult> {

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(ProofGeneralProofSearch.class.getName());

    /** The model being used for the proof search */
    private Machine machine;

    /** Exchanger object for controlling communication between threads */
    private Exchanger<Boolean> exchanger;

    /** Boolean flag used by exchanger object */
    private boolean state;

    /** The lemma statement */
    private String lemmaStatement;

    /** Root node of the FSM - the state that will form the initial subgoal */
    private int root;

    /** The limit imposed on the number of transitions that can be applied in Coq */
    private int limit;

    /** The limit imposed on search time in seconds */
    private int timeout;

    /** Whether proof has been terminated due to exceeding the time limit */
    boolean timedOut = false;

    /** The theories required as part of this proof */
    private HashSet<String> theories;

    /** Result of the experiment */
    ExperimentResult result;

    /**
     * Main constructor for the Proof Search class
     * 
     * @param previous
     *            Any Theorems/Lemmas that can be used in the proof
     * @param lemmaStatement
     *            The lemma statement
     * @param m
     *            The Machine
     * @param i
     *            The theories required by this proof
     * @param l
     *            The search limit
     * @param useTime
     *            Whether we are using time as a limit or not
     * @throws FileNotFoundException
     *             if the file for the previous theorems cannot be created
     */
    public ProofGeneralProofSearch(String previous, String lemmaStatement, Machine m,
                                   HashSet<String> i, int l, boolean useTime)
                    throws FileNotFoundException {

        // Reset configuration of logger
        BasicConfigurator.resetConfiguration();
        // Resetting first drops any appenders added by an earlier instance, so building several
        // searches in one JVM leaves a single console appender instead of duplicated log lines.
        BasicConfigurator.configure();

        LOGGER.info("Initialising Proof Search");
        this.lemmaStatement = lemmaStatement;
        System.out.flush();

        // The previous theorems go to prev.v in the working directory, which call() loads with
        // "coqtop -l prev.v"; each new instance overwrites this file, so it must hold this
        // search's content when call() runs.
        PrintWriter out = new PrintWriter("prev.v");
        out.print(previous);
        out.close();
        // The machine's automaton is shared, not copied: call() removes and re-adds its
        // transitions, so the caller's machine is changed by a search.
        machine = m;

        // The exchanger is shared only with the reader thread created in call(), and that pairing
        // is how this thread waits for each coqtop response.
        exchanger = new Exchanger<Boolean>();
        // This value is what each exchange hands to the reader; nothing in this class changes it
        // after this point.
        state = true;
        root = machine.getAutomaton().getInitialState();
        theories = new HashSet<String>();
        // The theory names are copied into a new set, so later changes to the caller's set do not
        // alter the imports used by call().
        theories.addAll(i);

        // One number serves as either a transition limit or a timeout in seconds, and the unused
        // one is set to 0, which turns it off. For example, l = 30 with useTime true gives timeout
        // = 30 and limit = 0, so the limit check in call() never fires.
        if (!useTime) {
            limit = l;
            timeout = 0;
        } else {
            timeout = l;
            limit = 0;
        }
    }

    /**
     * Method used by the executor service to execute the experiment.
     */
    @Override
    public ExperimentResult call() throws Exception {

        // A fresh result is made on each call, and the lemma name is left empty because the lemma
        // is always declared under the fixed name demo.
        result = new ExperimentResult();
        result.setLemmaStatement(this.lemmaStatement);
        result.setLemmaName("");

        // This is the machine's own automaton, so the transition splitting below changes it for
        // every later user of the machine.
        TraceDFA automaton = machine.getAutomaton();

        // Each theory becomes a -require-import flag, e.g. theories {A, B} gives "coqtop -l prev.v
        // -require-import A -require-import B" in set iteration order.
        String coqCommand = "coqtop -l prev.v";
        if (!theories.isEmpty()) {
            for (String s : theories) {
                coqCommand = coqCommand + " -require-import " + s.trim();
            }
        }

        ProcessBuilder builder = null;
        // On Windows the whole JVM exits with status 0 here, so no result is returned to the
        // executor.
        if (System.getProperty("os.name").contains("Windows")) {
            LOGGER.info("Windows support is currently unavailable");
            System.exit(0);
        } else {

            // Check if a timeout period has been specified
            if (timeout > 0) {
                // With a timeout, the shell's timeout command ends coqtop after that many seconds,
                // and the loop below treats st.isEnded() as the time limit having been reached.
                builder = new ProcessBuilder("/bin/bash", "-c", "timeout " + timeout + " "
                                + coqCommand);
                LOGGER.debug("trying to apply : " + builder.command().toString());
            } else {
                builder = new ProcessBuilder("/bin/bash", "-c", coqCommand);
            }
        }

        // Merging stderr into stdout lets the single reader thread see coqtop's error messages as
        // well as its normal replies.
        builder.redirectErrorStream(true);
        // The start time is taken before coqtop launches, so the reported runtime includes startup
        // and the loading of prev.v and the imports.
        long startTime = System.currentTimeMillis();
        Process process = null;

        try {
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LOGGER.info("Coq Process Started - trying to prove lemma " + lemmaStatement);

        // Each exchange call below blocks until the reader thread also calls exchange on this
        // exchanger, and getResult is read only after that meeting.
        CoqOutputReader st = new CoqOutputReader("Response", exchanger, true, process
                        .getInputStream());
        Thread thread2 = new Thread(st);
        thread2.start();

        try {
            // This first handoff waits for coqtop's startup output; an "error" here means loading
            // prev.v or an import failed, and the search stops before any lemma is sent.
            exchanger.exchange(state);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // An early return like this one sets neither runtime nor a transition count on the result.
        if (st.getResult().equals("error")) {
            result.setErrMsg(st.getErrorMessage());
            result.setError(true);
            process.destroy();
            return result;
        }

        // The result is cleared after every handoff, so a status left over from one command is not
        // read as the reply to the next.
        st.setResult("");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));

        // A missing leading colon is added, so "forall n, n = n" is sent as "Lemma demo : forall
        // n, n = n". The field itself is updated, so a statement that already starts with ":" is
        // left unchanged.
        if (!lemmaStatement.trim().startsWith(":"))
            lemmaStatement = ": " + lemmaStatement;
        out.println("Lemma demo " + lemmaStatement);
        out.flush();

        // This waits for coqtop's reply to the Lemma declaration; an "error" means the statement
        // was rejected.
        try {
            exchanger.exchange(state);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (st.getResult().equals("error")) {
            out.close();
            process.destroy();
            result.setError(true);
            result.setErrMsg(st.getErrorMessage());
            return result;
        }

        st.setResult("");
        // Only "progress try" attempts are counted; commands sent while replaying a path are not.
        int numTransitions = 0;
        // toVisit, paths and seqs are parallel queues. Entry k of each describes one search node:
        // its state, the edges from the root to it, and the trailing ";" edges not yet closed by a
        // plain tactic. The root starts with an empty path and an empty sequence.
        LinkedList<Integer> toVisit = new LinkedList<Integer>();
        LinkedList<LinkedList<DefaultEdge>> paths = new LinkedList<LinkedList<DefaultEdge>>();
        LinkedList<LinkedList<DefaultEdge>> seqs = new LinkedList<LinkedList<DefaultEdge>>();
        paths.add(new LinkedList<DefaultEdge>());
        seqs.add(new LinkedList<DefaultEdge>());

        // States whose outgoing transitions have already been split, so the splitting runs once
        // per state even when the state is queued again along another path.
        HashSet<Integer> processed = new HashSet<Integer>();

        toVisit.push(root);

        LinkedList<DefaultEdge> path = new LinkedList<DefaultEdge>();
        // The loop runs until the queue empties or the reader reports that coqtop's output has
        // ended.
        while (!toVisit.isEmpty() && !st.isEnded()) {

            // The three queues are always added to and removed from together, so a size mismatch
            // ends the search, and it is then reported as exhausted rather than as an error.
            if (toVisit.size() != paths.size()) {
                LOGGER.info("Different sizes of toVisit and paths");
                break;
            }
            if (toVisit.size() != seqs.size()) {
                LOGGER.info("Different sizes of toVisit and seqs");
                break;
            }
            if (paths.size() != seqs.size()) {
                LOGGER.info("Different sizes of paths and seqs");
                break;
            }

            // Removing from the front while appending new nodes at the back gives breadth-first
            // order.
            int current = toVisit.removeFirst();

            // Split the trace elements of each outgoing transition into separate transitions
            if (!processed.contains(current)) {
                Set<DefaultEdge> toRemove = new HashSet<DefaultEdge>();
                ArrayList<String> toAdd = new ArrayList<String>();

                Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
                for (DefaultEdge de : outgoing) {

                    toRemove.add(de);

                    TreeSet<String> transitions = new TreeSet<String>();

                    for (TraceElement te : automaton.getTransitionData(de).getPayLoad()) {
                        // Each payload element is normalised: "p1" with an optional "=" is
                        // removed, "etraceEq" becomes "traceEq", "<sp>" becomes a space, and the
                        // ends are trimmed. For example, "p1=intro<sp>H" becomes "intro H".
                        transitions.add(te.toString().replaceAll("p1(=){0,1}", "").replaceAll(
                                        "etraceEq", "traceEq").replaceAll("<sp>", " ").trim());

                        // A tactic that ends in ";" also gets a variant with its last ";" removed.
                        // For example, "intro<sp>H;" yields both "intro H;" and "intro H", so it
                        // can be tried either as part of a sequence or on its own.
                        if (te.toString().replaceAll("p1(=){0,1}", "").replaceAll("<sp>", " ")
                                        .trim().endsWith(";")) {
                            int pos = 0;
                            pos = te.toString().replaceAll("p1(=){0,1}", "").replaceAll("etraceEq", "traceEq")
                                            .replaceAll("<sp>", " ").trim().lastIndexOf(";");

                            // A position of 0 means the whole string is just ";", and no empty
                            // variant is added.
                            if (pos > 0) {
                                String str = new StringBuilder(te.toString().replaceAll("<sp>", " ")
                                                .replaceAll("p1(=){0,1}", "").replaceAll(
                                                                "etraceEq", "traceEq").trim()).replace(
                                                pos, pos + 1, "").toString();
                                transitions.add(str);
                            }
                        }
                    }

                    // Each distinct tactic is encoded as "source:target:tactic", and the TreeSet
                    // already removes duplicates within one edge's payload.
                    for (String trans : transitions) {
                        toAdd.add("" + automaton.getTransitionSource(de) + ":"
                                        + automaton.getTransitionTarget(de) + ":" + trans.trim());
                    }
                    transitions.clear();
                }

                // All original outgoing edges of this state are removed before the new ones are
                // added, so each edge left afterwards carries exactly one tactic.
                for (DefaultEdge de : toRemove) {
                    automaton.removeTransition(de);
                }
                toRemove.clear();

                // The used set removes duplicates across edges, so two old edges between the same
                // states that gave the same tactic become a single new edge. The tactic becomes
                // the label of the new transition, with a null payload.
                HashSet<String> used = new HashSet<String>();
                for (String s : toAdd) {
                    if (!used.contains(s.trim())) {
                        String[] split = s.split(":");
                        automaton.addTransition(Integer.parseInt(split[0]), Integer
                                        .parseInt(split[1]), new TransitionData<String>(split[2],
                                        null));
                        used.add(s.trim());
                    }
                }

                toAdd.clear();
                used.clear();

                processed.add(current);
            }

            // The path and sequence are taken from the same queue position as current, which keeps
            // the three queues aligned.
            path = paths.removeFirst();
            LinkedList<DefaultEdge> seq = seqs.removeFirst();

            // Replay the path leading to the current state
            if (!path.isEmpty() && seq.isEmpty()) {

                String tmp = "";
                for (DefaultEdge de : path) {

                    // Labels are decoded before sending: "<ps" and "pf>" are dropped, "<bar>" and
                    // "<colon>" become "|" and ":", origin tags are removed, and a leading "gs" is
                    // cut off.
                    String label = automaton.getTransitionData(de).getLabel().replaceAll("<ps", "")
                                    .replaceAll("pf>", "").replaceAll("<bar>", "|").replaceAll(
                                                    "<colon>", ":").replaceAll(
                                                    "<origin=(.*?)>(.*?)<origin>", "").trim().replaceFirst("^gs", "");

                    // Labels ending in ";" are not sent alone but collected in tmp and prefixed to
                    // the next plain label. For example, path labels "split;" then "auto" are sent
                    // as the single sentence "split;  auto.".
                    if (label.endsWith(";")) {
                        tmp += label + " ";
                    } else {
                        if (tmp.equals("")) {
                            out.println(automaton.getTransitionData(de).getLabel().replaceAll("<ps",
                                            "").replaceAll("pf>", "").replaceAll("<bar>", "|")
                                            .replaceAll("<colon>", ":").replaceAll(
                                                            "<origin=(.*?)>(.*?)<origin>", "")
                                                            .replaceFirst("^gs", "") + ".");
                            out.flush();
                            try {
                                // Replayed commands are not checked for errors; only the end of
                                // the reader's output stops the replay, through the timedOut flag.
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();

                            }

                            if (st.isEnded()) {
                                timedOut = true;
                                // This break leaves only the replay loop, and the timedOut check
                                // after the replay then ends the whole search.
                                break;
                            }
                            st.setResult("");
                        } else {
                            out.println(tmp
                                            + " "
                                            + automaton.getTransitionData(de).getLabel().replaceAll(
                                                            "<ps", "").replaceAll("pf>", "")
                                                            .replaceAll("<bar>", "|").replaceAll(
                                                                            "<colon>", ":")

                                                            .replaceAll(
                                                                            "<origin=(.*?)>(.*?)<origin>",
                                                                            "").trim().replaceFirst("^gs", "") + ".");

                            out.flush();
                            try {
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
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

            // Replay the path up to the start of the pending tactic sequence
            if (!path.isEmpty() && !seq.isEmpty()) {
                String tmp = "";
                for (int i = 0; i < path.size() - seq.size(); i++) {
                    DefaultEdge de = path.get(i);

                    String label = automaton.getTransitionData(de).getLabel().replaceAll("<ps", "")
                                    .replaceAll("pf>", "").replaceAll("<bar>", "|").replaceAll(
                                                    "<colon>", ":").replaceAll(
                                                    "<origin=(.*?)>(.*?)<origin>", "").trim().replaceFirst("^gs", "");

                    if (label.endsWith(";")) {
                        tmp += label + " ";
                    } else {
                        if (tmp.equals("")) {
                            out.println(automaton.getTransitionData(de).getLabel().replaceAll("<ps",
                                            "").replaceAll("pf>", "").replaceAll("<bar>", "|")
                                            .replaceAll("<colon>", ":").replaceAll(
                                                            "<origin=(.*?)>(.*?)<origin>", "")
                                                            .replaceFirst("^gs", "") + ".");
                            out.flush();
                            try {
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();

                            }

                            if (st.isEnded()) {
                                timedOut = true;
                                break;
                            }
                            st.setResult("");
                        } else {
                            out.println(tmp
                                            + " "
                                            + automaton.getTransitionData(de).getLabel().replaceAll(
                                                            "<ps", "").replaceAll("pf>", "")
                                                            .replaceAll("<bar>", "|").replaceAll(
                                                                            "<colon>", ":")

                                                            .replaceAll(
                                                                            "<origin=(.*?)>(.*?)<origin>",
                                                                            "").trim().replaceFirst("^gs", "") + ".");

                            out.flush();
                            try {
                                exchanger.exchange(state);
                            } catch (InterruptedException e) {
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

            if (timedOut) {
                break;
            }

            // After the split above, each outgoing edge of current holds a single tactic in its
            // label.
            Set<DefaultEdge> outgoing = automaton.getOutgoingTransitions(current);
            for (DefaultEdge de : outgoing) {

                // Unlike the replay, this decoding also turns "<sp>" into a space but keeps origin
                // tags, and a leading "gs" is handled further down.
                String label = automaton.getTransitionData(de).getLabel().replaceAll("<ps", "")
                                .replaceAll("pf>", "").replaceAll("<bar>", "|").replaceAll(
                                                "<colon>", ":").replaceAll("<sp>", " ").trim();

                String toApply = "";
                boolean seqElement = false;

                // The limit is checked before each new tactic, so exactly limit tactics are tried
                // before the search gives up, marking the prepared result as having hit the limit.
                if (limit > 0) {
                    // Reaching the limit closes the input, ends coqtop and returns at once.
                    // Neither the timeout nor the search-over flag is set, only hit-limit.
                    if (numTransitions == limit) {
                        long endTime = System.currentTimeMillis();
                        out.close();
                        process.destroy();
                        LOGGER.info("Exhausted Search");
                        result.setSuccess(false);
                        result.setHitLimit(true);
                        result.setNumTransitions(numTransitions);
                        result.setRuntime((endTime - startTime));
                        return result;
                    }
                }

                // Four cases build the command from the label and the pending sequence. With no
                // sequence, "split;" gives "split" and marks a sequence element, while "auto" is
                // used as is. With a pending "intro;", the label "auto" gives "intro; auto". The
                // pending labels keep their semicolons and only the new label's final ";" is
                // dropped.
                if (label.endsWith(";") && seq.isEmpty()) {
                    toApply = label.substring(0, label.lastIndexOf(';'));
                    seqElement = true;
                }

                if (!label.endsWith(";") && seq.isEmpty()) {
                    toApply = label;
                }

                if (label.endsWith(";") && !seq.isEmpty()) {
                    for (DefaultEdge seqComponent : seq) {
                        toApply = toApply
                                        + automaton.getTransitionData(seqComponent).getLabel()
                                                        .replaceAll("<ps", "").replaceAll("pf>", "")
                                                        .replaceAll("<bar>", "|").replaceAll(
                                                                        "<colon>", ":").trim()
                                        + " ";
                    }
                    toApply += label.substring(0, label.lastIndexOf(';'));
                    seqElement = true;
                }

                if (!label.endsWith(";") && !seq.isEmpty()) {
                    for (DefaultEdge seqComponent : seq) {
                        toApply = toApply
                                        + automaton.getTransitionData(seqComponent).getLabel()
                                                        .replaceAll("<ps", "").replaceAll("pf>", "")
                                                        .replaceAll("<bar>", "|").replaceAll(
                                                                        "<colon>", ":").trim()
                                        + " ";
                    }
                    toApply += label;
                }

                // A leading "gs" marker is removed from the label's part of the command, which
                // follows any pending sequence text; other "gs" in the command are kept.
                if (label.trim().startsWith("gs")) {
                    // at is where the label's text starts within toApply. For example, with a
                    // pending "intro;" and the label "gsauto", toApply is "intro; gsauto" (13
                    // characters), the label length is 6, so at is 7 and removing two characters
                    // gives "intro; auto". For "gsauto;" the index of the last ";" is also 6,
                    // giving the same cut.
                    int at = toApply.length() - (seqElement ? label.lastIndexOf(';') : label.length());
                    toApply = toApply.substring(0, at) + toApply.substring(at + 2);
                }

                // The counter is increased before the tactic is sent, so attempts that fail still
                // count toward the limit.
                numTransitions++;
                LOGGER.info("applying " + toApply);
                // Wrapping a tactic in progress try makes one that leaves the goal unchanged fail,
                // so only tactics that actually change the proof state are accepted.
                out.println("progress try " + toApply + ".");
                out.flush();
                try {
                    exchanger.exchange(state);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();

                }
                if (st.isEnded()) {
                    timedOut = true;
                    break;
                }
                // On "success" the proof is complete; the winning proof is the current path plus
                // this edge, and it is only logged, not stored in the result.
                if (st.getResult().equals("success")) {
                    long endTime = System.currentTimeMillis();
                    LOGGER.debug("SUCCESS");
                    process.destroy();
                    LinkedList<DefaultEdge> copy = (LinkedList<DefaultEdge>) path.clone();
                    copy.add(de);
                    result.setSuccess(true);
                    result.setNumTransitions(numTransitions);
                    result.setRuntime((endTime - startTime));
                    LOGGER.debug("Proof was: " + constructProofString(copy, automaton));
                    process.destroy();
                    return result;
                } else if (st.getResult().equals("error")) {
                    st.setResult("");
                    st.setErrorMessage("");
                    continue;
                } else if (st.getResult().equals("ok")) {
                    out.println("Undo.");
                    out.flush();
                    try {
                        exchanger.exchange(state);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();

                    }
                    if (st.isEnded()) {
                        timedOut = true;
                        break;
                    }
                    st.setResult("");

                } else {
                    continue;
                }

                // A plain tactic queues its target with the extended path and an empty sequence. A
                // sequence element also extends the pending sequence, so its successors are tried
                // with it as a prefix instead of being replayed on their own.
                if (!seqElement) {
                    toVisit.add(automaton.getTransitionTarget(de));
                    LinkedList<DefaultEdge> copy = (LinkedList<DefaultEdge>) path.clone();
                    copy.add(de);
                    paths.add(copy);
                    seqs.add(new LinkedList<DefaultEdge>());
                } else {
                    LinkedList<DefaultEdge> seqCopy = (LinkedList<DefaultEdge>) seq.clone();
                    seqCopy.add(de);
                    seqs.addLast(seqCopy);

                    LinkedList<DefaultEdge> pathCopy = (LinkedList<DefaultEdge>) path.clone();
                    pathCopy.add(de);
                    paths.addLast(pathCopy);
                    toVisit.addLast(automaton.getTransitionTarget(de));
                }
            }

            // A break inside the edge loop leaves only that loop, so this check is needed to leave
            // the search loop as well.
            if (timedOut) {
                break;
            }

            // Restart returns the proof to the original lemma goal and Show prints it, so the next
            // dequeued state's path can be replayed from the start.
            out.println("Restart. Show.");
            out.flush();
            try {
                exchanger.exchange(state);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();

            }
            if (st.isEnded()) {
                timedOut = true;
                break;
            }
            st.setResult("");
        }

        long endTime = System.currentTimeMillis();
        // Reaching this point without a proof means either the reader reported an end, which is
        // treated as a timeout, or the queue ran out or a size check failed, which counts as an
        // exhausted search.
        if (timedOut) {
            LOGGER.debug("Exhausted Search after " + timeout + " seconds");
        } else {
            LOGGER.debug("Exhausted search -- no more transitions applicable");
        }
        process.destroy();
        out.close();

        if (timedOut) {
            result.setTimeout(true);
        } else {
            result.setSearchOver(true);
        }
        result.setNumTransitions(numTransitions);
        // The runtime is in milliseconds, measured from just before coqtop was started.
        result.setRuntime((endTime - startTime));

        return result;
    }

    /**
     * Create the proof string to be outputted if a proof is found
     * 
     * @param steps
     *            The proof steps
     * @param automaton
     *            The trace dfa containing the steps of the proof
     * @return The proof to outputted (in the form of a string)
     */
    public String constructProofString(LinkedList<DefaultEdge> steps, TraceDFA automaton) {

        // Each step is separated by a space; steps ending in ";" get no period, so they chain onto
        // the next step as in the replay, and a last step's final ";" becomes the period.
        String ans = "";
        // Only "<colon>" and "<bar>" are decoded here, and a leading "gs" is removed together with
        // the spaces after it. For example, the steps "intro;" and "gsauto" give " intro; auto.",
        // and an empty list gives an empty string.
        for (DefaultEdge de : steps) {
            String elem = automaton.getTransitionData(de).getLabel().trim().replaceAll("<colon>",
                            ":").replaceAll("<bar>", "|").replaceFirst("^gs\\s*", "");
            if (!elem.endsWith(";"))
                elem += ".";

            ans += " " + elem;
        }
        // A trailing ";" can only come from the last step, because every other step either ends in
        // "." or is followed by a space and the next step.
        if (ans.endsWith(";"))
            ans = ans.substring(0, ans.length() - 1) + ".";

        return ans;
    }

}

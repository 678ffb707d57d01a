/*
 * Cross-validates automated proof search over the theory files named on the command line. Each
 * theory in turn is held out: a state machine is inferred from the proof traces of all the other
 * theories, and a breadth-first search over a copy of that machine tries to prove every lemma of
 * the held-out theory. main calls parseCommandLine, runExperiments and printResultsSummary in that
 * order, since runExperiments needs THEORIES and the summary needs the counters.
 * printTheorySummary appends per-lemma results to the file named by resultsFilename and adds to
 * the instance counters, and computeProofNovelty sorts each found proof into single step, reused
 * or novel.
 */
package org.bitbucket.teltarex.proofs.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.bitbucket.teltarex.proofs.io.CoqTheoryWithOriginProcessor;
import org.bitbucket.teltarex.proofs.search.BreadthFirstEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

/**
 * Cross-validates proof search over a set of Coq theories: each theory in turn
 * is proved using a model inferred from the proofs of all the other theories.
 */
public class TheoryCrossValidator {

    /**
     * Theory file paths from the -theories option, in the order they are given; this order sets
     * the order in which theories are held out and the order of names in the results file name.
     */
    public String[] THEORIES;
    /**
     * Built once in runExperiments from the names of the theory files that exist; every results
     * write appends to this path, and main logs it at the end.
     */
    public static String resultsFilename = "";
    /**
     * Parser for the theory currently held out; printTheorySummary looks up original proofs
     * through it, so it must still belong to the theory whose futures are being summarised.
     */
    CoqTheoryWithOriginProcessor currentParser;
    /**
     * Proofs of every theory except the held-out one; they are both the source of the traces the
     * model is inferred from and the training set that computeProofNovelty compares against.
     */
    CoqTheoryWithOriginProcessor otherParser;
    /**
     * Passed to every search as its limit, and printed in the summary as the number of tactics a
     * failure that hit the limit used.
     */
    int limit = 10000;
    /**
     * All counters below add up over every theory and are never reset. numSuccess, numSearchOver
     * and numErrors together give the lemma total; a result with none of the success, failure or
     * error flags is written only as its header line and counted nowhere.
     */
    int numSuccess = 0;
    int numErrors = 0;
    int numSearchOver = 0;
    /**
     * Counts only failures whose result has the limit flag, so it never exceeds numSearchOver.
     */
    int hitMax = 0;
    /**
     * Measured with getProofLength, not with getNumTransitions, which is what "Tactics applied"
     * reports.
     */
    int longestProof = 0;
    /**
     * Sums of getNumTransitions; the summary divides them by numSuccess and numSearchOver with
     * integer division.
     */
    int totalNumOfTacticsInSuccess = 0;
    int totalNumOfTacticsInFailures = 0;
    /**
     * Successes whose found proof has fewer elements than the original proof.
     */
    int shorterProofs = 0;
    /**
     * Each success adds to exactly one of novelProofs and reusedProofs, so their sum should equal
     * numSuccess.
     */
    int novelProofs = 0;
    int reusedProofs = 0;
    int proofsThatLoopedStates = 0;
    int proofsThatRepeatedTactics = 0;
    /**
     * Milliseconds; successes and failures add their runtimes here, errors do not.
     */
    long allRuntimes = 0;
    long longestProofTime = 0;
    /**
     * Stays 0 until the first success sets it.
     */
    long shortestProofTime = 0;
    long successRuntimes = 0;
    long failRuntimes = 0;
    private static final Logger LOGGER = Logger.getLogger(TheoryCrossValidator.class.getName());


    /**
     * Reads the theory files to use from the command line.
     * @param args command line arguments
     * @throws FileNotFoundException
     */
    public void parseCommandLine(String[] args) throws FileNotFoundException {

        Options options = new Options();
        Option help, theories;

        // Asking for help prints usage but does not stop the program.
        help = new Option("help", "print this message");
        // OptionBuilder keeps its settings in static state until create is called, so these three
        // calls configure the option that create returns. hasArgs allows any number of values, so
        // "-theories a.v b.v c.v" yields three theories.
        OptionBuilder.withArgName("theories");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("theory files");
        theories = OptionBuilder.create("theories");

        options.addOption(help);
        options.addOption(theories);

        CommandLineParser parser = new GnuParser();

        try {
            CommandLine line = parser.parse(options, args);
            if (line.hasOption("help")) {
                HelpFormatter formatter = new HelpFormatter();
                // printHelp does not exit, so main still goes on to runExperiments.
                formatter.printHelp("TheoryCrossValidator", options);
            }

            if (line.hasOption("theories")) {
                // THEORIES is set only here. If the option is missing, it stays null and
                // runExperiments cannot start.
                THEORIES = line.getOptionValues("theories");
                System.out.println(THEORIES.length + " theories being used");

            }


        } catch (ParseException e) {
            e.printStackTrace();
            // A command line that cannot be parsed ends the process with status 1.
            System.exit(1);
        }
    }

    /**
     * Runs a proof search for every lemma of each theory, using a model inferred from the other theories.
     * @throws IOException
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public void runExperiments() throws IOException, InterruptedException, ExecutionException {
        // Mutable copy used as a rotating queue; THEORIES itself is not changed.
        LinkedList<String> theoriesList = new LinkedList<String>(Arrays.asList(THEORIES));
        System.out.println(theoriesList.toString());


        // Only files that exist contribute to the name. For example "a/x.v" and "b/y.v" give
        // "x_y_theory_cv_results", relative to the working directory.
        for (String s: THEORIES) {
            File tmp = new File(s);
            if (tmp.exists()) {
                resultsFilename += (FilenameUtils.removeExtension(tmp.getName()) + "_");
            }
        }

        resultsFilename += "theory_cv_results";

        File results = new File(resultsFilename);
        // Removes results from an earlier run, because every later write appends.
        if (results.exists()) {
            results.delete();
        }

        // One worker thread, so the searches run one after another in submission order. The
        // executor is never shut down; main's System.exit ends its thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();


        // iterate through list of theories:  set the theory at the head of the list to be the current theory, and all others to be the ones the model is learned from

        for (int i = 0; i < theoriesList.size(); i++) {

            // From here to the addLast at the end of the loop, theoriesList holds only the other
            // theories.
            String current = theoriesList.removeFirst();
            System.out.println("Current theory: " + current);
            currentParser = new CoqTheoryWithOriginProcessor();
            File f = new File(current);
            // A missing file reads no proofs, so no searches run for that theory and its section
            // of the results file has only the header.
            if (f.exists()) {
                currentParser.generatePrevious(f);
                currentParser.readProofsFromFile(f);
                System.out.println(currentParser.proofs.size() + " lemmas read from " + current);
            }

            // A fresh parser each pass keeps proofs of the held-out theory, read into it on an
            // earlier pass, out of the training set.
            otherParser = new CoqTheoryWithOriginProcessor();
            for (String s: theoriesList) {

                File other = new File(s);
                if (other.exists()) {
                    otherParser.readProofsFromFile(other);
                }
            }

            // add all to the theoriesToImport set
            HashSet<String> theoriesToImport = new HashSet<String>();
            for (String s: theoriesList) {
                theoriesToImport.add(FilenameUtils.removeExtension(new File(s).getName()));
            }

            System.out.println("theories to import: " + theoriesToImport.toString());

            System.out.println(otherParser.proofs.size() + " lemmas read from other theories");
            System.out.flush();

            // gather all the traces and gen a model to do inference on
            PrintStream orig = System.out;
            // System.out is pointed at tmp_trace so that printTypes and the trace printing go to
            // the file; the file is overwritten each pass and System.out is restored once it is
            // closed.
            PrintStream out = new PrintStream(new FileOutputStream(new File("tmp_trace")));
            System.setOut(out);
            otherParser.printTypes();
            for (Proof p : otherParser.proofs) {
                System.out.println(p.getTrace());
            }
            out.close();
            System.setOut(orig);

            // The configuration is a shared singleton; the strategy, prefix-closed and K settings
            // must be set before getInference builds the inference from the traces.
            Configuration configuration = Configuration.getInstance();

            // The traces just written are read back with the configured tokenizer as the positive
            // trace set.
            TraceSet posSet = TraceReader.readTraceFile("tmp_trace", configuration.TOKENIZER);

            List<Callable<ExperimentResult>> callables = new LinkedList<Callable<ExperimentResult>>();
            Configuration.Strategy strategy = Configuration.Strategy.redblue;
            configuration.STRATEGY = strategy;
            configuration.PREFIX_CLOSED = true;
            configuration.K = 1;
            AbstractMerger inference = Mint.getInference(posSet);
            // Inferred once per held-out theory and shared by all of that theory's lemmas.
            Machine m = inference.infer();

            for (Proof p : currentParser.proofs) {

                //clone the initial machine
                Machine mnew = new SimpleMachine();
                // Each search gets its own clone of the automaton rather than the inferred machine
                // itself.
                mnew.setAutomaton(m.getAutomaton().clone());
                // Each search is a Callable producing an ExperimentResult for one lemma,
                // identified by the proof id.
                BreadthFirstEvaluationProofSearch search = new BreadthFirstEvaluationProofSearch(mnew, theoriesToImport, limit, p.getId());
                search.setLemma(p.lemmaStatement);
                search.setLemmaName(p.name.trim());
                search.setTheory(p.getTheory().trim());
                // Apostrophes in lemma names become "prime"; for example, lemma "foo'" uses
                // "prev_fooprime_<id>.v". An existing file is left as it is.
                File f2 = new File("prev_" + p.name.trim().replaceAll("'", "prime") + "_" + p.getId() + ".v");
                if (!f2.exists()) {
                    f2.createNewFile();
                    f2.deleteOnExit();
                    PrintWriter prevOut = new PrintWriter(f2);
                    prevOut.println(p.getPrevious());
                    prevOut.close();
                }
                callables.add(search);

            }

            // invokeAll blocks until every search is done and returns the futures in the same
            // order as the callables, which is the order of currentParser.proofs.
            List<Future<ExperimentResult>> futures = executorService.invokeAll(callables);
            // Summarised before the held-out theory goes back on the queue, while currentParser
            // and otherParser still belong to this pass.
            printTheorySummary(futures, current, otherParser.proofs);

            theoriesList.addLast(current);
        }

    } // end runExperiments()

    /**
     * Appends the per-lemma results for one theory to the results file and updates the running totals.
     * @param results
     * @param f
     * @param training
     * @throws IOException
     * @throws ExecutionException
     * @throws InterruptedException
     */
    public void printTheorySummary (List<Future<ExperimentResult>> results, String f, Vector<Proof> training) throws IOException, ExecutionException, InterruptedException {

        // Opened in append mode so that sections for each theory follow each other in one file.
        FileWriter writeResultsFile = new FileWriter(resultsFilename, true);
        writeResultsFile.write("Results for theory " + f + "\n\n");
        for (Future<ExperimentResult> res : results) {
            // If the search itself threw, the results so far are kept and the whole run stops.
            ExperimentResult tmp = null;
            try {
                // get does not block here, because invokeAll has already waited for every search.
                tmp = res.get();
            } catch (ExecutionException e) {
                writeResultsFile.close();
                e.printStackTrace();
                System.exit(1);
            }
            // The original proof is found by trimmed lemma name in the held-out theory's parser.
            Proof pr = currentParser.getProof(tmp.getLemmaName().trim());
            writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");
            if (tmp.isSuccess()) {
                // print proof if success
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                if (tmp.getProofLength() > longestProof) {
                    longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                // For example, an original of 5 elements and a found proof of length 3 give diff
                // 2, which counts as shorter; equal or longer gives "no".
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    shorterProofs++;
                }
                writeResultsFile.write("Shorter Proof Found? " + ((diff > 0) ? "yes\n" : "no\n"));
                numSuccess++;
                totalNumOfTacticsInSuccess += tmp.getNumTransitions();
                // The novelty result is checked in order: "novel", then "reused1step", and
                // anything else is the name of a training proof that contains the found proof.
                if (computeProofNovelty(tmp.getProof(), training).equals("novel")) {
                    novelProofs++;
                    writeResultsFile.write("This is a novel proof\n");
                }
                else if (computeProofNovelty(tmp.getProof(), training).equals("reused1step")) {
                    reusedProofs++;
                    writeResultsFile.write("Single step proof reused\n");
                }
                else {
                    reusedProofs++;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                if (numSuccess != (novelProofs + reusedProofs))
                    LOGGER.error("Numbers dont add up");
                if (tmp.getLoopedStates()) {
                    proofsThatLoopedStates++;
                    writeResultsFile.write("This proof contained a loop around a state\n");
                }
                if (tmp.getRepeatedTactics()) {
                    proofsThatRepeatedTactics++;
                    writeResultsFile.write("This proof contained a sequence of repeated tactics\n");
                }
                // Minutes plus leftover seconds, with milliseconds dropped. For example, 125000 ms
                // gives 2 minutes and 125 - 120 = 5 seconds, written "2 min, 5 sec".
                writeResultsFile.write("proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                ) + "\n");
                allRuntimes = allRuntimes + tmp.getRuntime();
                successRuntimes = successRuntimes + tmp.getRuntime();
                if (tmp.getRuntime() > longestProofTime) {
                    longestProofTime = tmp.getRuntime();
                }
                // The first success sets shortestProofTime; if there are none, the summary reports
                // "0 min, 0 sec".
                if (numSuccess == 1 || tmp.getRuntime() < shortestProofTime) {
                    shortestProofTime = tmp.getRuntime();
                }
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                writeResultsFile.flush();
            }
            else if (tmp.isSearchOver() || tmp.getHitLimit() || tmp.isTimeout()) {
                // print stuff for failure: search over, limit hit or timed out
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                ) + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                // A failure that hit the limit counts as having hit the maximum (the search stops
                // at it, after 10000 transitions).
                if (tmp.getHitLimit()) {
                    hitMax++;
                }
                totalNumOfTacticsInFailures += tmp.getNumTransitions();
                // Counts every failure kind (search over, limit hit, timeout), not only exhausted
                // searches.
                numSearchOver++;
                allRuntimes = allRuntimes + tmp.getRuntime();
                failRuntimes = failRuntimes + tmp.getRuntime();
                writeResultsFile.flush();

            }
            else if (tmp.isError()) {
                writeResultsFile.write("ERROR!\n");
                writeResultsFile.write(tmp.getErrMsg() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                ) + "\n\n");
                numErrors++;
                writeResultsFile.flush();
            }


        }
        writeResultsFile.flush();
        writeResultsFile.close();

    }

    /**
     * is the proof novel or was it discovered elsewhere?
     * @param proof
     * @param proofs
     * @return "reused1step" for a single step proof, the name of a proof that contains it, or "novel"
     */
    public String computeProofNovelty (LinkedList<String> proof, Vector<Proof> proofs) {

        // Elements are trimmed and joined with no separator.
        String foundProof = "";

        for (String el : proof) {

            foundProof += el.trim();
        }

        // Restores "|" and ":" and removes each "<origin=...>...<origin>" segment, including the
        // text between the tags.
        foundProof = foundProof.replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();

        // A single-element proof returns before any comparison, even when the training set is
        // empty.
        if (proof.size() == 1) {
            return "reused1step";
        }

        else {
            // Removing all whitespace makes the comparison ignore spacing.
            foundProof = foundProof.replaceAll("\\s+", "");

            for (Proof p : proofs) {

                String original = "";
                // Each training proof is rebuilt from its elements: one trailing ";" is dropped,
                // whitespace and origin segments are removed, and the pieces are joined.
                for (ProofElement pe : p.proof_elements) {
                    String elem = pe.toString();
                    if (elem.endsWith(";")) elem = elem.substring(0, elem.lastIndexOf(";"));
                    original += elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>", "");
                }

                // A substring test: a found "intro.auto." matches a training proof
                // "intro.auto.reflexivity.", whose name is returned. An empty proof makes
                // foundProof empty, which every string contains, so the first training proof's
                // name is returned, or "novel" when there are none.
                if (original.contains(foundProof)) {
                    return p.name.trim();
                }
            }
        }
        return "novel";


    }

    /**
     * Appends the totals after every per-theory section, so it must run after runExperiments, and
     * then prints the same figures to the console.
     */
    public void printResultsSummary() throws IOException {

        FileWriter writeResultsFile = new FileWriter(resultsFilename, true);

        writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
        double successTimeAvg;
        double failureTimeAvg;
        double allTimeAvg;
        // Rate over all counted lemmas; for example 3 successes, 1 failure and 0 errors give
        // 75.0%.
        writeResultsFile.write("SEPIA proved " + numSuccess + " out of " + (numSuccess + numSearchOver + numErrors) + " lemmas.  " +
                "Success rate of " + ((double)numSuccess/(numSuccess + numSearchOver + numErrors)) * 100 + "%" +
                "\n");
        writeResultsFile.write("There were " + numErrors + " errors.\n");
        writeResultsFile.write(numSearchOver + " proof attempts exhausted the automaton\n");
        if (numSuccess > 0) {
            // Integer division, so 7 tactics over 2 successes prints 3.
            writeResultsFile.write("On average, a proof was found after applying " + (totalNumOfTacticsInSuccess / numSuccess) + " tactics\n");
        }
        writeResultsFile.write("The longest proof consisted of " + longestProof + " tactics\n");
        writeResultsFile.write("There were " + shorterProofs + " shorter proofs found\n");
        writeResultsFile.write("Of the " + numSearchOver + " failures, " + hitMax + " of them used all " + limit + " tactics\n");
        writeResultsFile.write("There were " + reusedProofs + " reused proofs found\n");
        writeResultsFile.write("There were " + novelProofs + " novel proofs found\n");
        if (numSearchOver > 0) {
            writeResultsFile.write("Of the " + numSearchOver + " failures, the average number of tactics used was " + (totalNumOfTacticsInFailures / numSearchOver) + "\n");
        }
        // Averages are taken as doubles, then cast to whole milliseconds before formatting.
        successTimeAvg = (double)successRuntimes / numSuccess;
        failureTimeAvg = (double)failRuntimes / numSearchOver;
        // Errors carry no runtime, so they are left out of the any-attempt average.
        allTimeAvg = (double)allRuntimes / (numSearchOver + numSuccess);
        writeResultsFile.write("On average, a proof was found after " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)successTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg))
        )+ "\n");
        writeResultsFile.write("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)failureTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg))
        )+ "\n");
        writeResultsFile.write("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)allTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg))
        )+ "\n");
        writeResultsFile.write("The longest time to find a proof was " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(longestProofTime),
                TimeUnit.MILLISECONDS.toSeconds(longestProofTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(longestProofTime))
        )+ "\n");
        writeResultsFile.write("The shortest time to find a proof was " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(shortestProofTime),
                TimeUnit.MILLISECONDS.toSeconds(shortestProofTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(shortestProofTime))
        )+ "\n");
        writeResultsFile.write("There were " + proofsThatRepeatedTactics + " proofs containing repeated tactics\n");
        writeResultsFile.write("There were " + proofsThatLoopedStates + " proofs that repeated states\n");


        writeResultsFile.flush();

        writeResultsFile.close();

        // print the same info to console
        System.out.println("Results for experiments");
        System.out.println("SEPIA proved " + numSuccess + " out of " + (numSuccess + numSearchOver + numErrors) + " lemmas. " +
                "Success rate of " + ((double)numSuccess/(numSuccess + numSearchOver + numErrors)) * 100 + "%");
        System.out.println("There were " + numErrors + " errors.");
        System.out.println(numSearchOver + " proof attempts exhausted the automaton.");
        if (numSuccess > 0) {
            System.out.println("On average, a proof was found after applying " + (totalNumOfTacticsInSuccess / numSuccess) + " tactics");
        }
        System.out.println("The longest proof consisted of " + longestProof + " tactics");
        System.out.println("There were " + shorterProofs + " shorter proofs found");
        System.out.println("Of the " + numSearchOver + " failures, " + hitMax + " of them used all " + limit + " tactics");
        System.out.println("There were " + reusedProofs + " reused proofs found");
        System.out.println("There were " + novelProofs + " novel proofs found");
        if (numSearchOver > 0) {
            System.out.println("Of the " + numSearchOver + " failures, the average number of tactics used was " + (totalNumOfTacticsInFailures / numSearchOver));
        }
        System.out.println("On average, a proof was found after " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)successTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)successTimeAvg))
        ));
        System.out.println("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)failureTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)failureTimeAvg))
        ));
        System.out.println("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg),
                TimeUnit.MILLISECONDS.toSeconds((long)allTimeAvg) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)allTimeAvg))
        ));
        System.out.println("The longest time to find a proof was " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(longestProofTime),
                TimeUnit.MILLISECONDS.toSeconds(longestProofTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(longestProofTime))
        ));
        System.out.println("The shortest time to find a proof was " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(shortestProofTime),
                TimeUnit.MILLISECONDS.toSeconds(shortestProofTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(shortestProofTime))
        ));
        System.out.println("There were " + proofsThatRepeatedTactics + " proofs containing repeated tactics");
        System.out.println("There were " + proofsThatLoopedStates + " proofs that repeated states");
        System.out.println("");

    }


    /**
     * The three calls must stay in this order, because each step reads state the one before it
     * sets.
     */
    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {


        TheoryCrossValidator tcv = new TheoryCrossValidator();
        tcv.parseCommandLine(args);
        tcv.runExperiments();
        tcv.printResultsSummary();
        LOGGER.info("Theory Cross Validation Complete - results are in " + resultsFilename);


        // Needed to end the process, because the executor's worker thread is a non-daemon thread
        // and is never shut down.
        System.exit(0);

    }


}

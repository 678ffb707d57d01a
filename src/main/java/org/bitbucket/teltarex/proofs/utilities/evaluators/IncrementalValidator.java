/*
 * Runs an incremental proof-search evaluation over one or more proof script files. For each proof
 * after the first, it infers a state machine from the traces of the proofs before it and then
 * searches that machine for a proof of the current lemma. parseCommandLine fills the option
 * arrays. createExperiments builds one search per strategy, k and limit-or-timeout combination and
 * runs them on a single-thread executor. printLemmaSummary appends each outcome to a results file
 * per combination and updates that combination's StrategySummary, and printResultsSummary writes
 * the totals. main creates the shared static lists, and parseCommandLine must run before
 * createExperiments because FILES is read there.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.model.SimpleMachine;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.bitbucket.teltarex.proofs.io.CoqTheoryProcessor;
import org.bitbucket.teltarex.proofs.search.BreadthFirstEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ProofMapping;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.StrategySummary;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

public class IncrementalValidator {

    private static final Logger LOGGER = Logger.getLogger(IncrementalValidator.class.getName());
    /**
     * Paths of the proof scripts given with -datasets; parseCommandLine checks that each one
     * exists before it is kept.
     */
    private String[] FILES;
    private HashSet<String> theories;
    /**
     * createExperiments extends this prefix with each dataset's base name and then "_results";
     * each combination's file adds "_" and the summary id. For example, datasets A.v and B.v give
     * "incremental_AB_results", and strategy S with k 2 and limit 10 writes
     * "incremental_AB_results_S-2-10".
     */
    private String resultsFilename = "incremental_";
    /**
     * LIMITS, KVALS, STRATEGIES and TIMEOUTS keep the raw command-line strings; limits and k
     * values are parsed with Integer.parseInt only when a search is built, so a non-numeric value
     * fails there rather than during parsing.
     */
    private String[]LIMITS;
    private String[]KVALS;
    private String[]STRATEGIES;
    private String[]TIMEOUTS;
    private String traceName="trace_incremental_";
    private String modelName="model_incremental_";
    /**
     * Holds the proofs read from all datasets. The proof at index i is the lemma under test and
     * indices 0 to i-1 are its training set; it is also used to look up a lemma's original proof
     * by its name and id.
     */
    private CoqTheoryProcessor proofExtractor;
    /**
     * These static lists are created in main and shared across all lemmas. strategySummaries holds
     * one entry per distinct id of the form strategy-k-limit, and the per-lemma and final reports
     * both look entries up by that id.
     */
    private static List<ExperimentResult> allResults;
    private static List<ProofMapping> proofMappings;

    private static List<StrategySummary> strategySummaries;

    int ensembleProofs = 0;

    public static void main(String[] args) throws Exception {
        allResults = new ArrayList<>();
        proofMappings = new ArrayList<>();
        strategySummaries= new ArrayList<>();
        // Resetting before configure drops any appenders already attached to the root logger, so
        // configure adds a single console appender and log lines are not printed twice.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        IncrementalValidator iv = new IncrementalValidator();
        iv.parseCommandLine(args);
        iv.createExperiments();

    }

    /**
     * Reads the options into the fields. A ParseException, which includes a missing required
     * option, or a dataset path that does not exist prints a stack trace and ends the program with
     * status 1.
     */
    public void parseCommandLine(String[] args) {
        Options options = new Options();


        // OptionBuilder keeps its settings in static state that create consumes and resets, so
        // each group of builder calls must stay together, directly before its create call.
        OptionBuilder.withArgName("datasets");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("proof scripts to perform experiments on");
        // datasets, kvals and strategies are required, so parse throws a ParseException when any
        // of them is absent; limits and timeouts are optional and may each stay null.
        OptionBuilder.isRequired(true);
        Option data = OptionBuilder.create("datasets");

        Option help = new Option("help", "print this message");

        OptionBuilder.withArgName("timeouts");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the timeouts for the search");
        Option timeouts = OptionBuilder.create("timeouts");


        OptionBuilder.withArgName("limits");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the limits for the search");
        Option limits = OptionBuilder.create("limits");

        OptionBuilder.withArgName("kvals");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the values of k for experiments");
        OptionBuilder.isRequired(true);
        Option kvals = OptionBuilder.create("kvals");

        OptionBuilder.withArgName("strategies");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide any strategies for the experiments");
        OptionBuilder.isRequired(true);
        Option strategies= OptionBuilder.create("strategies");

        options.addOption(data);
        options.addOption(help);
        options.addOption(limits);
        options.addOption(kvals);
        options.addOption(strategies);
        options.addOption(timeouts);


        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, args);
            // Printing help does not stop the method, and the remaining options are still read
            // afterward.
            if (line.hasOption("help") || !line.hasOption("datasets")) {
                // automatically generate the help statement
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("IncrementalValidator", options);

            }
            if (line.hasOption("datasets")) {
                FILES = line.getOptionValues("datasets");
                for (String s : FILES) {
                    File f = new File(s);
                    // A missing dataset aborts option parsing; the exception is printed and the
                    // program stops with status 1.
                    if (!f.exists()) {
                        throw new FileNotFoundException(s);
                    }
                    LOGGER.debug("Working with " + s);
                }
            }

            if (line.hasOption("kvals")) {
                KVALS = line.getOptionValues("kvals");
                LOGGER.info("kvals are: " + Arrays.toString(KVALS));

            }

            if(line.hasOption("limits")) {
                LIMITS = line.getOptionValues("limits");
                LOGGER.info("limits are: " + Arrays.toString(LIMITS));
            }

            // Strategies that do not match the toString of a Configuration.Strategy constant are
            // dropped. The for-each loop walks the array it started with, so replacing STRATEGIES
            // inside the loop does not disturb the iteration. For example, the input {"A", "Z"}
            // where only A is a constant leaves {"A"}; if every name is dropped the array is empty
            // and no searches are built.
            if(line.hasOption("strategies")) {
                STRATEGIES = line.getOptionValues("strategies");
                Configuration.Strategy[] possConfigs = Configuration.Strategy.values();
                ArrayList<String> permittedStrats = new ArrayList<>();
                for(Configuration.Strategy st:possConfigs){
                    permittedStrats.add(st.toString());
                }
                for(String inputStrategy : STRATEGIES){
                    if(!permittedStrats.contains(inputStrategy)){
                        STRATEGIES = (String[]) ArrayUtils.removeElement(STRATEGIES, inputStrategy);
                    }
                }
                LOGGER.info("input strategies: " + Arrays.toString(STRATEGIES));
            }
            
            if(line.hasOption("timeouts")) {
                TIMEOUTS = line.getOptionValues("timeouts");
                LOGGER.info("Using timeouts : " + Arrays.toString(TIMEOUTS));
            }


        } catch (ParseException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }


    }

    /**
     * Reads every dataset, then for each lemma in turn writes the training traces, infers one
     * machine per combination and runs the searches, reporting after each lemma. The method ends
     * the process with System.exit(0) after the final summary.
     */
    public void createExperiments() throws IOException, InterruptedException, ExecutionException {
        LOGGER.debug("Setting Up Experiments");
        // This is the single shared Configuration; the loops below overwrite its STRATEGY,
        // PREFIX_CLOSED and K fields before each inference.
        Configuration c = Configuration.getInstance();
        proofExtractor = new CoqTheoryProcessor();
        HashSet<String> theories = new HashSet<>();
        for(String fn : FILES) {
            File f = new File(fn);
            if(f.exists()){
                System.out.println(f.getName() + " exists");
                // The text before the last dot becomes both the theory name and the part added to
                // the filenames. For example, "Lists.v" gives "Lists". A name with no dot, or with
                // a dot only at position 0, keeps its full name but adds the empty string as its
                // theory.
                String name = f.getName();
                int pos = name.lastIndexOf(".");
                String theory = "";
                if (pos > 0) {
                    theory = name.substring(0, pos);
                    name = name.substring(0, pos);
                }
                theories.add(theory);
                resultsFilename += name;
                traceName = traceName + name + "_";
                modelName = modelName + name + "_";
                // generatePrevious and readProofsFromFile both run on each file, in that order;
                // the loop below reads proofExtractor.proofs only after all files have been
                // processed.
                proofExtractor.generatePrevious(f);
                proofExtractor.readProofsFromFile(f);
            }
        }
            resultsFilename += "_results";
            LOGGER.debug(proofExtractor.proofs.size() + " proofs read");
            // With a single worker thread, invokeAll runs one lemma's searches one after another,
            // and it returns only after all of them have finished.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
            // Starting at 1 keeps the training set non-empty, so the first proof is only ever used
            // for training. For example, with three proofs, lemma 1 is trained on [0] and lemma 2
            // on [0, 1].
            for(int i = 1; i < proofExtractor.proofs.size(); i++){
                Proof p = proofExtractor.proofs.get(i);
                List<Proof> trainingSet = proofExtractor.proofs.subList(0, i);
                // Flushing before redirecting keeps pending console output from landing in the
                // trace file. System.out is restored straight after printTypes and the training
                // traces are written, so later prints go to the console again.
                System.out.flush();
                PrintStream orig = System.out;
                // FileOutputStream truncates tmp_trace, so each lemma's trace file holds only its
                // own training set.
                PrintStream out = new PrintStream(new FileOutputStream("tmp_trace"));
                System.setOut(out);
                proofExtractor.printTypes();
                for(Proof ts:trainingSet){
                    System.out.println(ts.getTrace());
                }
                out.close();
                System.setOut(orig);
                // The file just written is read back with the configured tokenizer, giving the
                // positive traces that every inference for this lemma uses.
                TraceSet posSet = TraceReader.readTraceFile("tmp_trace", c.TOKENIZER);
                List<Callable<ExperimentResult>> callables = new LinkedList<>();
                //first create experiments for limits
                if(LIMITS != null) {
                    // Each strategy, k and limit combination gets its own inference run because
                    // the shared Configuration instance is mutated before each call; KVALS and
                    // STRATEGIES are required options, so they are set here.
                    for (int k = 0; k < KVALS.length; k++) {
                        for (int l = 0; l < LIMITS.length; l++) {
                            for (int s = 0; s < STRATEGIES.length; s++) {
                                // Each summary id is created once across all lemmas: the first
                                // lemma adds it and later lemmas find it already present.
                                if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l])) {
                                    StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l]);
                                    strategySummaries.add(sum);
                                }
                                c.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                                c.PREFIX_CLOSED = true;
                                c.K = Integer.parseInt(KVALS[k]);
                                // The measured time covers only getInference and infer, and it is
                                // stored on the search as its inference time.
                                long startInference = System.currentTimeMillis();
                                AbstractMerger inference = Mint.getInference(posSet);
                                Machine m = inference.infer();
                                long endInference = System.currentTimeMillis();
                                long inferenceTime = endInference-startInference;
                                System.out.println("model inferred in " + inferenceTime + " milliseconds");
                                Machine mnew = new SimpleMachine();
                                mnew.setAutomaton(m.getAutomaton().clone());

                                // The limit is parsed to an int here, whereas the timeout block
                                // passes its value through as a string.
                                BreadthFirstEvaluationProofSearch search = new BreadthFirstEvaluationProofSearch(mnew, theories, Integer.parseInt(LIMITS[l]), p.getId());
                                search.setLemma(p.lemmaStatement);
                                search.setLemmaName(p.name.trim());
                                search.setTheory(p.getTheory().trim());
                                // This label must produce the same text as the summary id built
                                // above. printLemmaSummary uses the result's strategy both to find
                                // the StrategySummary and to name the results file it appends to.
                                search.setStrategy(c.STRATEGY.toString() + "-" + Integer.parseInt(KVALS[k])+ "-" + LIMITS[l]);
                                search.setInferenceTime(inferenceTime);
                                System.out.println(search.getStrategy());
                                // Apostrophes in the lemma name become "prime". For example, lemma
                                // "foo'" with id 3 gives prev_fooprime_3.v. The file is written
                                // only if it is absent, so every combination for the same lemma
                                // shares one copy, and deleteOnExit removes it when the JVM exits
                                // through System.exit.
                                File prev = new File("prev_" + p.name.trim().replaceAll("'", "prime") + "_" + p.getId() + ".v");
                                if(!prev.exists()){
                                    prev.createNewFile();
                                    prev.deleteOnExit();
                                    PrintWriter prevOut = new PrintWriter(prev);
                                    prevOut.println(p.getPrevious());
                                    prevOut.close();
                                }
                                callables.add(search);

                            }
                        }
                    }
                }
                //then create experiments for timeouts
                if(TIMEOUTS != null) {
                    for (int k = 0; k < KVALS.length; k++) {
                        for (int l = 0; l < TIMEOUTS.length; l++) {
                            for (int s = 0; s < STRATEGIES.length; s++) {
                                if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + TIMEOUTS[l])) {
                                    StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + TIMEOUTS[l]);
                                    strategySummaries.add(sum);
                                }
                                c.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                                c.PREFIX_CLOSED = true;
                                c.K = Integer.parseInt(KVALS[k]);
                                long startInference = System.currentTimeMillis();
                                AbstractMerger inference = Mint.getInference(posSet);
                                Machine m = inference.infer();
                                long endInference = System.currentTimeMillis();
                                long inferenceTime = endInference-startInference;
                                System.out.println("model inferred in " + inferenceTime + " milliseconds");
                                Machine mnew = new SimpleMachine();
                                mnew.setAutomaton(m.getAutomaton().clone());
                                BreadthFirstEvaluationProofSearch search = new BreadthFirstEvaluationProofSearch(mnew, theories, TIMEOUTS[l], p.getId());
                                search.setLemma(p.lemmaStatement);
                                search.setLemmaName(p.name.trim());
                                search.setTheory(p.getTheory().trim());
                                search.setStrategy(c.STRATEGY.toString() + "-" + Integer.parseInt(KVALS[k]) + "-"+ TIMEOUTS[l]);
                                search.setInferenceTime(inferenceTime);
                                System.out.println(search.getStrategy());
                                File prev = new File("prev_" + p.name.trim().replaceAll("'", "prime") + "_" + p.getId() + ".v");
                                if (!prev.exists()) {
                                    prev.createNewFile();
                                    prev.deleteOnExit();
                                    PrintWriter prevOut = new PrintWriter(prev);
                                    prevOut.println(p.getPrevious());
                                    prevOut.close();
                                }
                                callables.add(search);
                            }
                        }
                    }
                }
                LOGGER.debug(callables.size());
                LOGGER.debug(strategySummaries.size());
                // invokeAll blocks until every search has completed and returns the futures in the
                // same order as the callables.
                List<Future<ExperimentResult>> futures = executor.invokeAll(callables);
                // Passing i lets printLemmaSummary recognise the first tested lemma, for which it
                // resets the per-combination results files.
                printLemmaSummary(futures, i, trainingSet);

            }
            } finally {
                // shutdownNow in the finally block stops the worker thread even when a search or a
                // report throws.
                executor.shutdownNow();
            }
            printResultsSummary();
            System.exit(0);
    }

    /**
     * Appends one entry per search result to the file named by that result's strategy and updates
     * the matching StrategySummary's counters. It runs once per tested lemma, in lemma order.
     */
    public void printLemmaSummary(List<Future<ExperimentResult>> results, int f, List<Proof> training) throws IOException, ExecutionException, InterruptedException {
        // f is 1 only for the first tested lemma. By then every summary for this run exists, so
        // each results file is deleted and recreated empty, and later lemmas append to it instead
        // of to content left by an earlier run.
        if(f==1) {
            for (StrategySummary ss : strategySummaries) {
                String newResFilename = resultsFilename+"_"+ss.getId();
                File newResFile = new File(newResFilename);
                if(newResFile.exists()){
                    newResFile.delete();
                }
                if(!newResFile.exists()){
                    newResFile.createNewFile();
                }
            }
        }
        for (Future<ExperimentResult> res : results) {
            // get rethrows an exception thrown by a search as an ExecutionException, which ends
            // the whole run.
            ExperimentResult tmp = res.get();
            allResults.add(tmp);
            // Proofs are looked up by the key lemma name + "_" + id, built from the trimmed name
            // in the same way as when the search was set up.
            Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim() + "_" + tmp.getId());
            // getStrategySummary returns null when no summary has this id.
            StrategySummary ss = getStrategySummary(tmp.getStrategy());
            // The file is opened in append mode and closed in each outcome branch, and after them
            // for a result in none of these states.
            FileWriter writeResultsFile = new FileWriter(resultsFilename+"_"+tmp.getStrategy(), true);
            writeResultsFile.write("Results for lemma "+tmp.getLemmaName() +": " + tmp.getLemmaStatement() + "\n");
            if (tmp.isSuccess()) {
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                if (tmp.getProofLength() > ss.longestProof) {
                    ss.longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal()+"]\n");

                // diff is the number of elements in the original proof minus the length of the
                // proof that was found. For example, an original of 5 elements and a found proof
                // of 3 give diff 2; this adds one shorter proof and raises mostReducedProofLength
                // to 2 if it was lower.
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    writeResultsFile.write("Shorter proof found for lemma "+tmp.getLemmaName() +" by " + diff + " tactics\n");
                    ss.shorterProofs++;
                    if (diff > ss.mostReducedProofLength) {
                        ss.mostReducedProofLength = diff;
                    }
                }
                writeResultsFile.write("Shorter Proof Found? " + (diff > 0 ? "yes\n" : "no\n"));
                ss.numSuccess++;
                ss.totalNumOfTacticsInSuccess += tmp.getNumTransitions();
                // computeProofNovelty returns "novel", "reused1step", or the name of the first
                // training proof whose text starts with the found proof. Any result other than
                // "novel" counts as reused, so novelProofs plus reusedProofs stays equal to
                // numSuccess, which the check below logs when it does not hold.
                if (computeProofNovelty(tmp.getProof(), training).equals("novel")) {
                    ss.novelProofs++;
                    writeResultsFile.write("This is a novel proof\n");

                } else if (computeProofNovelty(tmp.getProof(), training).equals("reused1step")) {
                    ss.reusedProofs++;
                    writeResultsFile.write("Single step proof reused\n");

                } else {
                    ss.reusedProofs++;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                if(ss.numSuccess != (ss.novelProofs + ss.reusedProofs)){
                    LOGGER.error("Numbers dont add up");
                }
                // Minutes are the whole minutes of the runtime, and seconds are the remainder
                // after them. For example, 125000 ms gives 2 min and 125 − 120 = 5 sec.
                writeResultsFile.write("proof search time: " +String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                )+"\n\n");

                ss.allRuntimes += tmp.getRuntime();

                ss.successRuntimes += tmp.getRuntime();
                if (tmp.getRuntime() > ss.longestProofTime) {
                    ss.longestProofTime = tmp.getRuntime();
                }
                // The first success always sets shortestProofTime, whatever the field held before,
                // and later successes set it only when their runtime is lower.
                if (ss.numSuccess == 1 || tmp.getRuntime() < ss.shortestProofTime) {
                    ss.shortestProofTime = tmp.getRuntime();
                }

                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isSearchOver() || tmp.getHitLimit() || tmp.isTimeout()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal()+"]\n");
                writeResultsFile.write("Proof search time: " +String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                )+"\n\n");
                // A failure counts as using all of the limit when its search hit the tactic limit or
                // the timeout.
                if(tmp.getHitLimit() || tmp.isTimeout()){
                    ss.hitMax++;
                }
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numSearchOver++;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();

                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isError()) {
                writeResultsFile.write("ERROR!\n");
                writeResultsFile.write(tmp.getErrMsg() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal()+"]\n");
                writeResultsFile.write("Proof effort time: " +String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()))
                )+"\n\n");
                ss.numErrors++;
                writeResultsFile.flush();
                writeResultsFile.close();
            }
            writeResultsFile.close();
        }
    }

     /**
      * Linear scan of strategySummaries that compares ids by string equality.
      */
     public boolean alreadyGeneratedStrategySummary(String s) {
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().equals(s)) return true;
        }
        return false;
    }

    /**
     * Returns the first summary whose id equals s, or null if none does.
     */
    public StrategySummary getStrategySummary(String s){
         for (StrategySummary ss: strategySummaries){
             if(ss.getId().equals(s)) return ss;
         }
        return null;
     }

    /**
     * Turns the found proof into one comparison string. Each element is trimmed and appended, and
     * when an element ends with ";" the last ";" of the accumulated text, which is that one, is
     * removed. The text then has <bar> replaced by "|" and <colon> by ":", origin tags stripped,
     * and all whitespace removed. For example, ["intro x;", " auto. "] becomes "introxauto.". A
     * one-element proof returns "reused1step" before any comparison.
     */
    public String computeProofNovelty(LinkedList<String> proof, List<Proof> proofs) {
        String foundProof = "";
        for (String el : proof) {
            foundProof += el.trim();
            if (el.trim().endsWith(";")) {
                foundProof = foundProof.substring(0, foundProof.lastIndexOf(";"));
            }
        }
        foundProof = foundProof.replaceAll("<bar>", "|").replaceAll("<colon>", ":").replaceAll("<origin=(.*?)>(.*?)<origin>", "").trim();

        if (proof.size() == 1) {
            return "reused1step";
        } else {
            foundProof = foundProof.replaceAll("\\s+", "");
        }
        // Each training proof is flattened the same way, without the <bar> and <colon>
        // replacements, and checked in training order to see whether it starts with the found
        // text. For example, a found "introxauto." matches a training proof flattened to
        // "introxauto.reflexivity.". With an empty found proof, the empty string is a prefix of
        // any text, so the first training proof matches; with no training proofs the result is
        // "novel".
        for (Proof p : proofs) {
            String original = "";
            for (ProofElement pe : p.proof_elements) {
                String elem = pe.toString();
                if (elem.endsWith(";")) {
                    elem = elem.substring(0, elem.lastIndexOf(";"));
                }
                original += elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>", "");
            }
            if (original.startsWith(foundProof)) {
                return p.name.trim();
            }
        }
        return "novel";


    }


    /**
     * Appends the totals for each summary to its results file and prints the same figures to the
     * console. It runs once, after every lemma has been processed.
     */
    public void printResultsSummary() throws IOException {
        for (StrategySummary ss : strategySummaries) {
            String newResFilename = resultsFilename+"_"+ss.getId();
            FileWriter writeResultsFile = new FileWriter(newResFilename, true);
            // The limit is the last run of digits in the id, found by reversing the id, matching
            // the first digit run and reversing that back. For example, "S-2-10" reverses to
            // "01-2-S", matches "01" and gives 10. An id with no digits leaves the limit at 0.
            int limit=0;
            Pattern p = Pattern.compile("([0-9]+)");
            Matcher m = p.matcher(new StringBuilder(ss.getId()).reverse());
            if(m.find()){
                limit = Integer.parseInt(new StringBuilder(m.group(1)).reverse().toString());
            }
            if((ss.novelProofs + ss.reusedProofs) != (ss.numSuccess)){
                LOGGER.error("Mismatched Number of reused and novel");
            }
            writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
            // The lemma count is the sum of the five outcome counters. For example, 3 successes
            // out of 4 print 75.0%, and with no outcomes the rate is a division of 0.0 by 0, which
            // prints NaN.
            writeResultsFile.write("EFSMProver proved " + ss.numSuccess + " out of " + (ss.numErrors + ss.numHitLimit + ss.numSearchOver + ss.numSuccess + ss.numTimeouts) + " lemmas.  Success rate of " + ((ss.numSuccess * 1.0) / (ss.numErrors + ss.numHitLimit + ss.numSearchOver + ss.numSuccess + ss.numTimeouts)) * 100 + "%" + "\n");
            writeResultsFile.write("There were " + ss.numErrors + " errors.\n");
            writeResultsFile.write(ss.numSearchOver + " proof attempts exhausted the automaton\n");
            if(ss.numSuccess > 0) {
                writeResultsFile.write("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics\n");
            }
            writeResultsFile.write("The longest proof consisted of " + ss.longestProof + " tactics\n");
            writeResultsFile.write("There were " + ss.shorterProofs + " shorter proofs found\n");
            writeResultsFile.write("The most reduced proof was by " + ss.mostReducedProofLength + " tactics\n");
            writeResultsFile.write("Of the "+ss.numSearchOver+" failures, "+ss.hitMax +" of them used all "+ limit +" tactics\n");
            writeResultsFile.write("There were "+ss.reusedProofs + " reused proofs found\n");
            writeResultsFile.write("There were "+ss.novelProofs + " novel proofs found\n");
            if (ss.numSearchOver > 0) {
                writeResultsFile.write("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + (ss.totalNumOfTacticsInFailures / ss.numSearchOver) + "\n");
            }

            // These are double divisions, so a zero count gives NaN rather than an exception.
            // Casting NaN to long gives 0, so, for example, a summary with no successes reports an
            // average of 0 min, 0 sec. The overall average leaves out errors in both its runtime
            // total and its count.
            double successTimeAvg = ((double) ss.successRuntimes) / ss.numSuccess;
            double failureTimeAvg = ((double)ss.failRuntimes) / ss.numSearchOver;
            double allTimeAvg = ((double) ss.allRuntimes) / (ss.numSearchOver + ss.numSuccess);
            writeResultsFile.write("On average, a proof was found after "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))
            )+"\n");
            writeResultsFile.write("On average, a failed proof attempt took "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))
            )+"\n");
            writeResultsFile.write("On average, any (success or failure) proof attempt took "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))
            )+"\n");

            writeResultsFile.write("The longest time to find a proof was "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))
            )+"\n");
            writeResultsFile.write("The shortest time to find a proof was "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))
            )+"\n");

            writeResultsFile.flush();
            writeResultsFile.close();
            System.out.println("Results for "+ss.getId()+" experiments");
            // The console rate divides by every proof that was read, including the first one,
            // which is only ever used for training. Its percentage can therefore differ from the
            // one written to the file.
            System.out.println("EFSMProver proved " + ss.numSuccess + " out of " + proofExtractor.proofs.size() + " lemmas. Success rate of " + (((ss.numSuccess * 1.0) / proofExtractor.proofs.size())) * 100 + "%");
            System.out.println("There were " + ss.numErrors + " errors.");
            System.out.println(ss.numSearchOver + " proof attempts exhausted the automaton.");
            if (ss.numSuccess > 0) {
                System.out.println("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics");
            }
            System.out.println("The longest proof consisted of " + ss.longestProof + " tactics");
            System.out.println("There were " + ss.shorterProofs + " shorter proofs found");
            System.out.println("The most reduced proof was by " + ss.mostReducedProofLength + " tactics");
            System.out.println("Of the "+ss.numSearchOver+" failures, "+ss.hitMax +" of them used all "+ limit +" tactics");
            System.out.println("There were "+ss.reusedProofs + " reused proofs found");
            System.out.println("There were "+ss.novelProofs + " novel proofs found");
            if (ss.numSearchOver > 0)
                System.out.println("Of the " + ss.numSearchOver + " failures, the average number of tactics used was " + (ss.totalNumOfTacticsInFailures / ss.numSearchOver));


            System.out.println("On average, a proof was found after "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))
            ));
            System.out.println("On average, a failed proof attempt took "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))
            ));
            System.out.println("On average, any (success or failure) proof attempt took "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))
            ));

            System.out.println("The longest time to find a proof was "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))
            ));
            System.out.println("The shortest time to find a proof was "+String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))
            ));
            System.out.println("");
        }
    }

}

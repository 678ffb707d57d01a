/*
 * Runs cross-validation experiments that search for proofs of the lemmas in theory files, using a
 * state machine inferred from the other lemmas' proofs. main creates the shared static
 * collections, parseCommandLine fills the configuration fields, and createExperiments handles each
 * file in turn. For each file it extracts the proofs and splits them into folds. It writes each
 * fold's training proofs as a trace file, infers a machine per strategy and k, and queues one
 * search per test lemma, search type and comparator. Each file's searches run together on a thread
 * pool; printFoldSummaryUpdated tallies their results into StrategySummary objects, and
 * printResultsSummary reports every summary once all files are done.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.apache.commons.io.FilenameUtils;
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
import org.bitbucket.teltarex.proofs.search.BestFirstEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.search.BreadthFirstEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.search.DepthFirstEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.StrategySummary;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

/**
 * A tool to facilitate running multiple experiments with different configurations
 *
 */
public class IntegratedEvaluator {
    /**
     * Class-wide log4j logger; main resets log4j and installs a basic console configuration before
     * anything is logged, so these messages go to the console.
     */
    private static final Logger LOGGER = Logger.getLogger(IntegratedEvaluator.class.getName());
    /**
     * Paths from the required -theories option, kept in command-line order. After a successful
     * parse this is non-null, and createExperiments works through the paths one by one, skipping
     * any that does not exist on disk.
     */
    private String[] FILES;
    /**
     * Zero gives every proof its own fold; a positive n splits the proofs into at most n
     * consecutive folds. A negative value matches neither fold-building branch in
     * createExperiments, so that file gets no folds and no searches. The number is also the second
     * dash-separated field of every strategy id.
     */
    private int NUM_FOLDS = 0; //defaults to leave one out
    /**
     * Size of the fixed pool that runs every queued search. Executors.newFixedThreadPool throws
     * IllegalArgumentException for values below one, before any theory file is read.
     */
    private int NUM_THREADS = 1;
    /**
     * Left null whenever -timeouts is also given, in which case parseCommandLine ends the run.
     * Each entry is passed through Integer.parseInt for every search built, and its text is the
     * field after k in strategy ids. createExperiments runs its limit loop only while this is
     * non-null.
     */
    private String[] LIMITS; //limit on the number of tactic applications in a proof search
    /**
     * Timeout texts such as 5s are handed unparsed to each search constructor and placed after k
     * in strategy ids. At most one of this and LIMITS is non-null after parsing; if both stay
     * null, no search is ever queued and only empty summaries are reported.
     */
    private String[] TIMEOUTS;
    /**
     * After parsing, this holds only entries equal to the toString of a Configuration.Strategy
     * constant. createExperiments reads its length inside the limit and timeout loops, so it must
     * be given whenever limits or timeouts are; an empty array after filtering yields no summaries
     * and no searches.
     */
    private String[] STRATEGIES;
    /**
     * Entries are compared exactly with breadth, depth and best. Any other text still gets a
     * StrategySummary in createExperiments but never gets a search, so its summary reports zero
     * attempts.
     */
    private String[] SEARCH_TYPES;
    /**
     * Values of k, as typed. Summary ids embed the raw text, while search strategy strings embed
     * Integer.parseInt of it. The two ids match only for plain decimal text such as 2; text such
     * as 02 gives a search strategy string that getStrategySummary cannot find.
     */
    private String[] KVALS;
    /**
     * Read only for best-first search; parseCommandLine stops the run when best is requested
     * without this option. Each comparator gets its own search and its own summary id, ending in
     * an underscore and the comparator name, for example ...-best_lesssubgoals.
     */
    private String[] COMPARATORS;
    /**
     * One StrategySummary per distinct strategy id, shared across all theory files and found by
     * linear scans on getId. Entries are appended only from the thread running createExperiments.
     * Counters are updated only after invokeAll returns, so the pool threads never touch this
     * list.
     */
    private static List<StrategySummary> strategySummaries;
    /**
     * Trimmed lines of the -targetlemmas file. When non-empty, only test proofs whose name, an
     * underscore and id appear here are searched. The name is taken untrimmed in that check, so a
     * name with surrounding whitespace never matches a trimmed line.
     */
    private static List<String> targetLemmas;
    /**
     * Maps a trimmed lemma name, an underscore and its id to the training set of the fold in which
     * that proof was tested. printFoldSummaryUpdated reads it to classify proof novelty. A file's
     * entries are all consumed before the next file's folds are built.
     */
    private static HashMap<String, Vector<Proof>> trainingLookup;
    /**
     * Empty means no filtering; otherwise only the test proof whose untrimmed name, an underscore
     * and id equal this text is searched. This filter applies on top of the target-lemma filter.
     */
    private String debugLemma = "";
    /**
     * Set by the -verbose flag, which takes no value; when true every queued search gets
     * setVerbose(true).
     */
    private boolean verboseMode = false;


    /**
     * Entry point. The static collections must exist before parseCommandLine, because
     * processTargetLemmas adds into targetLemmas during parsing. The final System.exit(0) ends the
     * JVM, which also runs the deleteOnExit requests for the fold trace files and the prev_ files.
     */
    public static void main(String args[]) throws IOException, ExecutionException, InterruptedException {
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        strategySummaries = new ArrayList<>();
        targetLemmas = new LinkedList<>();
        trainingLookup = new HashMap<>();
        IntegratedEvaluator eval = new IntegratedEvaluator();
        eval.parseCommandLine(args);
        eval.createExperiments();
        System.exit(0);

    }


    /**
     * Reads the options into the fields. The run stops via System.exit(0) when both limits and
     * timeouts are given, when best search is requested without comparators, and when the target
     * lemma file is missing. On a parse error the usage text is printed and the run stops with
     * status 1.
     */
    public void parseCommandLine(String args[]) throws IOException {

        // OptionBuilder keeps its settings in static state that each create call consumes and
        // resets. The calls configuring one option must therefore stay together, directly before
        // that option's create, and no other option may be built in between.
        Options options = new Options();
        // hasArgs lets the option take several space-separated values, for example -theories A.v
        // B.v, which getOptionValues returns as an array.
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("theories");
        OptionBuilder.withDescription("theory files to evaluate");
        // With isRequired, parsing without -theories throws a ParseException
        // (MissingOptionException), which leads to the usage text and exit status 1 below.
        OptionBuilder.isRequired();
        Option theories = OptionBuilder.create("theories");
        // hasArg takes exactly one value, read later with getOptionValue and parsed as an integer.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("folds");
        OptionBuilder.withDescription("number of folds to use in experiments");
        Option folds = OptionBuilder.create("folds");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("threads");
        OptionBuilder.withDescription("number of threads to use in experiments");
        Option threads = OptionBuilder.create("threads");
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("limits");
        OptionBuilder.withDescription("number of tactics to apply in experiments - can be muiltiple");
        Option limits = OptionBuilder.create("limits");
        OptionBuilder.hasArgs();
        OptionBuilder.withArgName("timeouts");
        OptionBuilder.withDescription("sspace-seperated list of timeouts e.g. 5s 10s");
        Option timeouts = OptionBuilder.create("timeouts");
        // withArgName and hasArgs may come in either order, because the builder only gathers
        // settings until create is called.
        OptionBuilder.withArgName("kvals");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the values of k for experiments");
        Option kvals = OptionBuilder.create("kvals");
        OptionBuilder.withArgName("strategies");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide any strategies for the experiments");
        Option strategies = OptionBuilder.create("strategies");
        OptionBuilder.withArgName("searchtype");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("types of search to perform - currently [breadth, depth, best]");
        Option searchtypes = OptionBuilder.create("searchtype");
        OptionBuilder.withArgName("comparators");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("comparator to use in best first search - [lesssubgoals, smallcontext, largecontext]");
        Option comparator = OptionBuilder.create("comparators");
        OptionBuilder.withArgName("targetlemmas");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Lemmas to focus on in this evaluation");
        Option targets = OptionBuilder.create("targetlemmas");
        OptionBuilder.withArgName("debuglemma");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of a lemma to debug the proof attempt");
        Option debug = OptionBuilder.create("debuglemma");
        // No hasArg call here, so -verbose is a plain flag whose presence alone is checked.
        OptionBuilder.withArgName("verbose");
        OptionBuilder.withDescription("signifies if verbose mode is desired");
        Option verbose = OptionBuilder.create("verbose");

        options.addOption(theories);
        options.addOption(folds);
        options.addOption(threads);
        options.addOption(timeouts);
        options.addOption(limits);
        options.addOption(kvals);
        options.addOption(strategies);
        options.addOption(searchtypes);
        options.addOption(comparator);
        options.addOption(targets);
        options.addOption(debug);
        options.addOption(verbose);
        // GnuParser handles the single-dash multi-letter option names defined above.
        CommandLineParser parser = new GnuParser();


        try {
            // Options not given leave their fields at their defaults: zero folds, one thread, null
            // arrays, an empty debug lemma and no verbose output.
            CommandLine line = parser.parse(options, args);
            if (line.hasOption("theories")) {
                FILES = line.getOptionValues("theories");
            }
            if (line.hasOption("folds")) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
                // not a ParseException and so escapes this method and main.
                NUM_FOLDS = Integer.parseInt(line.getOptionValue("folds"));
                LOGGER.info("Using " + NUM_FOLDS + " folds for experiments");
            }
            if (line.hasOption("threads")) {
                NUM_THREADS = Integer.parseInt(line.getOptionValue("threads"));
                LOGGER.info("Using " + NUM_THREADS + " in experiments");
            }
            // These three checks together allow at most one of limits and timeouts. When both are
            // absent, LIMITS and TIMEOUTS stay null and createExperiments queues nothing.
            if (line.hasOption("limits") && !line.hasOption("timeouts")) {
                LIMITS = line.getOptionValues("limits");
                LOGGER.info("limits are: " + Arrays.toString(LIMITS));
            }
            if (!line.hasOption("limits") && line.hasOption("timeouts")) {
                TIMEOUTS = line.getOptionValues("timeouts");
                LOGGER.info("timeouts are: " + Arrays.toString(TIMEOUTS));
            }
            // Stops the run with status 0 even though this is an input error, so scripts checking
            // the exit status see success.
            if (line.hasOption("limits") && line.hasOption("timeouts")) {
                LOGGER.error("Cannot use both timeouts and search limits");
                System.exit(0);
            }
            if (line.hasOption("strategies")) {
                STRATEGIES = line.getOptionValues("strategies");
                // Builds the allowed names from the toString of every Configuration.Strategy
                // constant.
                Configuration.Strategy[] possConfigs = Configuration.Strategy.values();
                ArrayList<String> permittedStrats = new ArrayList<>();
                for(Configuration.Strategy st : possConfigs){
                    permittedStrats.add(st.toString());
                }
                // The for-each keeps iterating the array it started with; removeElement returns a
                // new array without the first match, so reassigning STRATEGIES does not disturb
                // the loop. A value given twice and invalid is reached twice and so removed twice.
                for (String inputStrategy: STRATEGIES) {
                    if (!permittedStrats.contains(inputStrategy)) {
                        STRATEGIES = (String[]) ArrayUtils.removeElement(STRATEGIES, inputStrategy);
                    }
                }
                LOGGER.info("input strategies: " + Arrays.toString(STRATEGIES));

            }
            // Search types are not validated here; unknown values are simply ignored when searches
            // are built.
            if (line.hasOption("searchtype")) {
                SEARCH_TYPES = line.getOptionValues("searchtype");
                LOGGER.info("search types: " + Arrays.toString(SEARCH_TYPES));
            }
            if (line.hasOption("kvals")) {
                KVALS = line.getOptionValues("kvals");
                LOGGER.info("kvals are: " + Arrays.toString(KVALS));
            }
            if (line.hasOption("comparators")) {
                COMPARATORS = line.getOptionValues("comparators");
                LOGGER.info("using comparators: " + Arrays.toString(COMPARATORS));
            }
            // processTargetLemmas ends the run when the file does not exist.
            if (line.hasOption("targetlemmas")) {
                processTargetLemmas(line.getOptionValue("targetlemmas"));
            }
            if (line.hasOption("debuglemma")) {
                // Compared later with a proof's untrimmed name, an underscore and its id, for
                // example lemma_3.
                debugLemma =  line.getOptionValue("debuglemma");
            }
            if (line.hasOption("verbose")) {
               verboseMode = true;
            }
            // Checked only after every option has been read, so -comparators is known when best
            // search appears among the search types.
            if (line.hasOption("searchtype")) {
                String[] tmpSearches = line.getOptionValues("searchtype");
                boolean containsBest = false;
                for (String st : tmpSearches) {
                    if (st.equals("best")) {
                        containsBest = true;
                    }
                }
                if (containsBest) {
                    if (!line.hasOption("comparators")) {
                        LOGGER.info("No comparator selected");
                        // Ends the run with status 0 when best is requested without -comparators,
                        // since the best-first loops read COMPARATORS.length.
                        System.exit(0);
                    }
                }

            }


        } catch (ParseException e) {
            // Reached for unknown options, missing values or a missing -theories; the usage text
            // is printed under the name ExperimentDriver before exiting with status 1.
            System.err.println("Parsing failed.  Reason: " + e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ExperimentDriver", options);
            System.exit(1);
        }

    }


    /**
     * For every existing theory file, builds the folds and queues all searches, then runs them
     * together and writes that file's results. Each file runs only after the previous file's
     * searches have finished. Needs parseCommandLine to have run first, and ends by printing every
     * summary.
     */
    public void createExperiments() throws IOException, InterruptedException, ExecutionException {

        // One pool serves every file; invokeAll reuses it per file and it is shut down only after
        // the last file.
        ExecutorService executorService = Executors.newFixedThreadPool(NUM_THREADS);
        // FILES is set by the required -theories option, so parseCommandLine must run before this
        // method.
        for (String fname : FILES) {
            // Collects every search of this file, across all folds and configurations; nothing
            // runs until invokeAll after the fold loop.
            List<Callable<ExperimentResult>> callables = new LinkedList<>();
            File theoryFile = new File(fname);
            // A path that does not exist is skipped without any message.
            if (theoryFile.exists()) {
                // The file name without its extension becomes the first part of every strategy id,
                // and printFoldSummaryUpdated matches on it with a following dash.
                String theoryName = FilenameUtils.removeExtension(theoryFile.getName());
                LOGGER.info("Setting up experiments for " + theoryName);
                // Every search of this file receives this same one-element set holding the trimmed
                // theory name.
                HashSet<String> theories = new HashSet<>();
                theories.add(theoryName.trim());
                // proofs is read as a list after readProofsFromFile; both calls run on this
                // processor before folds are built from it.
                CoqTheoryProcessor proofExtractor = new CoqTheoryProcessor();
                proofExtractor.generatePrevious(theoryFile);
                proofExtractor.readProofsFromFile(theoryFile);
                // Each element is one fold; the list is rotated in place below, so its order
                // changes while the fold loop runs.
                Vector<Vector<Proof>> subsets = new Vector<>();
                // With 3 proofs this gives three one-proof folds; with no proofs it gives none,
                // and nothing is searched.
                if (NUM_FOLDS == 0) {
                    LOGGER.info("Performing leave-one-out cross validation");
                    for (Proof p : proofExtractor.proofs) {
                        Vector<Proof> tmpFold = new Vector<>();
                        tmpFold.add(p);
                        subsets.add(tmpFold);
                    }
                    LOGGER.info("Size of subsets is " + subsets.size());
                }
                if (NUM_FOLDS > 0) {
                    LOGGER.info("Perfoming " + NUM_FOLDS + " fold cross validation");
                    // Fold size is rounded up. For example, 10 proofs and 3 folds give ceil(10 /
                    // 3.0) = 4, producing folds of 4, 4 and 2.
                    int numberInEachFold = (int) Math.ceil((1.0 * proofExtractor.proofs.size()) / NUM_FOLDS);
                    LOGGER.debug("In most folds we will have " + numberInEachFold + " proofs");
                    Vector<Proof> subs = new Vector<>();
                    // A fold is closed only when it reaches the target size and fewer than
                    // NUM_FOLDS - 1 folds exist. The last fold therefore keeps growing past that
                    // size with every remaining proof.
                    for (int i = 0; i < proofExtractor.proofs.size(); i++) {
                        subs.add(proofExtractor.proofs.get(i));
                        if (subs.size() == numberInEachFold) {
                            if (subsets.size() < NUM_FOLDS - 1) {
                                subsets.add(subs);
                                subs = new Vector<>();
                            }
                        }
                    }
                    // the last fold takes whatever remains
                    subsets.add(subs);
                    // Fewer folds than requested can result. For example, 5 proofs and 4 folds
                    // give a size of 2 and folds of 2, 2 and 1, so only 3 folds. With no proofs,
                    // one empty fold is made; with NUM_FOLDS of 1, the single fold holds all
                    // proofs and training is empty.
                    LOGGER.info("Size of subsets is " + subsets.size());
                    for (Vector<Proof> s : subsets) {
                        LOGGER.info("Elements in fold : " + s.size());
                    }
                }
                // Each iteration removes the head fold and appends it again at the end, so the
                // size stays constant. With folds A, B and C, the test folds are A, then B, then
                // C, each trained on the other two.
                for (int i = 0; i < subsets.size(); i++) {
                    // The file is named like Foo_fold_2 in the working directory, and each fold of
                    // each file gets its own name.
                    String traceName = theoryName.trim() + "_fold_" + (i + 1);
                    LOGGER.info("Trace name: " + traceName);
                    File trace = new File(traceName);
                    // Deleting and recreating the file ensures it holds only this fold's data,
                    // even if an earlier run left one behind.
                    if (trace.exists()) {
                        trace.delete();
                    }
                    if (!trace.exists()) {
                        trace.createNewFile();
                    }
                    // The file survives until the JVM exits, because the traces are read during
                    // this loop and the fold number is reused for other files only under a
                    // different theory name.
                    trace.deleteOnExit();
                    // rotate the folds: the first one is the test set, the rest form the training set
                    Vector<Proof> testSet = subsets.remove(0);
                    // Built from every fold still in the list. The test fold was just removed and
                    // is appended again only after all searches are queued, so it never counts as
                    // training.
                    Vector<Proof> trainingSet = new Vector<>();
                    for (Vector<Proof> vp : subsets) {
                        for (Proof p : vp) {
                            trainingSet.add(p);
                        }
                    }
                    // The folds split the proofs without overlap, so training plus test must equal
                    // all proofs. Otherwise the run stops with status 0.
                    if (trainingSet.size() + testSet.size() != proofExtractor.proofs.size()) {
                        LOGGER.info("Mismatched size of test and training sets");
                        System.exit(0);
                    }
                    // Flushing first keeps earlier buffered console output out of the trace file.
                    System.out.flush();
                    PrintStream orig = System.out;
                    // System.out is pointed at the trace file so that printTypes and each training
                    // proof's trace, both printed to System.out, land in it. The original stream
                    // is restored once the file is closed.
                    PrintStream out = new PrintStream(new FileOutputStream(traceName));
                    System.setOut(out);
                    // The type information comes first in the file, followed by one trace line per
                    // training proof, for the trace reader below.
                    proofExtractor.printTypes();
                    for (Proof p : trainingSet) {
                        System.out.println(p.getTrace());
                    }
                    out.close();
                    System.setOut(orig);
                    // A single Configuration instance is shared. Its fields are overwritten for
                    // every test proof below, so they hold only the most recent strategy and k.
                    Configuration configuration = Configuration.getInstance();
                    // Reads the file just closed. The resulting trace set is shared by every
                    // inference of this fold.
                    TraceSet posSet = TraceReader.readTraceFile(traceName, configuration.TOKENIZER);
                    // The limit loop; the timeout loop below mirrors it, with a timeout text in
                    // place of a tactic limit.
                    if (LIMITS != null) {
                        for (int k = 0; k < KVALS.length; k++) {
                            for (int s = 0; s < STRATEGIES.length; s++) {
                                for (int l = 0; l < LIMITS.length; l++) {
                                    for (int se = 0; se < SEARCH_TYPES.length; se++) {
                                        // Ensures a summary exists for each id before any result
                                        // arrives. Since this runs again for every fold, the
                                        // existence check keeps one summary per id, for example
                                        // Foo-0-S-2-50-best_lesssubgoals or Foo-0-S-2-50-depth.
                                        if (SEARCH_TYPES[se].equals("best")) {
                                            for (int comp = 0; comp < COMPARATORS.length; comp++) {
                                                if (!alreadyGeneratedStrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        KVALS[k] + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se] + "_" + COMPARATORS[comp])) {
                                                    StrategySummary sum = new StrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                            KVALS[k] + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se] + "_" + COMPARATORS[comp]);
                                                    strategySummaries.add(sum);
                                                }
                                            }
                                        } else {
                                            // Types other than best get an id without a comparator
                                            // suffix, including unknown types that never receive a
                                            // search.
                                            if (!alreadyGeneratedStrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                    KVALS[k] + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se])) {
                                                StrategySummary sum = new StrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        KVALS[k] + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se]);
                                                strategySummaries.add(sum);
                                            }
                                        }
                                        // An empty test fold queues nothing here, although its
                                        // summaries were still created above.
                                        for (Proof p : testSet) {
                                            // The target and debug filters both use the untrimmed
                                            // name with an underscore and id, for example lemma_3.
                                            if (!targetLemmas.isEmpty() && !targetLemmas.contains(p.name + "_" + p.getId())) {
                                                continue;
                                            }
                                            if (!debugLemma.isEmpty() && !debugLemma.equals(p.name + "_" + p.getId())) {
                                                continue;
                                            }
                                            // Repeats for every configuration with the same fold's
                                            // training set, so the value stays the same for a
                                            // given proof.
                                            trainingLookup.put(p.name.trim() + "_" + p.getId(), trainingSet);
                                            // These settings are written to the shared
                                            // Configuration right before inference is started for
                                            // this test proof.
                                            configuration.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                                            configuration.PREFIX_CLOSED = true;
                                            configuration.K = Integer.parseInt(KVALS[k]);
                                            // Inference is repeated for every test proof of the
                                            // fold, each time from the same trace set. The elapsed
                                            // milliseconds are handed to that proof's searches as
                                            // their inference time.
                                            long startInference = System.currentTimeMillis();
                                            AbstractMerger inference = Mint.getInference(posSet);
                                            Machine m = inference.infer();
                                            long endInference = System.currentTimeMillis();
                                            long inferenceTime = endInference - startInference;
                                            LOGGER.info("model inferred in " + inferenceTime + " milliseconds");
                                            // This machine goes to the breadth or depth search; each
                                            // best-first comparator below gets its own clone, as in
                                            // the timeout block, since a search rewrites its automaton.
                                            Machine mnew = new SimpleMachine();
                                            mnew.setAutomaton(m.getAutomaton().clone());
                                            // The search gets the limit as an int and the proof's
                                            // id. Its strategy text is built like the summary id,
                                            // but with k as the parsed integer, and results are
                                            // later matched to summaries through this text.
                                            if (SEARCH_TYPES[se].equals("breadth")) {
                                                BreadthFirstEvaluationProofSearch search = new BreadthFirstEvaluationProofSearch(mnew, theories,
                                                        Integer.parseInt(LIMITS[l]), p.getId());
                                                search.setLemma(p.lemmaStatement);
                                                search.setLemmaName(p.name.trim());
                                                search.setTheory(p.getTheory().trim());
                                                search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        Integer.parseInt(KVALS[k]) + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se]);
                                                search.setInferenceTime(inferenceTime);
                                                if (verboseMode) {
                                                    search.setVerbose(true);
                                                }
                                                callables.add(search);

                                            }
                                            // Same as breadth apart from the search class. The two
                                            // types compare different values, so at most one of
                                            // these branches runs for a given search type.
                                            if (SEARCH_TYPES[se].equals("depth")) {
                                                DepthFirstEvaluationProofSearch search = new DepthFirstEvaluationProofSearch(mnew, theories,
                                                        Integer.parseInt(LIMITS[l]), p.getId());
                                                search.setLemma(p.lemmaStatement);
                                                search.setLemmaName(p.name.trim());
                                                search.setTheory(p.getTheory().trim());
                                                search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        Integer.parseInt(KVALS[k]) + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se]);
                                                search.setInferenceTime(inferenceTime);
                                                if (verboseMode) {
                                                    search.setVerbose(true);
                                                }
                                                callables.add(search);
                                            }
                                            // Each comparator gets its own clone of the inferred
                                            // automaton, its own search and a strategy text ending
                                            // in an underscore and the comparator name.
                                            if (SEARCH_TYPES[se].equals("best")) {
                                                for (String comparator : COMPARATORS) {
                                                    Machine mcomp = new SimpleMachine();
                                                    mcomp.setAutomaton(m.getAutomaton().clone());
                                                    BestFirstEvaluationProofSearch search = new BestFirstEvaluationProofSearch(mcomp, theories,
                                                            Integer.parseInt(LIMITS[l]), p.getId());
                                                    search.setLemma(p.lemmaStatement);
                                                    search.setLemmaName(p.name.trim());
                                                    search.setTheory(p.getTheory().trim());
                                                    search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                            Integer.parseInt(KVALS[k]) + "-" + LIMITS[l] + "-" + SEARCH_TYPES[se] +
                                                            "_" + comparator);
                                                    search.setInferenceTime(inferenceTime);
                                                    search.setSelectedComparator(comparator);
                                                    if (verboseMode) {
                                                        search.setVerbose(true);
                                                    }
                                                    callables.add(search);
                                                }

                                            }

                                            // Each test proof's previous content is written once
                                            // to a file such as prev_fooprime_3.v for lemma foo'
                                            // with id 3. A file that already exists, including one
                                            // left by an earlier run, is kept unchanged.
                                            File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + "_" + p.getId() + ".v");
                                            if (!f.exists()) {
                                                f.createNewFile();
                                                f.deleteOnExit();
                                                PrintWriter prevOut = new PrintWriter(f);
                                                prevOut.println(p.getPrevious());
                                                prevOut.close();
                                            }
                                        }

                                    }


                                }
                            }
                        }
                    }
                    // Same nesting as the limit branch. The timeout text goes unparsed into search
                    // constructors and ids, and here every search type, breadth and depth
                    // included, clones the automaton for itself.
                    if (TIMEOUTS != null) {
                        for (int k = 0; k < KVALS.length; k++) {
                            for (int s = 0; s < STRATEGIES.length; s++) {
                                for (int t = 0; t < TIMEOUTS.length; t++) {
                                    for (int se = 0; se < SEARCH_TYPES.length; se++) {
                                        // Summary ids take the timeout text in the limit's place,
                                        // for example Foo-0-S-2-5s-breadth.
                                        if (SEARCH_TYPES[se].equals("best")) {
                                            for (int comp = 0; comp < COMPARATORS.length; comp++) {
                                                if (!alreadyGeneratedStrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        KVALS[k] + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se] + "_" + COMPARATORS[comp])) {
                                                    StrategySummary sum = new StrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                            KVALS[k] + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se] + "_" + COMPARATORS[comp]);
                                                    strategySummaries.add(sum);
                                                }
                                            }
                                        } else {
                                            if (!alreadyGeneratedStrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                    KVALS[k] + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se])) {
                                                StrategySummary sum = new StrategySummary(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        KVALS[k] + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se]);
                                                strategySummaries.add(sum);
                                            }
                                        }
                                        // The same target and debug filters as in the limit
                                        // branch, using the untrimmed name with an underscore and
                                        // id.
                                        for (Proof p : testSet) {
                                            if (!targetLemmas.isEmpty() && !targetLemmas.contains(p.name + "_" + p.getId())) {
                                                continue;
                                            }
                                            if (!debugLemma.isEmpty() && !debugLemma.equals(p.name + "_" + p.getId())) {
                                                continue;
                                            }

                                            // The training-set lookup entry is stored under the
                                            // trimmed name, as in the limit branch.
                                            trainingLookup.put(p.name.trim() + "_" + p.getId(), trainingSet);
                                            configuration.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                                            configuration.PREFIX_CLOSED = true;
                                            configuration.K = Integer.parseInt(KVALS[k]);
                                            long startInference = System.currentTimeMillis();
                                            AbstractMerger inference = Mint.getInference(posSet);
                                            Machine m = inference.infer();
                                            long endInference = System.currentTimeMillis();
                                            long inferenceTime = endInference - startInference;
                                            LOGGER.info("model inferred in " + inferenceTime + " milliseconds");
                                            if (SEARCH_TYPES[se].equals("breadth")) {
                                                Machine mnew = new SimpleMachine();
                                                mnew.setAutomaton(m.getAutomaton().clone());
                                                BreadthFirstEvaluationProofSearch search = new BreadthFirstEvaluationProofSearch(mnew, theories,
                                                        TIMEOUTS[t], p.getId());
                                                search.setLemma(p.lemmaStatement);
                                                search.setLemmaName(p.name.trim());
                                                search.setTheory(p.getTheory().trim());
                                                search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        Integer.parseInt(KVALS[k]) + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se]);
                                                search.setInferenceTime(inferenceTime);
                                                if (verboseMode) {
                                                    search.setVerbose(true);
                                                }
                                                callables.add(search);
                                            }
                                            if (SEARCH_TYPES[se].equals("depth")) {
                                                Machine mnew = new SimpleMachine();
                                                mnew.setAutomaton(m.getAutomaton().clone());
                                                DepthFirstEvaluationProofSearch search = new DepthFirstEvaluationProofSearch(mnew, theories,
                                                        TIMEOUTS[t], p.getId());
                                                search.setLemma(p.lemmaStatement);
                                                search.setLemmaName(p.name.trim());
                                                search.setTheory(p.getTheory().trim());
                                                search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                        Integer.parseInt(KVALS[k]) + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se]);
                                                search.setInferenceTime(inferenceTime);
                                                if (verboseMode) {
                                                    search.setVerbose(true);
                                                }
                                                callables.add(search);
                                            }
                                            if (SEARCH_TYPES[se].equals("best")) {
                                                for (String comparator : COMPARATORS) {
                                                    Machine mnew = new SimpleMachine();
                                                    mnew.setAutomaton(m.getAutomaton().clone());
                                                    // A fresh clone per comparator, so the best-first
                                                    // searches never share an automaton.
                                                    BestFirstEvaluationProofSearch search = new BestFirstEvaluationProofSearch(mnew, theories, TIMEOUTS[t], p.getId());
                                                    search.setLemma(p.lemmaStatement);
                                                    search.setLemmaName(p.name.trim());
                                                    search.setTheory(p.getTheory().trim());
                                                    search.setStrategy(theoryName + "-" + NUM_FOLDS + "-" + STRATEGIES[s] + "-" +
                                                            Integer.parseInt(KVALS[k]) + "-" + TIMEOUTS[t] + "-" + SEARCH_TYPES[se] +
                                                            "_" + comparator);
                                                    search.setInferenceTime(inferenceTime);
                                                    search.setSelectedComparator(comparator);
                                                    if (verboseMode) {
                                                        search.setVerbose(true);
                                                    }
                                                    callables.add(search);
                                                }

                                            }
                                            // Same once-only prev_ file, with apostrophes in the
                                            // name replaced by prime.
                                            File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + "_" + p.getId() + ".v");
                                            if (!f.exists()) {
                                                f.createNewFile();
                                                f.deleteOnExit();
                                                PrintWriter prevOut = new PrintWriter(f);
                                                prevOut.println(p.getPrevious());
                                                prevOut.close();
                                            }
                                        }

                                    }


                                }
                            }
                        }
                    }

                    // Appending the test fold back lets the next iteration take the following fold
                    // as its test set.
                    subsets.add(testSet);

                }
                // Logs how many searches this file queued across all folds and configurations.
                LOGGER.info(callables.size());
                // invokeAll blocks until every search of this file has finished, and returns
                // futures in the order the searches were queued.
                List<Future<ExperimentResult>> futures = executorService.invokeAll(callables);
                // Results for this file are written before the next file starts, so the
                // trainingLookup entries it reads are still this file's.
                printFoldSummaryUpdated(futures, proofExtractor, theoryName);

            }
        }
        // No further tasks are accepted once every file is done; the overall summaries are then
        // written, appending to each id's results file.
        executorService.shutdown();
        printResultsSummary();
    }


    /**
     * Writes the per-lemma results for one theory file after all its folds have run. Every summary
     * whose id starts with theoryName and a dash has its file recreated with a header. Each
     * result is then appended to the file named after its strategy string and counted into the
     * summary with that same id.
     */
    public void printFoldSummaryUpdated(List<Future<ExperimentResult>> results, CoqTheoryProcessor proofExtractor, String theoryName) throws IOException, ExecutionException, InterruptedException {

        // The header pass runs before any result is written. Each matching summary's results file
        // is deleted and recreated, so output from earlier runs is lost.
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().startsWith(theoryName + "-")) {
                String newResFilename = ss.getId() + "-results.txt";
                File newResFile = new File(newResFilename);
                if (newResFile.exists()) {
                    newResFile.delete();
                }
                if (!newResFile.exists()) {
                    newResFile.createNewFile();
                }
                // Append mode on the fresh file; results below are appended after this header.
                FileWriter fw = new FileWriter(newResFilename, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write("Results for theory " + theoryName + "\n\n");
                bw.flush();
                bw.close();
            }
        }

        // Results are written in the order the searches were queued, not the order they finished.
        for (Future<ExperimentResult> res : results) {
            // invokeAll already waited, so get returns at once. A search that threw makes get
            // throw ExecutionException, which stops writing for this file and every later one.
            ExperimentResult tmp = res.get();
            LOGGER.info("Writing results for lemma " + tmp.getLemmaName() + "_" + tmp.getId());
            // Looks up the tested proof by its trimmed name, an underscore and its id.
            Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim() + "_" + tmp.getId());
            // Exact match on the strategy text. The counters below dereference it, so the text
            // must equal an id created in createExperiments.
            StrategySummary ss = getStrategySummary(tmp.getStrategy());
            int limit = 0;
            Pattern p = Pattern.compile("([0-9]+)");
            Matcher m = p.matcher((new StringBuilder(tmp.getStrategy())).reverse());
            if (m.find()) {
                limit = Integer.parseInt((new StringBuilder(m.group(1))).reverse().toString());
            }
            // Appends to the file named after the strategy text, which the header pass above has
            // recreated when the ids match.
            FileWriter writeResultsFile = new FileWriter(tmp.getStrategy() + "-results.txt", true);
            writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + "_" + tmp.getId() + " : " + tmp.getLemmaStatement() + "\n");

            // The checks run in a fixed order: success, exhausted, timeout, limit, error. A result
            // with several flags is counted only under the first. A result with none gets just the
            // lemma line and no counter change.
            if (tmp.isSuccess()) {
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                if (tmp.getProofLength() > ss.longestProof) {
                    ss.longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                // Positive when the found proof is shorter. For example, an original of 7 elements
                // and a found proof of length 4 give 3, which counts as shorter and may raise the
                // largest reduction. Zero or negative counts as not shorter but is still written.
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    LOGGER.info("Shorter proof found for lemma " + tmp.getLemmaName() + " by " + diff + " tactics");
                    ss.shorterProofs += 1;
                    if (diff > ss.mostReducedProofLength) {
                        ss.mostReducedProofLength = diff;
                    }
                }
                writeResultsFile.write("Shorter Proof Found? " + (diff > 0 ? "yes\n" : "no\n"));
                writeResultsFile.write("Shorter by " + diff + " tactics\n");
                // Each success raises numSuccess once and exactly one of novelProofs or
                // reusedProofs below, so the check that follows holds.
                ss.numSuccess += 1;
                ss.totalNumOfTacticsInSuccess += tmp.getNumTransitions();
                // Read with the untrimmed lemma name, while createExperiments stored the entry
                // under the trimmed name.
                Vector<Proof> training = trainingLookup.get(tmp.getLemmaName() + "_" + tmp.getId());
                // A missing training set ends the whole run with status 0, leaving later results
                // and the overall summary unwritten.
                if (training == null) {
                    LOGGER.info("No proofs to compare to");
                    System.exit(0);
                }

                // Classification gives novel, reused1step, or the name of the first training proof
                // that contains the found proof. It is recomputed for each test, with the same
                // inputs and therefore the same result.
                if (computeProofNovelty(tmp.getProof(), training).equals("novel")) {
                    ss.novelProofs += 1;
                    writeResultsFile.write("This is a novel proof\n");
                } else if (computeProofNovelty(tmp.getProof(), training).equals("reused1step")) {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Single step proof reused\n");
                } else {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                if (ss.numSuccess != ss.novelProofs + ss.reusedProofs) {
                    LOGGER.error("Numbers dont add up");
                }
                // Converts milliseconds to whole minutes and leftover seconds. For example, 125000
                // ms gives 2 min (toSeconds 125 minus 120) 5 sec.
                writeResultsFile.write("proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                // Success runtimes go into both the overall and the success totals; failures below
                // go into the overall and failure totals instead.
                ss.allRuntimes += tmp.getRuntime();
                ss.successRuntimes += tmp.getRuntime();
                if (tmp.getRuntime() > ss.longestProofTime) {
                    ss.longestProofTime = tmp.getRuntime();
                }
                // Just after the increment above, numSuccess is 1 on the first success, so that
                // runtime sets the shortest time whatever the summary started with.
                if (ss.numSuccess == 1 || tmp.getRuntime() < ss.shortestProofTime) {
                    ss.shortestProofTime = tmp.getRuntime();
                }
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isSearchOver()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numSearchOver += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isTimeout()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("The search timed out\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numTimeouts += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.getHitLimit()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("The search hit the tactic limit\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numHitLimit += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isError()) {
                writeResultsFile.write("ERROR!\n");
                writeResultsFile.write(tmp.getErrMsg() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n\n");
                ss.numErrors += 1;
                writeResultsFile.flush();
                writeResultsFile.close();
            }
            // Every branch above already closed the writer; this close also covers a result with
            // no flag set.
            writeResultsFile.close();
        }


    }


    /**
     * The per-fold variant. It writes a header per fold number, finds proofs by trimmed name
     * without the id, and takes the training set as a parameter instead of using trainingLookup.
     */
    @Deprecated
    public void printFoldSummary(List<Future<ExperimentResult>> results, int f, Vector<Proof> training,
                                 CoqTheoryProcessor proofExtractor, String theoryName) throws IOException, ExecutionException, InterruptedException {
        LOGGER.info("Writing results for fold " + f);
        // The first fold recreates each matching results file; later folds only append a new fold
        // header.
        if (f == 1) {
            for (StrategySummary ss : strategySummaries) {
                if (ss.getId().startsWith(theoryName + "-")) {
                    String newResFilename = ss.getId() + "-results.txt";
                    File newResFile = new File(newResFilename);
                    if (newResFile.exists()) {
                        newResFile.delete();
                    }
                    if (!newResFile.exists()) {
                        newResFile.createNewFile();
                    }
                    FileWriter fw = new FileWriter(newResFilename, true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write("Results for fold " + f + "\n\n");
                    bw.flush();
                    bw.close();
                }
            }
        }
        if (f > 1) {
            for (StrategySummary ss : strategySummaries) {
                if (ss.getId().startsWith(theoryName + "-")) {
                    String newResFilename = ss.getId() + "-results.txt";
                    FileWriter fw = new FileWriter(newResFilename, true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write("Results for fold " + f + "\n\n");
                    bw.flush();
                    bw.close();
                }
            }
        }

        for (Future<ExperimentResult> res : results) {
            ExperimentResult tmp = res.get();
            LOGGER.info("Writing results for lemma " + tmp.getLemmaName());
            // The key here is the trimmed lemma name alone, unlike the name-plus-id key in
            // printFoldSummaryUpdated.
            Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim());
            StrategySummary ss = getStrategySummary(tmp.getStrategy());
            int limit = 0;
            Pattern p = Pattern.compile("([0-9]+)");
            Matcher m = p.matcher((new StringBuilder(tmp.getStrategy())).reverse());
            if (m.find()) {
                limit = Integer.parseInt((new StringBuilder(m.group(1))).reverse().toString());
            }
            // Results are appended to the file named after the strategy text, as in
            // printFoldSummaryUpdated.
            FileWriter writeResultsFile = new FileWriter(tmp.getStrategy() + "-results.txt", true);
            writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");

            if (tmp.isSuccess()) {
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                if (tmp.getProofLength() > ss.longestProof) {
                    ss.longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    LOGGER.info("Shorter proof found for lemma " + tmp.getLemmaName() + " by " + diff + " tactics");
                    ss.shorterProofs += 1;
                    if (diff > ss.mostReducedProofLength) {
                        ss.mostReducedProofLength = diff;
                    }
                }
                writeResultsFile.write("Shorter Proof Found? " + (diff > 0 ? "yes\n" : "no\n"));
                writeResultsFile.write("Shorter by " + diff + " tactics\n");
                ss.numSuccess += 1;
                ss.totalNumOfTacticsInSuccess += tmp.getNumTransitions();
                // Novelty is judged against the training set passed in by the caller for this
                // fold.
                if (computeProofNovelty(tmp.getProof(), training).equals("novel")) {
                    ss.novelProofs += 1;
                    writeResultsFile.write("This is a novel proof\n");
                } else if (computeProofNovelty(tmp.getProof(), training).equals("reused1step")) {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Single step proof reused\n");
                } else {
                    ss.reusedProofs += 1;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                if (ss.numSuccess != ss.novelProofs + ss.reusedProofs) {
                    LOGGER.error("Numbers dont add up");
                }
                writeResultsFile.write("proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                ss.allRuntimes += tmp.getRuntime();
                ss.successRuntimes += tmp.getRuntime();
                if (tmp.getRuntime() > ss.longestProofTime) {
                    ss.longestProofTime = tmp.getRuntime();
                }
                if (ss.numSuccess == 1 || tmp.getRuntime() < ss.shortestProofTime) {
                    ss.shortestProofTime = tmp.getRuntime();
                }
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isSearchOver()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numSearchOver += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isTimeout()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("The search timed out\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numTimeouts += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.getHitLimit()) {
                writeResultsFile.write("FAILURE!\n");
                writeResultsFile.write("The search hit the tactic limit\n");
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof search time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                ss.numHitLimit += 1;
                ss.allRuntimes += tmp.getRuntime();
                ss.failRuntimes += tmp.getRuntime();
                writeResultsFile.flush();
                writeResultsFile.close();
            } else if (tmp.isError()) {
                writeResultsFile.write("ERROR!\n");
                writeResultsFile.write(tmp.getErrMsg() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                writeResultsFile.write("Proof effort time: " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n\n");
                ss.numErrors += 1;
                writeResultsFile.flush();
                writeResultsFile.close();
            }
            writeResultsFile.close();
        }
    }


    /**
     * Linear scan comparing each summary's id with the given text; true on the first exact match.
     */
    public boolean alreadyGeneratedStrategySummary(String s) {
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first summary whose id equals the text, or null when none matches.
     */
    public StrategySummary getStrategySummary(String s) {
        for (StrategySummary ss : strategySummaries) {
            if (ss.getId().equals(s)) {
                return ss;
            }
        }
        return null;
    }


    /**
     * Classifies a found proof against training proofs. The trimmed tactics are joined, each less
     * its last semicolon, <bar> and <colon> become | and :, and all whitespace is removed. The
     * result is then searched for as a substring of each training proof's joined elements, with
     * each element's last semicolon and every <origin=...>...<origin> span removed. The trimmed
     * name of the first containing proof is returned.
     */
    public String computeProofNovelty(LinkedList<String> proof, Vector<Proof> proofs) {
        // Tactics are joined with no separator. For example, "intros;" and " auto; " become
        // introsauto, because each trimmed tactic ending in a semicolon loses its last semicolon.
        String foundProof = "";
        for(String el: proof) {
            foundProof += el.trim();
            if (el.trim().endsWith(";")) {
                foundProof = foundProof.substring(0, foundProof.lastIndexOf(";"));
            }
        }
        // The placeholders become the literal characters so that the text can be compared with
        // training proofs, which use them directly.
        foundProof = foundProof.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim();
        // A one-tactic proof is labelled before any comparison, even with an empty training set.
        if (proof.size() == 1) {
            return "reused1step";
        }
        // compare proofs with all whitespace removed
        foundProof = foundProof.replaceAll("\\s+", "");
        // Training proofs are checked in order, and the first whose joined text contains the found
        // proof wins.
        for (Proof p: proofs) {
            String original = "";
            for (ProofElement pe : p.proof_elements) {
                String elem = pe.toString();
                // Each element loses only its last semicolon, matching how the found proof was
                // joined.
                if (elem.endsWith(";")) {
                    elem = elem.substring(0, elem.lastIndexOf(";"));
                }
                // Whitespace is removed before origin spans, and the non-greedy pattern removes
                // each span separately. For example, intros;auto. yields introsauto., which
                // contains introsauto from the found proof.
                original += elem.replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>", "");
            }
            // Containment means the found tactics appear consecutively inside a training proof, at
            // any position.
            if (original.contains(foundProof)) {
                return p.name.trim();
            }
        }
        // Reached only when no training proof contains the found sequence, including when the
        // training set is empty.
        return "novel";
    }



    /**
     * Appends the overall block to every summary's results file and prints the same figures to the
     * console. It runs once, after all theory files are done.
     */
    public void printResultsSummary() throws IOException {
        for (StrategySummary ss: strategySummaries) {
            String newResFilename = ss.getId() + "-results.txt";
            // Append mode keeps the per-lemma results written earlier for this id.
            FileWriter writeResultsFile = new FileWriter(newResFilename, true);
            int limit = 0;
            Pattern p = Pattern.compile("([0-9]+)");
            // Reverses the id, takes the first digit run and reverses it back, giving the last
            // digit run. For example, Foo-0-S-2-50-best_lesssubgoals gives 50, and a timeout id
            // with 5s gives 5.
            Matcher m = p.matcher((new StringBuilder(ss.getId())).reverse());
            if (m.find()) {
                limit = Integer.parseInt((new StringBuilder(m.group(1))).reverse().toString());
            }
            // Each success adds to exactly one of the two counters, so this check holds unless a
            // summary was changed elsewhere.
            if (ss.novelProofs + ss.reusedProofs != ss.numSuccess) {
                LOGGER.error("Mismatched Number of reused and novel");
            }
            // Exhausted, timed-out and hit-limit attempts are all failures; their tactics are all
            // added to totalNumOfTacticsInFailures.
            int failures = ss.numSearchOver + ss.numTimeouts + ss.numHitLimit;
            writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
            // The lemma total includes errors. With all counters at zero, the rate is 0.0 / 0,
            // printed as NaN%.
            writeResultsFile.write("SEPIA proved " + ss.numSuccess + " out of " + (ss.numHitLimit + ss.numTimeouts + ss.numErrors + ss.numSearchOver + ss.numSuccess) + " lemmas.  Success rate of " +
                    ((ss.numSuccess * 1.0) / (ss.numHitLimit + ss.numTimeouts + ss.numErrors + ss.numSearchOver + ss.numSuccess)) * 100.0 + "%" + "\n");
            writeResultsFile.write("There were " + ss.numErrors + " errors.\n");
            writeResultsFile.write(ss.numSearchOver + " proof attempts exhausted the automaton\n");
            writeResultsFile.write(ss.numTimeouts + " reached the timeout limit\n");
            writeResultsFile.write(ss.numHitLimit + " proof attempts hit the limit of tactics to apply\n");
            // Guarded, because this average divides by the number of successes.
            if (ss.numSuccess > 0) {
                writeResultsFile.write("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics\n");
            }
            writeResultsFile.write("The longest proof consisted of " + ss.longestProof + " tactics\n");
            writeResultsFile.write("There were " + ss.shorterProofs + " shorter proofs found\n");
            writeResultsFile.write("The shortest proof found reduced the original by " + ss.mostReducedProofLength + " tactics\n");
            // Hit-limit and timeout failures count as having used the whole budget, whose value is
            // the number taken from the id above.
            writeResultsFile.write("Of the " + failures + " failures, " + (ss.numHitLimit + ss.numTimeouts) + " of them used all " + limit + " tactics/seconds" + "\n");
            writeResultsFile.write("There were " + ss.reusedProofs + " reused proofs found\n");
            writeResultsFile.write("There were " + ss.novelProofs + " novel proofs found\n");
            // Exhausted, timed-out and limit-hit attempts make up the failures; errors are left
            // out.
            if (failures > 0) {
                writeResultsFile.write("Of the " + failures + " failures, the average number of tactics used was " + ss.totalNumOfTacticsInFailures / failures + "\n");
            }
            // Double division, so a zero count gives NaN or Infinity instead of an exception.
            // Casting NaN to long gives 0, so with no successes this prints 0 min, 0 sec.
            double successTimeAvg = (double) ss.successRuntimes / ss.numSuccess;
            double failureTimeAvg = (double) ss.failRuntimes / (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit);
            // Errors are left out of this denominator, as they add nothing to allRuntimes.
            double allTimeAvg = (double) ss.allRuntimes / (ss.numSearchOver + ss.numSuccess + ss.numHitLimit + ss.numTimeouts);
            // Each average is cast to whole milliseconds, then shown as minutes and leftover
            // seconds.
            writeResultsFile.write("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg)))
                    + "\n");
            writeResultsFile.write("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg)))
                    + "\n");
            writeResultsFile.write("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg)))
                    + "\n");
            // With no successes, these two lines show whatever the summary's longest and shortest
            // times started at.
            writeResultsFile.write("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime)))
                    + "\n");
            writeResultsFile.write("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime)))
                    + "\n");
            writeResultsFile.flush();
            writeResultsFile.close();

            // The console copy repeats most of the file block, but without the budget line and in
            // a different order.
            System.out.println("Results for " + ss.getId() + " experiments");
            // Uses the same lemma total as the file, including errors.
            System.out.println("SEPIA proved " + ss.numSuccess + " out of " + (ss.numErrors + ss.numSearchOver + ss.numHitLimit + ss.numTimeouts + ss.numSuccess) + " lemmas. Success rate of " +
                    (ss.numSuccess * 1.0) / (ss.numHitLimit + ss.numTimeouts + ss.numErrors + ss.numSearchOver + ss.numSuccess) * 100.0 + "%");
            System.out.println("There were " + ss.numErrors + " errors.");
            if (ss.numSuccess > 0) {
                System.out.println("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics");
            }
            System.out.println("The longest proof consisted of " + ss.longestProof + " tactics");
            System.out.println("There were " + ss.shorterProofs + " shorter proofs found");
            System.out.println("The shortest proof found reduced the original by " + ss.mostReducedProofLength + " tactics");
            System.out.println(ss.numSearchOver + " proof attempts exhausted the automaton");
            System.out.println(ss.numTimeouts + " reached the timeout limit");
            System.out.println(ss.numHitLimit + " proof attempts hit the limit of tactics to apply");
            System.out.println("There were " + ss.reusedProofs + " reused proofs found");
            System.out.println("There were " + ss.novelProofs + " novel proofs found");
            if (failures > 0) {
                System.out.println("Of the " + failures + " failures, the average number of tactics used was " + ss.totalNumOfTacticsInFailures / failures);
            }
            System.out.println("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))));
            System.out.println("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))));
            System.out.println("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))));
            System.out.println("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))));
            System.out.println("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))));
            System.out.println("");
        }
    }


    public void computeEnsembleProofs(String theory) {
        new File(theory.trim() + "_ensemble");
    }

    /**
     * Called during parsing; targetLemmas must already exist, which main ensures. A missing file
     * stops the run with status 0.
     */
    public void processTargetLemmas(String pathToFile) throws IOException {
        File targetFile = new File(pathToFile);
        if (targetFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(targetFile));
            String line = "";
            // Every line is trimmed and added, blank lines included, and duplicates are kept; the
            // list is only ever checked with contains.
            while ((line = br.readLine()) != null) {
                targetLemmas.add(line.trim());
            }
            br.close();
        } else {
            LOGGER.info("Specified file doesnt exist");
            // Exits with status 0 before createExperiments ever runs.
            System.exit(0);
        }
    }

}

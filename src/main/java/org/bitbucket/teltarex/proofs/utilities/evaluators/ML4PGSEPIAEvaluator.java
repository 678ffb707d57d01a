/*
 * Evaluates automaton-guided proof search over a Coq theory, one run per combination of inference
 * strategy, k value and search limit or timeout. parseCommandLine reads the four input files and
 * the value lists into fields. createExperiments then parses the inputs through
 * CoqSemanticTheoryProcessor. For each lemma that has clustered similar lemmas, it writes their
 * traces to a file, infers a machine for every combination and queues a
 * SemanticEvaluationProofSearch. The queued searches run together in a thread pool, after which
 * printProofSummary and printResultsSummary append per-lemma outcomes and per-combination totals
 * to results files. main creates the static summary and result lists, so that setup must come
 * before both instance calls.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import java.io.File;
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
import java.util.Set;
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
import org.bitbucket.teltarex.proofs.io.CoqSemanticTheoryProcessor;
import org.bitbucket.teltarex.proofs.search.SemanticEvaluationProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.StrategySummary;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;
import org.bitbucket.teltarex.visualise.dot.DotGraphWithLabels;

public class ML4PGSEPIAEvaluator {

    /**
     * Paths of the four input files. All four are required: parseCommandLine prints help and exits
     * when any is missing.
     */
    String clusterPath;
    String theoryPath;
    String htmlPath;
    String contextsPath;
    /**
     * Holds the parsed clusters, contexts, previous-lemma text and proofs. createExperiments fills
     * it, and printProofSummary reads its proofs and clusterParser again after the searches
     * finish.
     */
    CoqSemanticTheoryProcessor proofExtractor;
    /**
     * Created empty in createExperiments, and the same set is handed to every search queued from
     * it.
     */
    HashSet<String> theories;
    /**
     * One summary per combination id of the form strategy-k-limit. main creates the list,
     * createExperiments adds each id the first time it is met, and printProofSummary fills in the
     * counts.
     */
    static List<StrategySummary> strategySummaries;
    /**
     * Receives every result whose future completed normally, in the order printProofSummary reads
     * them.
     */
    static List<ExperimentResult> allResults;
    /**
     * Option values are kept as raw strings and parsed where used: KVALS and LIMITS with
     * Integer.parseInt, STRATEGIES with Configuration.Strategy.valueOf. parseCommandLine sets at
     * most one of LIMITS and TIMEOUTS.
     */
    private String[] LIMITS;
    private String[] KVALS;
    private String[] STRATEGIES;
    private String[] TIMEOUTS;
    /**
     * Output name prefixes. createExperiments appends the granularity tag and theory name, and
     * each file then adds a lemma counter or combination id.
     */
    String resultsFilename = "ml4pg-sepia_";
    String traceName = "trace_ml4pg-sepia_";
    String modelName = "model_ml4pg-sepia_";
    /**
     * A value of 1 selects a single-thread executor, and any other value a fixed pool of that
     * size.
     */
    int numThreads = 1;
    /**
     * When empty, every lemma is evaluated. Otherwise only the proof whose name equals this string
     * exactly is evaluated.
     */
    String debugLemma = "";
    private static final Logger LOGGER = Logger.getLogger(ML4PGSEPIAEvaluator.class.getName());

    public static void main(String[] args) throws Exception {
        // Resets log4j and attaches a console appender, so LOGGER output reaches standard output.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        // The static lists are created here. Both createExperiments and the summary methods assume
        // they are non-null.
        strategySummaries = new ArrayList<>();
        allResults = new ArrayList<>();
        ML4PGSEPIAEvaluator msep = new ML4PGSEPIAEvaluator();
        msep.parseCommandLine(args);
        msep.createExperiments();
        // Ending the JVM here also runs the deleteOnExit hooks, which remove the prev_ files
        // written for the searches.
        System.exit(0);
    }

    /**
     * Parse the command line arguments
     *
     * @param args the command line arguments
     */
    public void parseCommandLine(String[] args) {
        Options options = new Options();
        // OptionBuilder keeps its settings in static state. Each group of withArgName, hasArg and
        // withDescription calls must therefore end with create before the next group starts,
        // because create resets that state.
        OptionBuilder.withArgName("clusters");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("ML4PG Cluster files");
        Option clusters = OptionBuilder.create("clusters");

        OptionBuilder.withArgName("theory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("proof script");
        Option theory = OptionBuilder.create("theory");

        OptionBuilder.withArgName("context");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Contexts for theory");
        Option contexts = OptionBuilder.create("context");

        OptionBuilder.withArgName("html");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("HTML representation of theory");
        Option html = OptionBuilder.create("html");

        OptionBuilder.withArgName("limits");
        // hasArgs lets one flag take several values. For example, "-limits 10 20" yields the array
        // ["10", "20"].
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the limits for the search");
        Option limits = OptionBuilder.create("limits");

        OptionBuilder.withArgName("kvals");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide the values of k for experiments");
        Option kvals = OptionBuilder.create("kvals");

        OptionBuilder.withArgName("strategies");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("provide any strategies for the experiments");
        Option strategies = OptionBuilder.create("strategies");

        OptionBuilder.withArgName("timeouts");
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("timeout in seconds for proof search");
        Option timeout = OptionBuilder.create("timeouts");

        OptionBuilder.withArgName("numthreads");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("number of threads to use in eveluator");
        Option numthreads = OptionBuilder.create("numthreads");

        OptionBuilder.withArgName("debug");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("name of lemma to debug");
        Option debug = OptionBuilder.create("debug");

        // The help flag takes no argument. When set, it only triggers the usage printout below.
        Option help = new Option("help", "print this message");
        options.addOption(clusters);
        options.addOption(theory);
        options.addOption(contexts);
        options.addOption(html);
        options.addOption(help);
        options.addOption(limits);
        options.addOption(kvals);
        options.addOption(strategies);
        options.addOption(timeout);
        options.addOption(numthreads);
        options.addOption(debug);
        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, args);
            if (line.hasOption("kvals")) {
                // kvals has no default. The experiment loops read KVALS and STRATEGIES whenever
                // limits or timeouts were given.
                this.KVALS = line.getOptionValues("kvals");
                LOGGER.info("kvals are: " + Arrays.toString(this.KVALS));
            }
            if (line.hasOption("debug")) {
                debugLemma = line.getOptionValue("debug");
            }
            // Limits are stored only when timeouts are absent, and the next block does the
            // reverse. The case with both set exits below before anything runs.
            if (line.hasOption("limits") && !line.hasOption("timeouts")) {
                this.LIMITS = line.getOptionValues("limits");
                LOGGER.info("limits are: " + Arrays.toString(this.LIMITS));
            }
            if (line.hasOption("numthreads")) {
                // Integer.parseInt throws NumberFormatException for non-numeric input. That
                // exception is not a ParseException, so the catch below does not handle it.
                this.numThreads = Integer.parseInt(line.getOptionValue("numthreads"));
            }
            if (!line.hasOption("limits") && line.hasOption("timeouts")) {
                this.TIMEOUTS = line.getOptionValues("timeouts");
                LOGGER.info("timeouts are: " + Arrays.toString(this.TIMEOUTS));
            }
            // Having both flags ends the program with status 0 after the log line, without
            // printing help.
            if (line.hasOption("limits") && line.hasOption("timeouts")) {
                LOGGER.info("Cannot use a timeout and a limit for the same experiment");
                System.exit(0);
            }
            // A strategy name is kept only if it equals the toString of some
            // Configuration.Strategy constant, and any other name is dropped with no message. The
            // loop walks the array it started with. Each removal reassigns STRATEGIES to a new
            // array without the first occurrence of that name.
            if (line.hasOption("strategies")) {
                this.STRATEGIES = line.getOptionValues("strategies");
                Configuration.Strategy[] possConfigs = Configuration.Strategy.values();
                ArrayList<String> permittedStrats = new ArrayList<>();
                for (Configuration.Strategy st : possConfigs) {
                    permittedStrats.add(st.toString());
                }
                for (String inputStrategy : STRATEGIES) {
                    if (!permittedStrats.contains(inputStrategy)) {
                        STRATEGIES = (String[]) ArrayUtils.removeElement(STRATEGIES, inputStrategy);
                    }
                }
                LOGGER.info("input strategies: " + Arrays.toString(STRATEGIES));
            }
            if (line.hasOption("clusters")) {
                clusterPath = line.getOptionValue("clusters");
            }
            if (line.hasOption("theory")) {
                theoryPath = line.getOptionValue("theory");
            }
            if (line.hasOption("context")) {
                contextsPath = line.getOptionValue("context");
            }
            if (line.hasOption("html")) {
                htmlPath = line.getOptionValue("html");
            }
            // Any missing path, or the help flag, prints usage and exits with status 0. The log
            // line shows the four paths, with "null" for those not given.
            if (contextsPath == null || clusterPath == null || htmlPath == null
                    || theoryPath == null || line.hasOption("help")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("ML4PGSEPIAEvaluator", options);
                LOGGER.info(contextsPath + " " + clusterPath + " " + htmlPath + " " + theoryPath);
                System.exit(0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void createExperiments() throws Exception {
        LOGGER.debug("Setting Up Experiments");
        File contextFile = new File(contextsPath);
        File theoryFile = new File(theoryPath);
        File htmlFile = new File(htmlPath);
        File clusterFile = new File(clusterPath);
        // All four inputs are checked before any parsing. The first missing one is logged and the
        // program exits with status 0.
        for (File input : new File[] {contextFile, theoryFile, htmlFile, clusterFile}) {
            if (!input.exists()) {
                LOGGER.info("Cannot find input file " + input.getPath() + " - exiting.");
                System.exit(0);
            }
        }
        theories = new HashSet<>();
        proofExtractor = new CoqSemanticTheoryProcessor();
        if (clusterFile.exists()) {
            String name = clusterFile.getName();
            // The cluster file's granularity tag, "g" followed by digits, goes into all output
            // names ahead of the theory name. For example, "clusters_g3.txt" with theory "Lists.v"
            // gives the results prefix "ml4pg-sepia_g3_Lists_". Input files that do not exist were
            // reported above.
            Pattern granularity = Pattern.compile("g\\d+");
            Matcher granularityMatcher = granularity.matcher(name);
            if (granularityMatcher.find()) {
                resultsFilename += granularityMatcher.group() + "_";
                traceName += granularityMatcher.group() + "_";
                modelName += granularityMatcher.group() + "_";
            }
            proofExtractor.parseClusters(clusterFile);
        }
        if (contextFile.exists()) {
            proofExtractor.parseContexts(contextFile);
        }
        if (theoryFile.exists()) {
            // The theory file's base name goes into all three prefixes after any granularity tag.
            // For example, "Lists.v" adds "Lists_".
            proofExtractor.generatePrevious(theoryFile);
            String name = FilenameUtils.removeExtension(theoryFile.getName());
            resultsFilename += name + "_";
            traceName += name + "_";
            modelName += name + "_";
        }
        if (htmlFile.exists()) {
            proofExtractor.processProofs(htmlFile);
        }
        //thread pool that runs all proof search experiments
        ExecutorService executorService;
        // numThreads comes straight from the command line. newFixedThreadPool throws
        // IllegalArgumentException for values of 0 or less.
        if (this.numThreads == 1) {
            executorService = Executors.newSingleThreadExecutor();
        } else {
            executorService = Executors.newFixedThreadPool(this.numThreads);
        }
        // Counts only lemmas that pass the debug filter and have alternatives. Their trace and
        // model files are therefore numbered 1, 2, 3 and so on in proof order.
        int count = 0;
        // Inference runs here on the calling thread, one lemma at a time. Only the searches are
        // collected, and they are handed to the pool together after the loop.
        List<Callable<ExperimentResult>> callables = new LinkedList<>();
        for (Proof p : proofExtractor.proofs) {
            if (!debugLemma.isEmpty()) {
                if (!p.name.equals(debugLemma)) {
                    continue;
                }
            }
            // The trimmed lemma name is looked up in the clusters. A lemma with no similar lemmas
            // is logged and gets no trace, no model and no search.
            Set<String> alternatives = proofExtractor.clusterParser.getSimilarLemmas(p.name.trim());
            Vector<Proof> trainingSet = new Vector<>();
            LOGGER.info("There are " + alternatives.size() + " alternatives for lemma " + p.name.trim());
            if (alternatives.size() == 0) {
                continue;//no alternatives, move to next lemma
            }
            // A name with no matching proof can yield a null entry. Nulls are kept in the training
            // set and skipped both when printing traces and in computeProofNovelty.
            for (String s : alternatives) {
                trainingSet.add(proofExtractor.getProof(s.trim()));
            }
            LOGGER.info(alternatives.size() == trainingSet.size());
            LOGGER.info("working with lemma: " + p.name);
            // The trace file name is the prefix plus the 1-based lemma counter, for example
            // "trace_ml4pg-sepia_g3_Lists_1".
            String newTrace = traceName + "" + (count + 1);
            File trace = new File(newTrace);
            // Any file left under this name is replaced by a new empty one, so the trace holds
            // only this lemma's training data.
            if (trace.exists()) {
                trace.delete();
            }
            if (!trace.exists()) {
                trace.createNewFile();
            }
            PrintStream orig;
            PrintStream out;
            // printTypes and Proof.getTrace output go through System.out, so standard output is
            // pointed at the trace file for this block. The flush sends pending console output out
            // first. No pool thread is running yet, so only this thread's output lands in the
            // file.
            System.out.flush();
            orig = System.out; //capture original output stream
            out = new PrintStream(new FileOutputStream(newTrace)); //get file stream
            System.setOut(out); //set output stream to file
            // The file receives the printTypes output first, then one trace per non-null training
            // proof in cluster order.
            proofExtractor.printTypes();
            for (Proof p2 : trainingSet) {
                if (p2 != null) {
                    System.out.println(p2.getTrace());
                }
            }
            out.close();//close resources and reset system.out
            System.setOut(orig);
            //read in the trace file for this lemma
            Configuration configuration = Configuration.getInstance();
            // The trace file is read once per lemma, and the same TraceSet is used for every
            // combination inferred for that lemma.
            TraceSet posSet = TraceReader.readTraceFile(newTrace, configuration.TOKENIZER);
            // The combinations nest as k, then limit, then strategy. For example, 2 k values, 3
            // limits and 2 strategies give 12 inferences and 12 queued searches for each lemma.
            if (this.LIMITS != null) {
                for (int k = 0; k < KVALS.length; k++) {
                    for (int l = 0; l < LIMITS.length; l++) {
                        for (int s = 0; s < STRATEGIES.length; s++) {
                            // A combination's summary is added only the first time any lemma uses
                            // it. The list therefore ends with one entry per distinct id, for
                            // example "S-2-50" for strategy S, k 2 and limit 50.
                            if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l])) {
                                //new strategy not seen before
                                StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l]);
                                this.strategySummaries.add(sum);
                            }
                            configuration.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                            configuration.PREFIX_CLOSED = true;
                            configuration.K = Integer.parseInt(KVALS[k]);
                            // The wall-clock time in milliseconds covers building the merger and
                            // inferring the machine. It reaches the search through
                            // setInferenceTime.
                            long startInference = System.currentTimeMillis();
                            AbstractMerger inference = Mint.getInference(posSet);
                            Machine m = inference.infer();
                            long endInference = System.currentTimeMillis();
                            long inferenceTime = endInference - startInference;
                            System.out.println("model inferred in " + inferenceTime + " milliseconds");
                            // Each model file is named by prefix, combination id and lemma
                            // counter, for example "model_ml4pg-sepia_g3_Lists_S-2-50_1". The dot
                            // text is written there with "<sp>" tokens turned back into spaces.
                            String newModelName = modelName + STRATEGIES[s] + "-" + KVALS[k] + "-" + LIMITS[l] + "_" + (count + 1);
                            System.out.flush();
                            orig = System.out; //capture original output stream
                            out = new PrintStream(new FileOutputStream(newModelName)); //get file stream
                            System.setOut(out); //set output stream to file
                            System.out.println(DotGraphWithLabels.summaryDotGraph(inference.getState()).replaceAll("<sp>", " "));

                            out.close();//close resources and reset system.out
                            System.setOut(orig);
                            // The search gets a new SimpleMachine wrapping the result of clone()
                            // on the inferred automaton, rather than the inferred Machine itself.
                            Machine mnew = new SimpleMachine();
                            mnew.setAutomaton(m.getAutomaton().clone());

                            // In this branch the limit is parsed to an int. The timeout branch
                            // passes its value to the constructor as a string.
                            SemanticEvaluationProofSearch search = new SemanticEvaluationProofSearch(mnew, theories, Integer.parseInt(LIMITS[l]));
                            search.clusters = proofExtractor.clusterParser;
                            search.setLemma(p.lemmaStatement);
                            LOGGER.info(p.lemmaStatement);
                            search.setLemmaName(p.name.trim());
                            search.setTheory(p.getTheory().trim());
                            // This id is how printProofSummary finds the summary added above, so
                            // it must equal that summary's id. The k part here is reparsed from
                            // KVALS[k], so the two match when the k value is written plainly; for
                            // example, "02" would become 2 here.
                            search.setStrategy(configuration.STRATEGY.toString() + "-" + Integer.parseInt(KVALS[k]) + "-" + LIMITS[l]);
                            search.setInferenceTime(inferenceTime);
                            System.out.println(search.getStrategy());
                            // Quote marks in the lemma name become "prime". For example, lemma
                            // "foo'" gives "prev_fooprime.v". Only the first combination of a
                            // lemma writes the file, since later ones find it present. A file
                            // already present from outside this run is left as it is.
                            File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + ".v");
                            if (!f.exists()) {
                                f.createNewFile();
                                f.deleteOnExit();
                                PrintWriter prevOut = new PrintWriter(f);
                                prevOut.println(p.getPrevious());
                                prevOut.close();
                            }
                            // SemanticEvaluationProofSearch is a Callable of ExperimentResult.
                            // Nothing here runs it; it waits for invokeAll below.
                            callables.add(search);
                        }
                    }
                }
            }
            // This branch mirrors the limit branch, except that the dot graph goes to standard
            // output instead of a model file and the timeout value reaches the search as a string.
            if (this.TIMEOUTS != null) {
                for (int k = 0; k < KVALS.length; k++) {
                    for (int l = 0; l < TIMEOUTS.length; l++) {
                        for (int s = 0; s < STRATEGIES.length; s++) {
                            if (!alreadyGeneratedStrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + TIMEOUTS[l])) {
                                //new strategy not seen before
                                StrategySummary sum = new StrategySummary(STRATEGIES[s] + "-" + KVALS[k] + "-" + TIMEOUTS[l]);
                                this.strategySummaries.add(sum);
                            }
                            configuration.STRATEGY = Configuration.Strategy.valueOf(STRATEGIES[s]);
                            configuration.PREFIX_CLOSED = true;
                            configuration.K = Integer.parseInt(KVALS[k]);
                            long startInference = System.currentTimeMillis();
                            AbstractMerger inference = Mint.getInference(posSet);
                            Machine m = inference.infer();
                            long endInference = System.currentTimeMillis();
                            long inferenceTime = endInference - startInference;
                            System.out.println("model inferred in " + inferenceTime + " milliseconds");
                            System.out.println(DotGraphWithLabels.summaryDotGraph(inference.getState()).replaceAll("<sp>", " "));
                            Machine mnew = new SimpleMachine();
                            mnew.setAutomaton(m.getAutomaton().clone());

                            SemanticEvaluationProofSearch search = new SemanticEvaluationProofSearch(mnew, theories, TIMEOUTS[l]);
                            search.clusters = proofExtractor.clusterParser;
                            search.setLemma(p.lemmaStatement);
                            search.setLemmaName(p.name.trim());
                            search.setTheory(p.getTheory().trim());
                            search.setStrategy(configuration.STRATEGY.toString() + "-" + Integer.parseInt(KVALS[k]) + "-" + TIMEOUTS[l]);
                            search.setInferenceTime(inferenceTime);
                            System.out.println(search.getStrategy());
                            File f = new File("prev_" + p.name.trim().replaceAll("'", "prime") + ".v");
                            if (!f.exists()) {
                                f.createNewFile();
                                f.deleteOnExit();
                                PrintWriter prevOut = new PrintWriter(f);
                                prevOut.println(p.getPrevious());
                                prevOut.close();
                            }
                            callables.add(search);
                        }
                    }
                }
            }
            // The counter is incremented after both branches, so all combinations of one lemma
            // share the same file suffix.
            count++;
        }
        // Prints the number of queued searches, then the number of distinct combination ids.
        System.out.println(callables.size());
        System.out.println(strategySummaries.size());
        // invokeAll blocks until every search has finished, normally or with an exception. The
        // futures come back in queue order, so results are written lemma by lemma and, within a
        // lemma, in combination order.
        List<Future<ExperimentResult>> futures = executorService.invokeAll(callables);
        // All tasks are already done at this point. Shutting down lets the pool threads end.
        executorService.shutdown();
        printProofSummary(futures);
        printResultsSummary();

        // The three follow-up steps run only when more than one combination was evaluated.
        if (this.strategySummaries.size() > 1) {
            computeEnsembleProofs();
            computeDistinctProofs();
            computeMultipleProofs();
        }

    }

    /**
     * Runs on the calling thread after all searches have finished. Each result's outcome is
     * appended to its combination's results file and added to that combination's summary. A future
     * that completed with an exception is reported, skipped and counted nowhere.
     */
    public void printProofSummary(List<Future<ExperimentResult>> results) throws IOException, ExecutionException, InterruptedException {
        //writes output from threads after they are completed - all will be written synchronously
        for (Future<ExperimentResult> res : results) {
            ExperimentResult tmp = null;
            try {
                tmp = res.get();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // Every normally completed result is recorded here, whatever its outcome.
            allResults.add(tmp);
            // The proof is found again by its trimmed name. The training set is rebuilt from the
            // clusters the same way createExperiments built it, because the search result does not
            // carry it.
            Proof pr = proofExtractor.getProof(tmp.getLemmaName().trim());
            Vector<Proof> training = new Vector<>();
            for (String s : proofExtractor.clusterParser.getSimilarLemmas(pr.name)) {
                training.add(proofExtractor.getProof(s.trim()));
            }
            // The summary is found by exact id. See the id rule where setStrategy is called.
            StrategySummary ss = getStrategySummary(tmp.getStrategy());
            int limit = 0;
            // Reversing the id lets find() meet the last run of digits first, which is then
            // reversed back. For example, "S-2-50" reverses to "05-2-S", which matches "05" and
            // yields 50.
            Pattern p = Pattern.compile("([0-9]+)");
            Matcher m = p.matcher(new StringBuilder(tmp.getStrategy()).reverse());
            if (m.find()) {//take the trailing number of the strategy id
                limit = Integer.parseInt(new StringBuilder(m.group(1)).reverse().toString());
            }
            // The file is opened in append mode and there is one file per combination, for example
            // "ml4pg-sepia_g3_Lists_S-2-50_results.txt". Entries from every lemma accumulate in
            // it, and printResultsSummary later appends its totals to the same file.
            FileWriter writeResultsFile = new FileWriter(resultsFilename + tmp.getStrategy() + "_results.txt", true);
            writeResultsFile.write("Results for lemma " + tmp.getLemmaName() + ": " + tmp.getLemmaStatement() + "\n");
            // The outcome flags are tested in a fixed order: success, search over, timeout, tactic
            // limit, error. The first true flag decides the entry. A result with none of them set
            // writes only the header line and adds to no count.
            if (tmp.isSuccess()) {
                writeResultsFile.write("SUCCESS!\n");
                writeResultsFile.write("Proof Found in EFSM: " + tmp.getProofString() + " \n");
                LOGGER.info("comparing " + tmp.getProofLength() + " with 0");
                // Tracks the largest found-proof length over this combination's successes.
                if (tmp.getProofLength() > ss.longestProof) {
                    ss.longestProof = tmp.getProofLength();
                }
                writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                // The difference is the number of elements in the recorded proof minus the length
                // of the found proof. For example, 5 recorded elements and 3 found give 2, which
                // counts as a shorter proof. A difference of 0 or less writes "no".
                int diff = pr.getNumProofElements() - tmp.getProofLength();
                if (diff > 0) {
                    ss.shorterProofs++;
                }
                writeResultsFile.write("Shorter Proof Found? " + ((diff > 0) ? "yes\n" : "no\n"));
                ss.numSuccess++;
                ss.totalNumOfTacticsInSuccess += tmp.getNumTransitions();
                // The novelty check can run up to three times on the same arguments. It only reads
                // them, so each call returns the same label. Both one-step reuse and reuse from a
                // named proof add to reusedProofs.
                if ((computeProofNovelty(tmp.getProof(), training)).equals("novel")) {
                    ss.novelProofs++;
                    writeResultsFile.write("This is a novel proof\n");
                } else if ((computeProofNovelty(tmp.getProof(), training)).equals("reused1step")) {
                    ss.reusedProofs++;
                    writeResultsFile.write("Single step proof reused\n");
                } else {
                    ss.reusedProofs++;
                    writeResultsFile.write("Proof reused from " + computeProofNovelty(tmp.getProof(), training) + "\n");
                }
                // Prints whole minutes and then the leftover seconds. For example, 125000 ms gives
                // 2 min and 125 - 120 = 5 sec.
                writeResultsFile.write("proof effort time (inference + search) : " + String.format("%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                        TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime())
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                        + "\n");
                ss.allRuntimes += tmp.getRuntime();
                ss.successRuntimes += tmp.getRuntime();
                if (tmp.getRuntime() > ss.longestProofTime) {
                    ss.longestProofTime = tmp.getRuntime();
                }
                // The first success always sets the minimum, so the field's starting value never
                // counts as the shortest time.
                if (ss.numSuccess == 1 || tmp.getRuntime() < ss.shortestProofTime) {
                    ss.shortestProofTime = tmp.getRuntime();
                }
                writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                writeResultsFile.flush();
                writeResultsFile.close();
            } else {
                // Each of the three failure kinds adds its tactics to the failure total and its
                // runtime to both the overall and failure totals. Each also bumps its own counter.
                if (tmp.isSearchOver()) {
                    writeResultsFile.write("FAILURE!\n");
                    writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                    writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                    writeResultsFile.write("Proof effort time (inference + search) : " + String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                            TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime())
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                            + "\n");
                    writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                    writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                    ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                    ss.numSearchOver++;
                    ss.allRuntimes += tmp.getRuntime();
                    ss.failRuntimes += tmp.getRuntime();
                    writeResultsFile.flush();
                    writeResultsFile.close();
                } else {
                    if (tmp.isTimeout()) {
                        writeResultsFile.write("FAILURE!\n");
                        writeResultsFile.write("The search timed out\n");
                        writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                        writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                        writeResultsFile.write("Proof effort time (inference + search) : " + String.format("%d min, %d sec",
                                TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                                TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime())
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                                + "\n");
                        writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                        writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                        ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                        ss.numTimeouts++;
                        ss.allRuntimes += tmp.getRuntime();
                        ss.failRuntimes += tmp.getRuntime();
                        writeResultsFile.flush();
                        writeResultsFile.close();
                    } else {
                        if (tmp.getHitLimit()) {
                            writeResultsFile.write("FAILURE!\n");
                            writeResultsFile.write("The search hit the tactic limit\n");
                            writeResultsFile.write("Tactics applied: " + tmp.getNumTransitions() + "\n");
                            writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n");
                            writeResultsFile.write("Proof effort time (inference + search) : " + String.format("%d min, %d sec",
                                    TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime()),
                                    TimeUnit.MILLISECONDS.toSeconds(tmp.getRuntime())
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tmp.getRuntime())))
                                    + "\n");
                            writeResultsFile.write("Number of successful tactic applications: " + tmp.getNumSuccessTactics() + "\n");
                            writeResultsFile.write("Number of failed tactic applications: " + tmp.getNumFailedTactics() + "\n\n");
                            ss.totalNumOfTacticsInFailures += tmp.getNumTransitions();
                            ss.numHitLimit++;
                            ss.allRuntimes += tmp.getRuntime();
                            ss.failRuntimes += tmp.getRuntime();
                            writeResultsFile.flush();
                            writeResultsFile.close();
                        } else {
                            // Errors are counted, but their runtime and tactics are not added
                            // anywhere. They enter the lemma total in printResultsSummary but none
                            // of the time averages.
                            if (tmp.isError()) {
                                writeResultsFile.write("ERROR!\n");
                                writeResultsFile.write(tmp.getErrMsg() + "\n");
                                writeResultsFile.write("Original Proof: [" + pr.getOriginal() + "]\n\n");
                                ss.numErrors++;
                                writeResultsFile.flush();
                                writeResultsFile.close();
                            }
                        }
                    }
                }
            }
            // This also closes the writer when no branch matched. Closing a FileWriter that is
            // already closed has no effect.
            writeResultsFile.close();
        }
        LOGGER.info("Finished analysing proofs");
    }

    /**
     * Linear scan by exact id, so the id strings built in createExperiments must match character
     * for character.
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
     * Returns null when no summary has this id.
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
     * Classifies a found proof against the training proofs. A one-element proof is "reused1step"
     * before any comparison. Otherwise the proof is searched for as a substring of each training
     * proof's joined elements, after placeholder tokens are decoded (a training proof's <hyp x> and
     * <ext-lemma x> to the name x it recorded) and origin tags and all whitespace are removed. The
     * name of the first proof that contains it is returned, or "novel" if none does. Null training
     * entries are skipped. An empty proof becomes the empty string, which every non-null training
     * proof contains.
     */
    public String computeProofNovelty(LinkedList<String> proof, Vector<Proof> proofs) {
        //returns "reused1step" for single step proofs, otherwise the name of the
        //proof this one was found in, otherwise "novel"
        String foundProof = "";
        // Each element is trimmed and appended. When it ends with ";", the last ";" in the
        // accumulated string is removed, which is the one just appended. For example, ["intros;",
        // "simpl;"] gives "introssimpl".
        for (String el : proof) {
            foundProof += el.trim();
            if (el.trim().endsWith(";")) {
                foundProof = foundProof.substring(0, foundProof.lastIndexOf(";"));
            }
        }
        // Decodes <bar> and <colon> in the found proof only. The origin pattern removes the
        // opening tag, the closing tag and everything between them. For example,
        // "a<origin=x>b<origin>c" becomes "ac".
        foundProof = foundProof.replaceAll("<bar>", "|");
        foundProof = foundProof.replaceAll("<colon>", ":");
        foundProof = foundProof.replaceAll("<origin=(.*?)>(.*?)<origin>", "");
        foundProof = foundProof.trim();
        // This check depends only on the element count, so a one-element proof is never compared
        // with the training proofs.
        if (proof.size() == 1) {
            return "reused1step";
        }
        // All whitespace is removed, so proofs that differ only in spacing compare equal.
        foundProof = foundProof.replaceAll("\\s+", "");
        for (Proof p : proofs) {
            String original = "";
            if (p == null) {
                continue;
            }
            // The original elements lose a trailing ";" here, as the found proof's elements did
            // above.
            for (ProofElement pe : p.proof_elements) {
                String elem = pe.toString();
                if (elem.endsWith(";")) {
                    elem = elem.substring(0, elem.lastIndexOf(";"));
                }
                // On this side only hyp and ext-lemma tokens are decoded, via the $2 group.
                // Whitespace is removed before origin tags are removed, so those tags are matched
                // in their space-free form.
                original += elem.replaceAll("<(hyp|ext-lemma) (.*?)>", "$2").replaceAll("\\s+", "").replaceAll("<origin=(.*?)>(.*?)<origin>", "");
            }
            // This is a plain substring test, so a found proof equal to any contiguous run of a
            // training proof counts as reuse. For example, "introsauto" is found in
            // "introsautoreflexivity". The first matching proof in the training set order is the
            // one named.
            if (original.contains(foundProof)) {
                return p.name.trim();
            }
        }
        return "novel";
    }

    /**
     * Runs once after printProofSummary. It appends each combination's totals to that
     * combination's results file, after the per-lemma entries.
     */
    public void printResultsSummary() throws IOException {
        for (StrategySummary ss : strategySummaries) {
            String newResFilename = resultsFilename + ss.getId() + "_results.txt";
            FileWriter writeResultsFile = new FileWriter(newResFilename, true);
            String limit = "";
            // The optional "s" keeps a unit suffix on a timeout value. For example, "S-2-30s"
            // reverses to "s03-2-S", which matches "s03" and yields "30s".
            Pattern p = Pattern.compile("(s{0,1}[0-9]+)");
            Matcher m = p.matcher(new StringBuilder(ss.getId()).reverse());
            if (m.find()) {//take the trailing number of the strategy id
                limit = new StringBuilder(m.group(1)).reverse().toString();
            }
            // These averages use double arithmetic, so a zero count gives NaN or infinity instead
            // of an exception. The (long) casts below turn NaN into 0. Errors are left out of both
            // denominators, matching printProofSummary, which adds no error runtime.
            double successTimeAvg = ss.successRuntimes / (double) ss.numSuccess;
            double failureTimeAvg = ss.failRuntimes / (double) (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit);
            double allTimeAvg = ss.allRuntimes / (double) (ss.numSearchOver + ss.numSuccess + ss.numTimeouts + ss.numHitLimit);
            writeResultsFile.write("OVERALL RESULTS SUMMARY\n");
            // The lemma total includes errors. For example, 3 successes, 1 search over, 1 error
            // and no timeouts or limit hits give 3 of 5 lemmas, a rate of 60.0%.
            writeResultsFile.write("SEPIA proved " + ss.numSuccess + " out of " + (ss.numSuccess + ss.numSearchOver + ss.numTimeouts + ss.numErrors + ss.numHitLimit) + " lemmas."
                    + " Success rate of " + (ss.numSuccess * 1.0) / (ss.numSuccess + ss.numSearchOver + ss.numTimeouts + ss.numErrors + ss.numHitLimit) * 100 + "%\n");
            writeResultsFile.write("There were " + ss.numErrors + " errors\n");
            writeResultsFile.write("=============================================\n");
            writeResultsFile.write(ss.numSearchOver + " proof attempts exhausted the automaton\n");
            writeResultsFile.write(ss.numTimeouts + " proof attempts exceeded the timeout (if set)\n");
            writeResultsFile.write(ss.numHitLimit + " proof attempts exceeded the tactic limit (if set)\n");
            writeResultsFile.write("=============================================\n");
            // Printed only when there is at least one success to average over.
            if (ss.numSuccess > 0) {
                writeResultsFile.write("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics\n");
            }
            writeResultsFile.write("The longest proof consisted of " + ss.longestProof + " tactics\n");
            writeResultsFile.write("There were " + ss.shorterProofs + " shorter proofs found\n");
            writeResultsFile.write("There were " + ss.reusedProofs + " reused proofs found\n");
            writeResultsFile.write("There were " + ss.novelProofs + " novel proofs found\n");
            // The failure average is likewise printed only when some failure was recorded, and
            // errors are not counted as failures.
            if ((ss.numSearchOver + ss.numTimeouts + ss.numHitLimit) > 0) {
                writeResultsFile.write("Of the " + (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit) + " failures, the average number of tactics used was "
                        + (ss.totalNumOfTacticsInFailures / (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit)) + "\n");
            }
            writeResultsFile.write("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg)))
                    + "\n");
            writeResultsFile.write("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg)))
                    + "\n");
            writeResultsFile.write("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg)))
                    + "\n");
            writeResultsFile.write("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime)))
                    + "\n");
            writeResultsFile.write("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime)))
                    + "\n");
            writeResultsFile.flush();
            writeResultsFile.close();
            // The same totals are echoed to standard output, without the trailing newlines used in
            // the file.
            System.out.println("Results for " + ss.getId() + " experiments");
            System.out.println("SEPIA proved " + ss.numSuccess + " out of " + (ss.numSuccess + ss.numSearchOver + ss.numTimeouts + ss.numErrors + ss.numHitLimit) + " lemmas."
                    + " Success rate of " + (ss.numSuccess * 1.0) / (ss.numSuccess + ss.numSearchOver + ss.numTimeouts + ss.numErrors + ss.numHitLimit) * 100 + "%");
            System.out.println("There were " + ss.numErrors + " errors");
            System.out.println("=============================================");
            System.out.println(ss.numSearchOver + " proof attempts exhausted the automaton");
            System.out.println(ss.numTimeouts + " proof attempts exceeded the timeout (if set)");
            System.out.println(ss.numHitLimit + " proof attempts exceeded the tactic limit (if set)");
            System.out.println("=============================================");
            if (ss.numSuccess > 0) {
                System.out.println("On average, a proof was found after applying " + ss.totalNumOfTacticsInSuccess / ss.numSuccess + " tactics");
            }
            System.out.println("The longest proof consisted of " + ss.longestProof + " tactics");
            System.out.println("There were " + ss.shorterProofs + " shorter proofs found");
            System.out.println("There were " + ss.reusedProofs + " reused proofs found");
            System.out.println("There were " + ss.novelProofs + " novel proofs found");
            if ((ss.numSearchOver + ss.numTimeouts + ss.numHitLimit) > 0) {
                System.out.println("Of the " + (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit) + " failures, the average number of tactics used was "
                        + (ss.totalNumOfTacticsInFailures / (ss.numSearchOver + ss.numTimeouts + ss.numHitLimit)));
            }
            System.out.println("On average, a proof was found after " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) successTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) successTimeAvg))));
            System.out.println("On average, a failed proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) failureTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) failureTimeAvg))));
            System.out.println("On average, any (success or failure) proof attempt took " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg),
                    TimeUnit.MILLISECONDS.toSeconds((long) allTimeAvg)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) allTimeAvg))));
            System.out.println("The longest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.longestProofTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.longestProofTime))));
            System.out.println("The shortest time to find a proof was " + String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime),
                    TimeUnit.MILLISECONDS.toSeconds(ss.shortestProofTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ss.shortestProofTime))));
            System.out.println("");
        }
    }

    public void computeEnsembleProofs() {
        LOGGER.info("There were n ensemble proofs");
    }

    public void computeDistinctProofs() {
        LOGGER.info("There were n distinct proofs");
    }

    public void computeMultipleProofs() {
        LOGGER.info("There were n multiple proofs found");
    }
}

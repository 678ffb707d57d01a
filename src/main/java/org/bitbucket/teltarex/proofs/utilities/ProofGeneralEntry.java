/*
 * Reads a lemma, a main theory file and optional extra theory files from the command line, writes
 * the traces of their proofs to a file named tmp_trace, and infers a state machine from that file.
 * It then runs a proof search for the lemma on one worker thread and prints its statistics. The
 * instance fields carry state from parseCommandLine to initializeProofSearch, so parseCommandLine
 * must run first. The search is bounded by a tactic count or a timeout, and only one of the two
 * may be given. initializeProofSearch ends the JVM itself, with status 0 on success or 1 if the
 * search fails.
 */
package org.bitbucket.teltarex.proofs.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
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
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.app.Mint;
import org.bitbucket.teltarex.inference.efsm.AbstractMerger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.proofs.io.CoqTheoryProcessor;
import org.bitbucket.teltarex.proofs.search.proofgeneral.ProofGeneralProofSearch;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;
import org.bitbucket.teltarex.tracedata.TraceSet;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;
import org.bitbucket.teltarex.visualise.dot.DotGraphWithLabels;

public class ProofGeneralEntry {
    private static final Logger LOGGER = Logger.getLogger(ProofGeneralEntry.class.getName());

    /**
     * Second whitespace token of -lemmastatement, also used to skip the lemma's own placeholder
     * proof when traces are written.
     */
    private String lemmaName;
    /**
     * Starts as "" rather than null so that the += loop in parseCommandLine builds a clean string.
     */
    private String lemmaStatement = "";
    private String pathToMainTheory;

    private String[] otherTheories;

    private String lineNumberString;
    /**
     * Stays 0 when -lineintheory is absent or holds no "Line N" text.
     */
    private int lineNum;
    /**
     * 0 means unset; initializeProofSearch replaces any value below 1 with 1.
     */
    int kval = 0;
    Configuration.Strategy selectedStrategy;

    /**
     * After parsing, at most one of tactics and timeoutParsed is nonzero, and that one chooses the
     * search mode.
     */
    int tactics;
    int timeoutParsed;

    /**
     * Resets log4j and installs a basic console configuration before any logging is done.
     */
    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();

        LOGGER.info("Began PG Entry point");

        ProofGeneralEntry pge = new ProofGeneralEntry();
        pge.parseCommandLine(args);

        pge.initializeProofSearch();
    }

    public void parseCommandLine(String[] args) {
        Options options = new Options();

        // OptionBuilder keeps static state between calls, so each
        // withArgName/hasArg/withDescription run must end in create before the next option is
        // started.
        OptionBuilder.withArgName("lemmastatement");
        OptionBuilder.hasArg();
        Option lemmastatement = OptionBuilder.create("lemmastatement");

        OptionBuilder.withArgName("maintheory");
        OptionBuilder.hasArg();
        Option mainTheory = OptionBuilder.create("maintheory");

        OptionBuilder.withArgName("additionaltheories");
        // Takes any number of optional values, so getOptionValues may return null when the flag is
        // given bare.
        OptionBuilder.hasOptionalArgs();
        Option supplementaryTheories = OptionBuilder.create("additionaltheories");

        OptionBuilder.withArgName("limit");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("search limit");

        Option limit = OptionBuilder.create("limit");

        OptionBuilder.withArgName("lineintheory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("line of current lemma");

        Option lineNumber = OptionBuilder.create("lineintheory");

        OptionBuilder.withArgName("timeout");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("timeout for proof search");

        Option timeout = OptionBuilder.create("timeout");

        OptionBuilder.withArgName("k");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("minimum length of overlapping outgoing paths for a merge");

        Option k = OptionBuilder.create("k");

        OptionBuilder.withArgName("strategy");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("redblue,gktails,noloops");

        Option strategy = OptionBuilder.create("strategy");

        options.addOption(lemmastatement);
        options.addOption(mainTheory);
        options.addOption(limit);
        options.addOption(k);
        options.addOption(strategy);
        options.addOption(lineNumber);
        options.addOption(timeout);
        options.addOption(supplementaryTheories);

        CommandLineParser parser = new GnuParser();

        try {
            CommandLine line = parser.parse(options, args);

            if (line.hasOption("lemmastatement")) {
                // Splits on single whitespace characters: "Lemma foo : n = n." gives name "foo"
                // and statement ": n = n. ", with a trailing space. Repeated spaces give empty
                // tokens, which become extra spaces. Fewer than two tokens makes an unchecked
                // exception that the ParseException handler does not catch.
                String[] splitted = line.getOptionValue("lemmastatement").split("\\s");
                String[] proofStatement = Arrays.copyOfRange(splitted, 2, splitted.length);
                for (String s : proofStatement) lemmaStatement += (s + " ");

                lemmaName = splitted[1];
                System.out.println(lemmaName);
            }

            if (line.hasOption("maintheory")) {
                // The file's existence is only logged here; a missing path is not rejected at this
                // point.
                pathToMainTheory = line.getOptionValue("maintheory").trim();

                File f = new File(pathToMainTheory);
                if (f.exists()) LOGGER.info("Parsing in proofs from main theory: " + line.getOptionValue("maintheory"));
            }

            if (line.hasOption("lineintheory")) {
                lineNumberString = line.getOptionValue("lineintheory");
                LOGGER.info("Must initialise everything up to " + lineNumberString);
                Pattern p = Pattern.compile("Line\\s*(\\d+)");
                Matcher m = p.matcher(lineNumberString.trim());
                if (m.find()) {
                    LOGGER.debug("Extracted line number : " + m.group(1));
                    lineNum = Integer.parseInt(m.group(1));
                }
            }

            if (line.hasOption("strategy")) {
                // The value must spell an enum constant exactly, or valueOf throws an unchecked
                // IllegalArgumentException.
                selectedStrategy = Configuration.Strategy.valueOf(line.getOptionValue("strategy"));
                LOGGER.debug("Model is being inferred using " + selectedStrategy);
            }

            if (line.hasOption("k")) {
                kval = Integer.parseInt(line.getOptionValue("k"));
                LOGGER.debug("minimum overlap score k is " + kval);
            }

            // Limit and timeout exclude each other. Either one applies only if the other is absent
            // or "nil", and it zeroes the other. If neither or both are given with real values, both
            // stay 0 and the search cannot start.
            if (line.hasOption("limit") && (!line.hasOption("timeout") || line.getOptionValue("timeout").equals("nil"))) {
                // Example: "-limit 50 -timeout nil" sets tactics to 50 and timeoutParsed to 0.
                tactics = Integer.parseInt(line.getOptionValue("limit"));
                timeoutParsed = 0; //ensure we don't use it
                LOGGER.debug("Search will apply " + tactics + " tactics");
            }

            if (line.hasOption("timeout") && (!line.hasOption("limit") || line.getOptionValue("limit").equals("nil"))) {
                timeoutParsed = Integer.parseInt(line.getOptionValue("timeout"));
                tactics = 0; //ensure we don't use it
                LOGGER.debug("Search will continue for " + timeoutParsed + " seconds");
            }

            // Also stops the run when the single bound given is an explicit 0.
            if (tactics == 0 && timeoutParsed == 0) {
                LOGGER.error("Give either -limit or -timeout (not both)");
                System.exit(1);
            }

            if (line.hasOption("additionaltheories")) {
                otherTheories = line.getOptionValues("additionaltheories");
                if (otherTheories != null)
                    for (String s : otherTheories) {
                        if (new File(s.trim()).exists()) LOGGER.info("Also using theory " + s);
                    }
            }
        } catch (ParseException e) {
            // Only ParseException is caught here: the command line is wrong, so no search starts.
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void initializeProofSearch() throws IOException, InterruptedException, ExecutionException {
        LOGGER.info("Searching for a proof of " + lemmaName);
        LOGGER.info("Lemma statement is " + lemmaStatement);

        //retrieve proofs
        HashSet<String> imports = new HashSet<String>();
        // The lemma name is set before the main theory is read. The main theory is passed to
        // generatePrevious with the extracted line number and to readProofsFromFile.
        CoqTheoryProcessor psp = new CoqTheoryProcessor();
        psp.lemmaToProve = lemmaName;
        psp.generatePrevious(new File(pathToMainTheory), lineNum);
        psp.readProofsFromFile(new File(pathToMainTheory));

        if (otherTheories != null)
            for (String s : otherTheories) {
                File f = new File(s);
                if (f.exists()) {
                    // Example: "lib/Lists.v" adds "Lists" to the imports passed to the search.
                    // Files that do not exist are skipped without a message.
                    String fileNameWithOutExt = FilenameUtils.removeExtension(f.getName());
                    imports.add(fileNameWithOutExt);
                    psp.readProofsFromFile(f);
                }
            }

        LOGGER.info((psp.proofs.size()-1) + " proofs read");
        // Flushes console output before System.out is swapped, so nothing written earlier ends up
        // mixed with the switch.
        System.out.flush();

        //write the traces of all proofs except the placeholder of the lemma being proved to a single trace file
        PrintStream orig = System.out;
        // tmp_trace sits in the working directory and is overwritten on every run. It starts with
        // a "types" line, then the types, then one trace per proof.
        PrintStream traceout = new PrintStream(new FileOutputStream("tmp_trace"));
        System.setOut(traceout);
        System.out.println("types");

        for (String t : psp.types) System.out.println(t);

        // Skips the placeholder of the lemma being proved, matching the count logged above.
        for (int i = 0; i < psp.proofs.size(); i++) {
            if (psp.proofs.get(i).name.equals(lemmaName)) continue;
            System.out.println(psp.proofs.get(i).getTrace());
        }

        traceout.close();
        // System.out is restored so the rest of the output goes to the console again.
        System.setOut(orig);


        // The settings go into the shared Configuration instance. Its tokenizer is then used to
        // read tmp_trace back, so the file written above is the only input to inference.
        Configuration configuration = Configuration.getInstance();

        configuration.PREFIX_CLOSED = true;
        // Values below 1, including the unset 0, become 1. A missing strategy falls back to
        // redblue.
        configuration.K = kval > 0 ? kval : 1;
        configuration.STRATEGY = selectedStrategy != null ? selectedStrategy : Configuration.Strategy.redblue;

        TraceSet posSet = TraceReader.readTraceFile("tmp_trace",configuration.TOKENIZER);

        AbstractMerger inference = Mint.getInference(posSet);
        Machine m = inference.infer();

        LOGGER.info(DotGraphWithLabels.summaryDotGraph(inference.getState()));



        ProofGeneralProofSearch pg = null;

        // Parsing leaves one bound at 0, so the larger value is the given bound. Example:
        // "-timeout 30" passes (30, true), a timeout in seconds, and "-limit 50" passes (50,
        // false), a tactic count.
        if(timeoutParsed > tactics)
        {
            pg = new ProofGeneralProofSearch(psp.prev, lemmaStatement, m, imports  ,timeoutParsed,true);
        }
        else if(tactics > timeoutParsed)
        {
            pg = new ProofGeneralProofSearch(psp.prev, lemmaStatement, m, imports  ,tactics,false);

        }
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Future<ExperimentResult> future = executor.submit(pg);

        ExperimentResult res = null;
        try {
            // get() blocks with no time limit of its own until the search finishes.
            res = future.get();
        } catch (ExecutionException e) {
            // The search threw: report it and end the JVM, which the executor's thread would keep alive.
            e.printStackTrace();
            System.exit(1);
        }

        // Stops the worker thread once the result is in hand.
        executor.shutdownNow();



        System.out.println(res.getNumTransitions() + " tactics evaluated.");
        System.out.println("Inference and search took " + res.getRuntime() + " milliseconds");
        // Example: a runtime of 125000 ms gives 2 minutes, and 125 - 120 = 5 seconds, printed as
        // "2 min, 5 sec".
        System.out.println("Inference and search took " + String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(res.getRuntime()),
                TimeUnit.MILLISECONDS.toSeconds(res.getRuntime()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(res.getRuntime()))));


        // Ends the JVM explicitly, even if other non-daemon threads are still running.
        System.exit(0);
    }


}

/*
 * Runs one Coq command against every proof of a theory file and reports how many it proved.
 * parseCommandLine fills the theory path, command, thread count and timeout, and must run before
 * createExperiments, which reads those fields. createExperiments writes each proof's preceding
 * text to its own prev_ file, wraps the proof in a search task, runs all tasks on a fixed thread
 * pool and hands the futures to printAutoResults. That method appends one SUCCESS or FAILURE line
 * per lemma to the file named by resultsFilename and prints the totals and average times.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.CoqTheoryWithOriginProcessor;
import org.bitbucket.teltarex.proofs.search.AutoSearchThread;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.AutoResult;

public class AutoEvaluator extends AbstractEvaluator
{
	public String theoryFile;
	public String commandToApply;
	/**
	 * Shared across instances and extended in place by createExperiments, so a second call in the
	 * same process appends to the name already built.
	 */
	static String resultsFilename="basic_auto_";
	/**
	 * Stays 0 unless -threads is given; createExperiments treats 0 as a single worker.
	 */
	static int numThreads = 0;
	/**
	 * Seconds, per the log message; stays 0 without -timeout and is passed unchanged to every
	 * search task.
	 */
	int timeout=0;
	
	public AutoEvaluator()
	{
		
	}
	
	/**
	 * Exits with status 1 on a parse error, on -help, when -theory or -command is absent, or when
	 * the theory path does not exist; otherwise it stores the option values in the fields.
	 */
	public void parseCommandLine(String [] args)
	{
		Options options = new Options();
		
		// OptionBuilder keeps its settings in static state that create consumes, so each
		// withArgName, hasArg and withDescription group must come directly before its own create
		// call.
		OptionBuilder.withArgName( "theory" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "theory to analyse with Coq commands" );
		Option theory = OptionBuilder.create( "theory" );
		OptionBuilder.withArgName( "command" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Coq auto command to use" );
		Option command = OptionBuilder.create( "command" );
		OptionBuilder.withArgName( "threads" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "Number of simultaneous threads to use" );
		Option threads = OptionBuilder.create( "threads" );
		Option help = new Option( "help", "print this message" );
		OptionBuilder.withArgName( "timeout" );
		OptionBuilder.hasArg();
		OptionBuilder.withDescription( "timeout for auto to use" );
		Option to = OptionBuilder.create( "timeout" );
		
		options.addOption(theory);
		options.addOption(command);
		options.addOption(help);
		options.addOption(threads);
		options.addOption(to);
		
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse( options, args );
			// Help, or a missing theory or command, prints the usage and stops the run.
			if( line.hasOption( "help" ) || (!line.hasOption( "theory" ) || !line.hasOption( "command" )))
			{
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("AutoEvaluator", options);
				System.exit(1);
			}
			if(line.hasOption("theory"))
			{
				File f = new File(line.getOptionValue("theory"));
				if(f.exists())
				{
					LOGGER.info("Theory file exists : "+line.getOptionValue("theory"));
					this.theoryFile = line.getOptionValue("theory");
				}
				else
				{
					LOGGER.info("Cannot load theory file - exiting.");
					System.exit(1);
				}
			}
			if(line.hasOption("command"))
			{
				this.commandToApply = line.getOptionValue("command");
				LOGGER.info("Will apply the command: " + line.getOptionValue("command"));
			}
			
			if(line.hasOption("threads"))
			{
				numThreads = Integer.parseInt(line.getOptionValue("threads"));
				LOGGER.info("Using " + numThreads + " threads for experiments");
			}
			
			if(line.hasOption("timeout"))
			{
				timeout = Integer.parseInt(line.getOptionValue("timeout"));
				LOGGER.info("Using " + timeout + " seconds as timeout");
			}
		}
		catch(ParseException e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	
	public void createExperiments() throws IOException, InterruptedException, ExecutionException 
	{
		File theory = new File(this.theoryFile);
		// Builds the results name in steps: for command " auto with * " and theory Lists.v it
		// becomes basic_auto_autowith*, then basic_auto_autowith*Lists, then
		// basic_auto_autowith*Lists_results.
		resultsFilename = resultsFilename + this.commandToApply.trim().replaceAll("\\s+", "");
		
		CoqTheoryWithOriginProcessor proofExtractor = new CoqTheoryWithOriginProcessor();
		// The theory file name must contain a dot; with none, pos is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int pos = theory.getName().lastIndexOf(".");
		String name = theory.getName().substring(0, pos);
		resultsFilename = resultsFilename + name;
		// Both calls run before the loop, which reads proofExtractor.proofs and each proof's
		// getPrevious().
		proofExtractor.generatePrevious(theory);		
		proofExtractor.readProofsFromFile(theory);
		
		resultsFilename += "_results";
		
		File f = new File(resultsFilename);
		
		
		// Deleting and recreating leaves an empty file, so the append-mode writer in
		// printAutoResults starts without results from an earlier run.
		if(f.exists())
			f.delete();
		
		if(!f.exists())
			f.createNewFile();
		
		List<Callable<AutoResult>> callables = new LinkedList<Callable<AutoResult>>();
		
		for(Proof p : proofExtractor.proofs)
		{
			
			// A proof named foo' writes prev_fooprime.v in the working directory; deleteOnExit
			// removes it when the JVM ends.
			File pfile = new File("prev_" + (p.name.trim().replaceAll("'", "prime")) + ".v");
			
			if(pfile.exists())
				pfile.delete();
			
			if(!pfile.exists())
				pfile.createNewFile();
			pfile.deleteOnExit();
		
			PrintWriter prevOut = new PrintWriter("prev_" + (p.name.trim().replaceAll("'", "prime")) + ".v");
			
			prevOut.println(p.getPrevious());
			
			prevOut.close();
			
			AutoSearchThread ast;
			
			// Each task gets the lemma statement and name, the command, the theory base name and
			// the timeout; nothing runs until invokeAll.
			ast = new AutoSearchThread(p.lemmaStatement, p.name, this.commandToApply, name, this.timeout);
			callables.add(ast);

		}
		
		ExecutorService executorService;
		
		// 0 means no -threads option and falls back to one worker; a negative count makes
		// newFixedThreadPool throw IllegalArgumentException.
		if(numThreads == 0)
			executorService = Executors.newFixedThreadPool(1);
		
		else
			executorService = Executors.newFixedThreadPool(numThreads);
		
		// invokeAll blocks until every task has finished and returns the futures in the order of
		// callables, so the report lists lemmas in the order the proofs were read.
		List<Future<AutoResult>> futures = executorService.invokeAll(callables);
	    executorService.shutdown();
		
	    printAutoResults(futures);
	}
	
	/**
	 * Sums attempt times over all results and over successes only, then reports integer averages:
	 * with successes of 100 and 300 ms and one 500 ms failure it prints 2 out of 3, 200 ms per
	 * proof found and 300 ms per attempt.
	 */
	public void printAutoResults(List<Future<AutoResult>> futures) throws IOException, ExecutionException, InterruptedException
	{
		int numSuccess=0, numFailures=0;
		long successTimes=0;
		long anyAttemptTimes=0;
		
		FileWriter writeResultsFile = new FileWriter(resultsFilename, true);
		writeResultsFile.write("Results from experiments...\n\n");
		for(Future<AutoResult> future : futures)
		{
			// get rethrows any exception a search threw as ExecutionException, which aborts the
			// whole report; the writer is closed first, keeping the results written so far.
			AutoResult tmp;
			try
			{
				tmp = future.get();
			}
			catch(ExecutionException e)
			{
				writeResultsFile.close();
				throw e;
			}
			
			writeResultsFile.write("Result for " + tmp.lemmaName + "\n");
			
			if(tmp.proven)
			{
				successTimes += tmp.time;
				anyAttemptTimes += tmp.time;
				writeResultsFile.write("SUCCESS\n\n");
				numSuccess++;				
			}
			else
			{		
				anyAttemptTimes += tmp.time;
				writeResultsFile.write("FAILURE\n\n");		
				numFailures++;
			}
		}
		// With no successes it writes the count and exits with status 0 here, which also keeps the
		// averages below from dividing by zero, including when futures is empty.
		if(numSuccess == 0)
		{
			System.out.println("There were 0 out of " + (numSuccess + numFailures) + " proven using Coq");
			writeResultsFile.write("There were " + numSuccess + " out of " + (numSuccess + numFailures) + " proven by Coq auto tactics\n");
			writeResultsFile.flush();
			writeResultsFile.close();
			System.exit(0);
		}
		
		System.out.println("There were " + numSuccess + " out of " + (numSuccess + numFailures) + " proven by Coq auto tactics");
		System.out.println("On average, a proof was found automatically after " + (successTimes/numSuccess) + " milliseconds");
		System.out.println("On average, a proof attempt took " + (anyAttemptTimes/(numSuccess + numFailures)) + " milliseconds");
		
		writeResultsFile.write("There were " + numSuccess + " out of " + (numSuccess + numFailures) + " proven by Coq auto tactics\n");
		writeResultsFile.write("On average, a proof was found automatically after " + (successTimes/numSuccess) + " milliseconds\n");
		writeResultsFile.write("On average, a proof attempt took " + (anyAttemptTimes/(numSuccess + numFailures)) + " milliseconds");
		writeResultsFile.flush();
		writeResultsFile.close();
	}
	
	public static void main(String args []) throws IOException, InterruptedException, ExecutionException
	{
		AutoEvaluator ae = new AutoEvaluator();
		ae.parseCommandLine(args);
		ae.createExperiments();
		System.exit(0);
	}
	
	private static final Logger LOGGER = Logger.getLogger(AutoEvaluator.class.getName());
}

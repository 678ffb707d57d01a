/*
 * Command-line tool that reads a Coq theory through one of the theory processors and either writes
 * its proof traces to a file in the working directory or prints proof lengths per lemma. main sets
 * up logging and the static lemma list, then parseCommandLine stores the file paths in fields and
 * picks a mode from the options that are present. The trace-writing and silent-loading methods
 * leave the extracted proofs in allProofs, and the two analysis methods read that list, so a load
 * must run before any analysis. When an input file is missing, the code logs it and ends the
 * process with status 0.
 */
package org.bitbucket.teltarex.proofs.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.CoqSemanticTheoryProcessor;
import org.bitbucket.teltarex.proofs.io.CoqTheoryProcessor;
import org.bitbucket.teltarex.proofs.io.CoqTheoryWithOriginProcessor;

public class TraceGenerator {

	String[] inputFiles;
	String theoryFile = "";
	String clusterFile;
	String contextFile;
	String htmlFile;
	String analysisFile;

	/**
	 * This list is static and exists only after main creates it. performAnalysisSelected appends
	 * every line of the analysis file to it.
	 */
	static LinkedList<String> lemmasToAnalyse;
	/**
	 * Set by generateNormalTraces and generateNormalTracesSilent, and null until one of them has
	 * run.
	 */
	Vector<Proof> allProofs;

	private static final Logger LOGGER = Logger.getLogger(TraceGenerator.class.getName());

	public static void main(String[] args) throws IOException{

		// Resetting first removes any appenders already on the root logger, so configure leaves a
		// single console appender.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();

		lemmasToAnalyse = new LinkedList<String>();

		TraceGenerator tg = new TraceGenerator();
		tg.parseCommandLine(args);
	}

	public void parseCommandLine(String[] args){

		Options options = new Options();

		// OptionBuilder keeps its settings in static state until create() uses them up, so each
		// option's builder calls must come directly before its own create().
		OptionBuilder.withArgName("theory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the theory to be processed");
		Option theory = OptionBuilder.create("theory");

		OptionBuilder.withArgName("html");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the corresponding HTML file for the theory");
		Option html = OptionBuilder.create("html");

		OptionBuilder.withArgName("clusters");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the clusters that ML4PG produced for the theory");
		Option clusters = OptionBuilder.create("clusters");

		OptionBuilder.withArgName("contexts");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("the contexts that ML4PG produced the the theory");
		Option contexts = OptionBuilder.create("contexts");

		OptionBuilder.withArgName("analyse");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("lemmas to get original proofs from");
		Option analysis = OptionBuilder.create("analyse");

		// There is no hasArg call here, so -allinfo is a plain flag.
		OptionBuilder.withArgName("allinfo");
		OptionBuilder.withDescription("prints out all lengths for every lemma");
		Option allInfo = OptionBuilder.create("allinfo");

		options.addOption(theory);
		options.addOption(html);
		options.addOption(clusters);
		options.addOption(contexts);
		options.addOption(analysis);
		options.addOption(allInfo);

		CommandLineParser parser = new GnuParser();

		try{
			CommandLine line = parser.parse( options, args);

			if(line.hasOption("theory")){
				theoryFile = line.getOptionValue("theory");
			}
			if(line.hasOption("html")){
				htmlFile = line.getOptionValue("html");
			}
			if(line.hasOption("clusters")){
				clusterFile = line.getOptionValue("clusters");
			}
			if(line.hasOption("contexts")){
				contextFile = line.getOptionValue("contexts");
			}

			// Generate Semantic Traces
			if(line.hasOption("clusters") && line.hasOption("contexts") && line.hasOption("html")){
				generateSemanticTraces();
			}
			// Generate Standard Traces
			else if(!line.hasOption("analyse") && !line.hasOption("allinfo")){
				generateNormalTraces();
			}

			// Only generate lengths of proofs for lemmas provided
			if(line.hasOption("analyse")){
				analysisFile = line.getOptionValue("analyse");
				generateNormalTracesSilent();
				performAnalysisSelected();
				System.exit(0);
			}

			// Only generate lengths of all proofs in a theory
			if(line.hasOption("allinfo")){
				generateNormalTracesSilent();
				performAnalysisAll();
			}

		}
		catch(ParseException e){
			e.printStackTrace();
			System.exit(1);
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Prints one 'name:count' line for each loaded proof, with the name trimmed, for example
	 * 'foo:12'. It needs allProofs from an earlier load.
	 */
	public void performAnalysisAll(){
		for(Proof p : allProofs){			
			System.out.println(p.name.trim()+":"+p.getNumProofElements());
		}

	}

	/**
	 * Reads lemma names one per line, then prints 'name:count' for each name that exactly matches
	 * a loaded proof's name. A name with no match prints nothing.
	 */
	private void performAnalysisSelected() throws IOException {
		File tmp = new File(analysisFile);

		if(tmp.exists()){

			BufferedReader br = new BufferedReader(new FileReader(tmp));

			String line = "";
			while ((line = br.readLine()) != null){

				lemmasToAnalyse.add(line.trim());
			}

			br.close();

			for(String lemma : lemmasToAnalyse){

				String lemmaCopy = lemma.trim();
				
				// The name is cut at its last colon, so 'foo:' becomes 'foo'. A lone ':' has pos 0
				// and is left unchanged.
				if(lemmaCopy.trim().endsWith(":")){
					int pos = lemmaCopy.trim().lastIndexOf(":");

					if(pos > 0) {
						lemmaCopy = lemmaCopy.substring(0, pos);
					}
				}

				// A linear search over allProofs. If several proofs share a name, the first one
				// wins.
				Proof p = null;

				for(Proof pr : allProofs){					
					if(pr.name.equals(lemmaCopy)){
						p = pr;
						break;
					}
				}

				if(p!=null){
					System.out.println(lemmaCopy+":"+p.getNumProofElements());
				}				
			}
		}

		else{
			LOGGER.info("No analysis file provided");
			System.exit(0);
		}
	}

	/**
	 * Loads the theory the same way as generateNormalTraces but writes no file and logs no count.
	 * Its only effect is to fill allProofs for the analysis methods.
	 */
	public void generateNormalTracesSilent() throws IOException{

		CoqTheoryProcessor proofExtractor = new CoqTheoryProcessor();

		File theory = new File(theoryFile);

		if (theory.exists()){

			// First generate proofs and previous information
			proofExtractor.generatePrevious(theory);
			// Now read existing proofs from the theory file
			proofExtractor.readProofsFromFile(theory);	

		}	

		else{
			LOGGER.info("File doesnt exist");
			System.exit(0);
		}

		allProofs = new Vector<Proof>();
		allProofs.addAll(proofExtractor.proofs);

	}

	/**
	 * Loads the theory and writes the line 'types', then one line per type, then one trace line
	 * per proof, to <base>_standard_trace in the working directory. The base is the file name
	 * without its last extension: 'lists.v' gives 'lists_standard_trace'. '.hidden' has its dot at
	 * position 0, so it keeps its full name and gives '.hidden_standard_trace'.
	 */
	public void generateNormalTraces() throws IOException{		

		CoqTheoryProcessor proofExtractor = new CoqTheoryProcessor();		
		String allFilename = "";

		File theory = new File(theoryFile);

		if (theory.exists()){			

			String name = theory.getName();

			int pos = name.lastIndexOf(".");

			if (pos > 0) {
				name = name.substring(0, pos);
			}

			allFilename += name+"_";

			// First generate proofs and previous information
			proofExtractor.generatePrevious(theory);
			// Now read existing proofs from the theory file
			proofExtractor.readProofsFromFile(theory);	
		}

		else{
			LOGGER.info("File doesnt exist");
			System.exit(0);
		}

		allFilename += "standard_trace";

		LOGGER.info(proofExtractor.proofs.size()+" proofs processed");

		LOGGER.info("Generated Trace is in "+allFilename);

		File outputFile = new File(allFilename);

		// Any earlier trace with the same name is removed and replaced by this run's output.
		if(outputFile.exists()){
			// Overwrite
			outputFile.delete();
		} 

		outputFile.createNewFile();

		FileWriter fw = new FileWriter(outputFile);
		BufferedWriter bw = new BufferedWriter(fw);

		bw.write("types\n");

		for(String type : proofExtractor.types){
			bw.write(type+"\n");
		}

		for(Proof p : proofExtractor.proofs){			
			bw.write(p.getTrace()+"\n");
		}

		bw.flush();
		bw.close();

		allProofs = new Vector<Proof>();
		allProofs.addAll(proofExtractor.proofs);

	}

	/**
	 * Builds semantic traces by giving one CoqSemanticTheoryProcessor the theory, contexts,
	 * clusters and HTML file in that order. The first missing file is logged and ends the process
	 * with status 0. Output goes to <base>_semantic_trace in the same layout as the standard
	 * trace. allProofs is not changed here.
	 */
	public void generateSemanticTraces() throws IOException{

		CoqSemanticTheoryProcessor proofExtractor = new CoqSemanticTheoryProcessor();		
		String allFilename = "";

		File theory = new File(theoryFile);

		if(theory.exists()){

			String name = theory.getName();

			int pos = name.lastIndexOf(".");

			if (pos > 0) {
				name = name.substring(0, pos);
			}

			allFilename += name+"_";

			// First generate proofs and previous information
			proofExtractor.generatePrevious(theory);
		}

		else{
			LOGGER.info("Couldn't locate theory file");
			System.exit(0);
		}

		allFilename += "semantic_trace";

		File context = new File(contextFile);

		if(context.exists()){
			// Generate contexts
			proofExtractor.parseContexts(context);

		}
		else{
			LOGGER.info("No contexts provided");
			System.exit(0);
		}

		File cluster = new File(clusterFile);

		if (cluster.exists()){
			// Generate clusters
			proofExtractor.parseClusters(cluster);			
		}

		else{
			LOGGER.info("No clusters provided");
			System.exit(0);
		}

		File html = new File(htmlFile);

		if(html.exists()){
			proofExtractor.processProofs(html);

		}

		else{
			LOGGER.info("No HTML file provided");
			System.exit(0);
		}

		// Now output everything to a file!

		LOGGER.info("Generated Trace is in "+allFilename);

		File outputFile = new File(allFilename);

		if(outputFile.exists()){
			// Overwrite
			outputFile.delete();
		} 

		outputFile.createNewFile();

		FileWriter fw = new FileWriter(outputFile);
		BufferedWriter bw = new BufferedWriter(fw);

		bw.write("types\n");

		for(String type : proofExtractor.types){
			bw.write(type+"\n");
		}

		for(Proof p : proofExtractor.proofs){			
			bw.write(p.getTrace()+"\n");
		}

		bw.flush();		
		bw.close();
	}

	/**
	 * Uses CoqTheoryWithOriginProcessor, takes its theory from inputFiles[0] rather than
	 * theoryFile, and writes <base>_standard_origin_trace. If that file does not exist, nothing is
	 * loaded but the output is still written, named 'standard_origin_trace' with no base prefix.
	 * allProofs is not set here.
	 */
	public void generateNormalTracesWithOrigins() throws IOException{		

		CoqTheoryWithOriginProcessor proofExtractor = new CoqTheoryWithOriginProcessor();		
		String allFilename = "";

		File theoryFile = new File(inputFiles[0]);

		if (theoryFile.exists()){			

			String name = theoryFile.getName();

			int pos = name.lastIndexOf(".");

			if (pos > 0) {
				name = name.substring(0, pos);
			}

			allFilename += name+"_";

			// First generate proofs and previous information
			proofExtractor.generatePrevious(theoryFile);

			// Now read existing proofs from the theory file
			proofExtractor.readProofsFromFile(theoryFile);	

		}

		allFilename += "standard_origin_trace";

		LOGGER.info(proofExtractor.proofs.size()+" proofs processed");

		LOGGER.info("Generated Trace is in "+allFilename);

		File outputFile = new File(allFilename);

		if(outputFile.exists()){
			// Overwrite
			outputFile.delete();
		} 

		outputFile.createNewFile();

		FileWriter fw = new FileWriter(outputFile);
		BufferedWriter bw = new BufferedWriter(fw);

		bw.write("types\n");

		for(String type : proofExtractor.types){
			bw.write(type+"\n");
		}

		for(Proof p : proofExtractor.proofs){			
			bw.write(p.getTrace()+"\n");
		}

		bw.flush();
		bw.close();

	}

}

/*
 * Compares the proof lengths in a Coq theory with the lengths of proofs listed in a results file,
 * and prints one CSV row per lemma. main creates the static collections, then calls
 * parseCommandLine, generateOriginalLengths, generateDiscoveredLengths, performAnalysis and
 * printResults in that order, and each step reads what the earlier ones set. The shared
 * proofExtractor holds the original proofs and is also used to measure the discovered proofs.
 * Setup messages go to standard output along with the rows.
 */
package org.bitbucket.teltarex.proofs.utilities.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.io.CoqTheoryProcessor;

public class GenerateCSVResults {

	String originalTheoryFile = "";
	String resultsFile = "";
	String configuration = "";
	
	/**
	 * These collections are static and created only in main, so the other methods depend on main
	 * having run first.
	 */
	static Vector<AnalysisResult> lengthComparisons;
	static Vector<Proof> allProofs;
	static HashMap<String, Integer> discoveredLengths;
	
	CoqTheoryProcessor proofExtractor;
	
	String theory = "";
	String theoryFromResults = "";
	
	public static void main(String[] args) throws IOException{
		
		lengthComparisons = new Vector<AnalysisResult>();
		allProofs = new Vector<Proof>();
		discoveredLengths = new HashMap<String, Integer>();
		
		GenerateCSVResults gcr = new GenerateCSVResults();
		gcr.parseCommandLine(args);		
		gcr.generateOriginalLengths();
		gcr.generateDiscoveredLengths();
		gcr.performAnalysis();
		gcr.printResults();

	}
	
	public void parseCommandLine(String[] args){
		
		Options options = new Options();
		
		OptionBuilder.withArgName("original");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The original theory to analyse");
		Option originalTheory = OptionBuilder.create("original");
		
		OptionBuilder.withArgName("results");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("The results file to analyse");
		Option results = OptionBuilder.create("results");
		
		options.addOption(originalTheory);
		options.addOption(results);
		
		CommandLineParser parser = new GnuParser();
		
		try{
			CommandLine line = parser.parse( options, args);
			
			if(line.hasOption("original")){
				originalTheoryFile = line.getOptionValue("original");
				File tmp = new File(originalTheoryFile);
				
				if(!tmp.exists()){
					System.out.println("Couldn't load theory file");
					System.exit(0);
				}
				
				theory = FilenameUtils.getBaseName(tmp.getName());
				System.out.println(theory.trim());
			}
			
			if(line.hasOption("results")){
				resultsFile = line.getOptionValue("results");
					
				if(!new File(resultsFile).exists()){
					System.out.println("Couldn't load results file");
					System.exit(0);
				}
				
				// The configuration comes from substrings of the results path. The checks don't
				// exclude one another, so a path containing both g1 and g5 ends up with g=5. The
				// theory name is the third '_'-separated part of the whole path, for example
				// 'out_g3_lists_run.txt' gives 'lists'. Underscores in directory names shift that
				// position, and a path with fewer than three parts throws.
				if(resultsFile.contains("g1")){
					configuration = "sepia+ml4pg (g=1)";
					
					String[] resultsSplit = resultsFile.split("_");
					theoryFromResults = resultsSplit[2];
				}
				
				if(resultsFile.contains("g3")){
					configuration = "sepia+ml4pg (g=3)";
					
					String[] resultsSplit = resultsFile.split("_");
					theoryFromResults = resultsSplit[2];
				}

				if(resultsFile.contains("g5")){
					configuration = "sepia+ml4pg (g=5)";
					
					String[] resultsSplit = resultsFile.split("_");
					theoryFromResults = resultsSplit[2];
				}
				
				if(!resultsFile.contains("g1") && !resultsFile.contains("g3") && !resultsFile.contains("g5")){
					configuration = "sepia";
				
					String[] resultsSplit = resultsFile.split("_");
					theoryFromResults = resultsSplit[2];
				}
				
				System.out.println("The configuration is "+configuration);
			}
		}
		catch(ParseException e){
			e.printStackTrace();
			System.exit(1);
		}
		
		// Make sure the theory is the same
		
		if(!theory.equals(theoryFromResults)){
			System.out.println("Exiting");
			System.exit(0);
		}
		
	}
		
	/**
	 * Loads the original theory into proofExtractor. There is no existence check here; only
	 * parseCommandLine checks the file, and only when -original is given.
	 */
	public void generateOriginalLengths() throws IOException{		

		proofExtractor = new CoqTheoryProcessor();	
		File thy = new File(originalTheoryFile);
		
		proofExtractor.generatePrevious(thy);
		
		proofExtractor.readProofsFromFile(thy);

	}
	
	/**
	 * Pairs each 'Proof Found in EFSM:' line with the latest 'Results for lemma' line before it.
	 * The lemma is the fourth space-separated word, cut at its last colon, so 'Results for lemma
	 * foo:' gives 'foo'. A later proof for the same lemma overwrites the earlier length, and a
	 * proof line that comes before any lemma line is stored under the empty name.
	 */
	public void generateDiscoveredLengths() throws IOException{		

		BufferedReader br = new BufferedReader(new FileReader(resultsFile));
		
		String line = "";
		String tmpLemma = "";
		
		int tmpLength = 0;
		
		while((line = br.readLine()) != null){
			
			if(line.startsWith("Results for lemma")){
				String[] splitted = line.split(" ");
				
				int pos = splitted[3].lastIndexOf(":");

				if(pos > 0) {
					tmpLemma = splitted[3].substring(0, pos);
				}
				else{
					tmpLemma = splitted[3].trim();
				}
				
			}
			if(line.startsWith("Proof Found in EFSM")){
				String proof = line.replaceAll("Proof Found in EFSM:", "").trim();
	
				// Compute trace length for theory
				
				tmpLength = proofExtractor.computeLengthOfProof(proof+" ");
				
				discoveredLengths.put(tmpLemma, tmpLength);
			}
		}
		br.close();
	}
	
	/**
	 * Builds one AnalysisResult per discovered lemma, taking the original length from the proof
	 * with the same name. Each entry is removed as it is used, so discoveredLengths is empty
	 * afterwards and a second call adds nothing. Because this is a HashMap, rows come out in no
	 * fixed lemma order.
	 */
	public void performAnalysis(){
		
		Iterator<Map.Entry<String, Integer>> it = discoveredLengths.entrySet().iterator();
	    
		while (it.hasNext()) {
	        Map.Entry<String, Integer> pair = it.next();
	        
	        String lem = pair.getKey();
	        Integer len = pair.getValue();
	        
	        Integer origLen = proofExtractor.getProof(lem).getNumProofElements();
	        
	        AnalysisResult tmp = new AnalysisResult();
	        tmp.setConfiguration(configuration);
	        tmp.setLemmaName(lem);
	        tmp.setDiscoveredLength(len);
	        tmp.setOriginalLength(origLen);
	        tmp.setTheory(theory);
	        
	        lengthComparisons.add(tmp);
	        
	        it.remove();
	    }
	}
	
	/**
	 * Prints rows in the order performAnalysis added them, one toString line per result.
	 */
	public void printResults(){
		
		for(AnalysisResult ar : lengthComparisons){
			System.out.println(ar.toString());
		}
	}
}

package org.bitbucket.teltarex.proofs.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.Exchanger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * This is the StreamGobbler Class
 * 
 */
public class CoqOutputReader implements Runnable {

	private final Exchanger<Boolean> exchanger;

	private boolean state;

	private String result = "";

	private String errorMessage = "";
	
	InputStream is;
	
	public HashSet<String> context;
	
	HashSet<String> goalVars;
	
	private boolean ended;
	
	boolean seenTheBar = false;
	
	int numSubgoals = 0;

	
	private boolean verbose = false;
	
	// LOGGER
	private static final Logger LOGGER = Logger
			.getLogger(CoqOutputReader.class.getName());

	/**
	 * 
	 * This is the main constructor of the StreamGobbler thread.
	 * 
	 * @param n
	 *            is the name of the thread.
	 * @param e
	 *            is the exchanger common between the thread pool and the
	 *            gobbler.
	 */
	public CoqOutputReader(String n,
			Exchanger<Boolean> e, boolean s, InputStream i) {
		// Each new reader resets log4j to the basic console setup, which affects logging for the
		// whole process.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		exchanger = e;
		state = s;
		is = i;
		context = new HashSet<String>();
		goalVars = new HashSet<String>();
		setResult("");

		ended = false;
	}
	
	/**
	 * This constructor leaves goalVars null and ignores the process argument.
	 */
	public CoqOutputReader(String n,
			Exchanger<Boolean> e, boolean s, InputStream i, Process p) {
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		exchanger = e;
		state = s;
		is = i;
		context = new HashSet<String>();
		setResult("");
	}

	/**
	 * 
	 * The run method for the StreamGobbler thread. Reads the Coq output,
	 * tracks subgoals and context names, and signals results through the
	 * exchanger.
	 */
	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				
				if(verbose)
				   LOGGER.info(line.trim());
				
				Pattern subgoals = Pattern.compile("(\\d+)\\s*(sub){0,1}goal(s){0,1}");
				Matcher subgoalMatcher = subgoals.matcher(line);
				
				// The last subgoal count on a line is kept, and the value stays until a later line
				// reports another.
				while(subgoalMatcher.find()){
				  numSubgoals = Integer.parseInt(subgoalMatcher.group(1));
				}
				
				if(line.contains("=====")){
					seenTheBar = true;
					continue;
				}				
				
				// Lines indented by two spaces with "name :" or "name, name :" are hypotheses; each
				// name is added to the context.
				Pattern p = Pattern.compile("^\\s\\s([^\\s,]+(,\\s*[^\\s,]+)*)\\s+:\\s+");
				Matcher m = p.matcher(line);				
				if(m.find()){
					for (String name : m.group(1).split(",\\s*"))
						context.add(name);
				}
								
				
        			// Only the line right after the ===== bar is read as the goal; the bar flag is
        			// cleared on any line after it.
        			if(seenTheBar && line.contains(",")){
				  String test = line.trim();
				  
				  p = Pattern.compile("^(.*?),");
				  m = p.matcher(test);
				  
				  if(m.find()){
				    test = m.group();
				  }
				  
				  if(test.trim().startsWith(":")){
				    test = test.trim().replaceFirst(":", "");
				    test = test.trim();
				  }
				  
				  if(test.contains("forall")){
				    test = test.replaceAll("forall", "");
				    test = test.trim();
				  }
				  
				  // Each ": type" part up to a closing paren or comma is removed, leaving the
				  // bound names, which are then split on spaces.
				  Pattern pa = Pattern.compile(":\\s*.*?[\\)|,]");
				  
				  Matcher ma = pa.matcher(test);
				  while(ma.find()){
				    
				    test = test.replaceFirst(Pattern.quote(ma.group()) , "");
				    test = test.trim();
				  }
				  
				  if(test.endsWith(",")){
				    int pos = test.lastIndexOf(",");
				    if (pos > 0) {
				      test = test.substring(0, pos);
				    }
				  }
				  
				  if(test.contains("(") || test.contains(")")){
				    test = test.replaceAll("\\(", " ");
				    test = test.replaceAll("\\)", " ");
				    test = test.trim();
				  }
				  
				  test = test.replaceAll("\\s+"," ");
				  
				  String[] split = test.split(" ");
				  if(split.length > 0){
				    for(String s : split)
				      context.add(s.trim());
				  }

				  seenTheBar = false;
				} else
				  seenTheBar = false;
					
				
				Pattern errorPattern = Pattern.compile("\\b(e|E)rror\\b");
				Matcher errorMatcher = errorPattern.matcher(line);
				
				if (errorMatcher.find()) {
					setErrorMessage(line);
					// Only the first classification of a response counts, since the result is
					// written only while it is empty.
					if (result.equals(""))
						setResult("error");
				} else if (line.contains("Timeout")) {
					setErrorMessage(line);
					
					if (result.equals(""))
						setResult("error");
				} else if (line.contains("No more subgoals") || line.contains("No more goals") || line.contains("Proof completed") ||
						line.contains("is defined")) {
				  
					LOGGER.info("success");

					if (result.equals(""))
						setResult("success");

					// Success exchanges at once; errors do not, and are only handed over at the
					// following blank line.
					exchanger.exchange(state);
				} 
	
				if (line.isEmpty()) {
					
					StringBuffer sb = new StringBuffer();
					
					// After a blank line the next five characters are read ahead to tell whether
					// the prompt has come; they are then put back for the following line reads.
					br.mark(5);
					char next = (char) br.read();
					char next1 = (char) br.read();
					char next2 = (char) br.read();
					char next3 = (char) br.read();
					char next4 = (char) br.read();
					 
					sb.append(next);
					sb.append(next1);
					sb.append(next2);
					sb.append(next3);
					sb.append(next4);
					br.reset();
					
					
					if (sb.toString().contains("de") || sb.toString().contains("Coq")){
					
					// This compares by reference and matches only while the result still holds the
					// empty literal.
					if (result == "")
						setResult("ok");

					exchanger.exchange(state);
					}
					
				} 				
			}
			
			LOGGER.info("gobbler ended");
			// End of stream marks the reader ended and does one last exchange so a waiting search
			// wakes and sees it.
			ended = true;
			exchanger.exchange(state);
		} catch (IOException e) {
			// A broken or closed stream ends the reader as the end of the stream does.
			ended = true;
			try {
				exchanger.exchange(state);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final String getResult() {
		return result;
	}

	public final void setResult(String result) {
		this.result = result;
	}

	public HashSet<String> getContext() {
		return context;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isEnded() {
		return ended;
	}

	public void setVerbose(boolean v) {
	  verbose = v;
	}

	
}

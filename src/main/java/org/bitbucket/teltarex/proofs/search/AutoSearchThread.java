/*
 * Checks whether one tactic string proves a lemma by running it once in a coqtop child process,
 * with no search. call starts coqtop under the timeout command, then does three rounds of writing
 * to the process and waiting on an Exchanger shared with a CoqOutputReader thread: after the file
 * loads, after the lemma is stated, and after the theory import plus the tactic. Only a "success"
 * from the reader after the last round gives a true AutoResult, and its runtime counts from just
 * before the import.
 */
package org.bitbucket.teltarex.proofs.search;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.AutoResult;

//This is a solver that directly attempts to prove the lemma with Coq
public class AutoSearchThread implements Callable<AutoResult> {

	public String lemma; // Current lemma processed by this thread
	public String lemmaName; // Lemma name

	public String auto; // Strategy used
	public String theory; //current theory
	public int timeout; //the timeout

	private static final Logger LOGGER = Logger.getLogger(AutoSearchThread.class.getName());


	/**
	 * Arguments in order: lemma statement, lemma name, tactic to try, theory to import, and
	 * timeout in seconds for the timeout command.
	 */
	public AutoSearchThread(String l, String n, String c, String t, int to){
		BasicConfigurator.resetConfiguration();

		BasicConfigurator.configure();

		this.lemma = l;
		this.lemmaName = n;
		this.auto = c;
		this.theory = t;
		this.timeout = to;
	
	}

	public AutoResult call() throws Exception {

		Process process;
		
		LOGGER.info("Coq process started to prove lemma " + this.lemmaName);
		
		//start the process
		ProcessBuilder builder = null;
		// On Windows the whole JVM exits here, so no result is returned.
		if (System.getProperty("os.name").startsWith("Windows")) {
			LOGGER.info("Windows support is currently unavailable");
			System.exit(0);
		}

		else{
			// The file name comes from the lemma name with apostrophes spelled out, so "foo'"
			// loads "prev_fooprime.v"; when timeout ends coqtop, the reader is expected to report
			// the end.
			builder = new ProcessBuilder("timeout", String.valueOf(this.timeout), "coqtop", "-l",
					"prev_" + this.lemmaName.trim().replaceAll("'", "prime") + ".v", "-require-import", "CpdtTactics");

		}

		// Errors are merged into standard output so the single reader thread sees Coq's error text
		// as well.
		builder.redirectErrorStream(true);
		process = null;
		try {
			process = builder.start();
		} catch (IOException e) {
			e.printStackTrace();
			return new AutoResult(false, this.lemma, this.lemmaName, 0);
		}

		Exchanger<Boolean> exchanger = new Exchanger<Boolean>();
		boolean state = true;
		// The reader thread parses coqtop output and sets the result that is read after each
		// exchange.
		CoqOutputReader reader = new CoqOutputReader("Response", exchanger, state, process.getInputStream());


		//set up the thread to listen to the output of the process
		Thread thread = new Thread(reader);
		thread.start();


		try {
			// First handshake: waits for the reader's reply to loading the file before anything is
			// sent.
			exchanger.exchange(state);
		}

		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			process.destroy();
			return new AutoResult(false, this.lemma, this.lemmaName, 0);
		}



		// A load error or an ended process means the lemma cannot even be stated, so the result is
		// a failure with runtime 0.
		if(reader.getResult().equals("error") || reader.isEnded()){
			process.destroy();
			return new AutoResult(false, this.lemma, this.lemmaName, 0);

		}
		else{
			// Clearing the result keeps this reply's status from being read again after the next
			// exchange.
			reader.setResult("");
		}

		
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(process.getOutputStream()));	
		// The lemma is always stated under the fixed name demo.
		out.println("Lemma demo " + this.lemma +'.');

		out.flush();
		

		try {
			exchanger.exchange(state);
		}

		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			process.destroy();
			return new AutoResult(false, this.lemma, this.lemmaName, 0);
		}

		if(reader.getResult().equals("error") || reader.isEnded()){
			LOGGER.info("error at statement");

			process.destroy();
			return new AutoResult(false, this.lemma, this.lemmaName, 0);

		}
		else{
			reader.setResult("");
		}

		
		
		String command;
		
		LOGGER.info("Trying command");
		// Timing starts before the theory import, so the reported runtime includes the import as
		// well as the tactic.
		long startTime = System.currentTimeMillis();
		
		command = "Require Import " + this.theory + ". ";
		
		out.println(command);
		// coqtop prints nothing for a tactic that leaves the goal as it was, so Show. ends every
		// reply with the goal and the prompt the reader waits for.
		out.println(auto+". Show.");
		out.flush();


		// Unlike the earlier handshakes, an InterruptedException here is not caught and leaves
		// call as an exception.
		exchanger.exchange(state);


		// Any reply other than "success", including "ok" with goals left, counts as no proof
		// found.
		if(reader.getResult().equals("success")){
			long endTime = System.currentTimeMillis();		
			
			process.destroy();


			return new AutoResult(true, this.lemma, this.lemmaName,endTime-startTime);
		}

		else{
			reader.setResult("");
			
			long endTime = System.currentTimeMillis();	
		
			process.destroy();
			LOGGER.info("No proof found");

			return new AutoResult(false, this.lemma, this.lemmaName, endTime-startTime);
		}
		}
	}

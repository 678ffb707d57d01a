/*
 * Holds the shared setup and state for a Coq proof search that runs as a Callable and yields an
 * ExperimentResult. Both constructors copy the theory names, pick the root state of the machine's
 * automaton and create the Exchanger that a subclass shares with its output reader. One
 * constructor sets a transition limit and leaves the timeout at 0; the other reads a timeout from
 * a time string and leaves the limit at 0. The lemma, name, strategy, theory and inference time
 * are set afterwards and read by the subclass's call, which also fills the counters, timing fields
 * and flags.
 */
package org.bitbucket.teltarex.proofs.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.model.Machine;
import org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation.ExperimentResult;

/**
 * 
 * This represents a solver that tries to prove a lemma. 
 * 
 *
 */
abstract class AbstractSearch implements Callable<ExperimentResult> {
	
	
	
	public String lemma; // Current lemma processed by this thread
	public String lemmaName; // Lemma name

	public String strategy; // Strategy used
	public String theory; //current theory
	public Machine machine; //the model we wish to analyse
	public static final Logger LOGGER = Logger.getLogger(AbstractSearch.class.getName());
	
	
	// search settings and counters used to measure performance
	public int limit;
	public int timeout;
	public int root;
	public int id;
	public int numSuccess = 0;
	public int numFailure = 0;
	public int numTransitions = 0;

	public long startTime;
	public long endTime;
	public long totalTime;
	public long inferenceTime;
	
	/**
	 * Handed to the reader thread so that each exchange waits until that thread exchanges too;
	 * state is the value this side sends.
	 */
	public Exchanger<Boolean> exchanger;
	public boolean state; //state of the exchange
	public boolean timedOut;
	public boolean limitReached;
	
	public HashSet<String> theories;
	
	public ExperimentResult result;
	
	
	public boolean verbose = false; //whether to printout corresponding actions
	
	/**
	 * Limit-based setup: limit caps the number of tactic applications, and a timeout of 0 means
	 * coqtop is started without the timeout wrapper.
	 */
	public AbstractSearch(Machine m, HashSet<String> ths,  int lim, int ident){
		// Resetting before configuring keeps a console appender from being added again each time a
		// search object is built.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		this.machine=m;
	
		// A new set is filled, so later changes to the caller's set do not change the theories
		// this search uses.
		this.theories = new HashSet<String>();
		this.theories.addAll(ths);

		// The root is the first state, in the order getStates iterates, that has at least one
		// outgoing transition; if no state has one, the root stays 0.
		Iterator<Integer> states = this.machine.getStates().iterator();
		int rootState= 0;
		while(states.hasNext()){
			Integer startState = states.next();
			if(!this.machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()){
				rootState = startState;
				break;
			}
		}
		
		this.root = rootState;
					
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		this.limit = lim;
		this.timeout = 0;
		
		this.id = ident;
	
	}
	
	/**
	 * Time-based setup: the transition limit is 0, so only the timeout can stop the search early.
	 */
	public AbstractSearch(Machine m, HashSet<String> t, String time, int ident){
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		this.machine = m;
		Iterator<Integer> states = this.machine.getStates().iterator();
		int rootState= 0;
		while(states.hasNext()){
			Integer startState = states.next();
			if(!this.machine.getAutomaton().getOutgoingTransitions(startState).isEmpty()){
				rootState = startState;
				
				break;
			}
		}
		
		this.root = rootState;	
		
		
		this.exchanger = new Exchanger<Boolean>();
		this.state = true;
		this.theories = new HashSet<String>();
		this.theories.addAll(t);
		// Each match of digits followed by "s" overwrites timeout, so the last one wins: "30s"
		// gives 30, "1m30s" gives 30, and a string with no match leaves timeout at 0.
		Pattern pattern = Pattern.compile("(\\d+)s");
		
		Matcher matcher = pattern.matcher(time);
		while(matcher.find()){
			this.timeout = Integer.parseInt(matcher.group(1));
		}
		
		
		this.limit = 0;
		this.id=ident;
	}



	public abstract ExperimentResult call() throws Exception;


	public void setStrategy(String s){
		this.strategy = s;
	}

	public String getStrategy(){
		return this.strategy;
	}

	public void setInferenceTime(long t){

		this.inferenceTime = t;
	}

	public String getLemma(){
		return this.lemma;
	}


	public void setLemma(String lemma){
		this.lemma = lemma;
	}

	public void setLemmaName(String lemmaName){
		this.lemmaName= lemmaName;
	}	
	
	public String getTheory(){
		return this.theory;
	}
	
	public void setTheory(String theory){
		this.theory = theory;
	}
	
	
	/**
	 * set to true to printout actions
	 * 
	 * @param v
	 */
	public void setVerbose(boolean v){
		this.verbose= v;
	}

}

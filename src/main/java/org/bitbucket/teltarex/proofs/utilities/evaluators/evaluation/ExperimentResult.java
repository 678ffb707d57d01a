/*
 * Holds the outcome of one search attempt as plain fields behind getters and setters, with no
 * checks or derived values. Booleans start false, counts and times 0, and strings and the proof
 * list null until set.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation;

import java.util.LinkedList;

public class ExperimentResult 
{
	/**
	 * setProof stores the caller's list and getProof returns that same list, so changes made
	 * through either reference are shared.
	 */
	private LinkedList<String> proof;
	private String errMsg;
	/**
	 * Set independently of proof and proofString, so nothing keeps it equal to the list's size.
	 */
	private int proofLength;
	private boolean success = false;
	private boolean error = false;
	private boolean searchOver = false;
	private int numTransitions;
	private int numSecs;
	private String lemmaName;
	private int id;
	private String lemmaStatement;
	private String strategy;
	private long runtime;
	private long inferenceTime;
	private boolean loopedStates = false;
	/**
	 * Read and written through setRepeatedTactics and getRepeatedTactics, despite the field's
	 * name.
	 */
	private boolean repeatedTransitions = false;
	private String proofString; 
	private int numFailedTactics, numSuccessTactics;
	private boolean novel;
	private boolean hitLimit = false;
	/**
	 * timeout, hitLimit, searchOver and success are separate flags; setting one leaves the others
	 * unchanged.
	 */
	private boolean timeout = false;
	
	
	
	public LinkedList<String> getProof() 
	{
		return proof;
	}
	public void setProof(LinkedList<String> proof)
	{
		this.proof = proof;
	}
	public String getErrMsg() 
	{
		return errMsg;
	}
	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}
	public int getProofLength() 
	{
		return proofLength;
	}
	public void setProofLength(int proofLength) 
	{
		this.proofLength = proofLength;
	}
	public boolean isSuccess() 
	{
		return success;
	}
	public void setSuccess(boolean success) 
	{
		this.success = success;
	}
	public boolean isError() 
	{
		return error;
	}
	public void setError(boolean error) 
	{
		this.error = error;
	}
	public int getNumTransitions() 
	{
		return numTransitions;
	}
	public void setNumTransitions(int numTransitions) 
	{
		this.numTransitions = numTransitions;
	}
	public boolean isSearchOver() 
	{
		return searchOver;
	}
	public void setSearchOver(boolean searchOver) 
	{
		this.searchOver = searchOver;
	}
	public boolean isTimeout() 
	{
		return timeout;
	}
	public void setTimeout(boolean timeout) 
	{
		this.timeout = timeout;
	}
	public int getNumSecs()
	{
		return numSecs;
	}
	public void setNumSecs(int numSecs)
	{
		this.numSecs = numSecs;
	}
	public String getLemmaName()
	{
		return lemmaName;
	}
	public void setLemmaName(String lemmaName)
	{
		this.lemmaName = lemmaName;
	}
	public String getLemmaStatement()
	{
		return lemmaStatement;
	}
	public void setLemmaStatement(String lemmaStatement)
	{
		this.lemmaStatement = lemmaStatement;
	}
	public void setStrategy(String s)
	{
		this.strategy = s;
	}
	public String getStrategy()
	{
		return this.strategy;
	}
	
	public void setRuntime(long rt)
	{
		this.runtime = rt;
	}
	
	public long getRuntime()
	{
		return this.runtime;
	}
	
	public void setLoopedStates(boolean l)
	{
		this.loopedStates = l;
	}
	
	public boolean getLoopedStates()
	{
		return this.loopedStates;
	}
	
	public void setRepeatedTactics(boolean s)
	{
		this.repeatedTransitions = s;
	}
	
	public boolean getRepeatedTactics()
	{
		return this.repeatedTransitions;
	}
	
	public String getProofString()
	{
		return this.proofString;
	}
	
	public void setProofString(String p)
	{
		this.proofString = p;
	}
	
	public int getNumFailedTactics() {
		return numFailedTactics;
	}
	public void setNumFailedTactics(int numFailedTactics) {
		this.numFailedTactics = numFailedTactics;
	}
	
	public int getNumSuccessTactics() {
		return numSuccessTactics;
	}
	public void setNumSuccessTactics(int numSuccessTactics) {
		this.numSuccessTactics = numSuccessTactics;
	}
	
	public void setNovel(boolean n)
	{
		this.novel = n;
	}
	
	public boolean getNovel()
	{
		return this.novel;
	}
	
	public void setHitLimit(boolean h)
	{
		hitLimit = h;
	}
	
	public boolean getHitLimit()
	{
		return hitLimit;
	}
	public void setInferenceTime(long i)
	{
		this.inferenceTime=i;
	}
	public long getInferenceTime()
	{
		return this.inferenceTime;
	}
	
	/**
	 * Defaults to 0 until setId is called; nothing here assigns ids or checks that they are
	 * unique.
	 */
	public int getId() 
	{
		return id;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}

}

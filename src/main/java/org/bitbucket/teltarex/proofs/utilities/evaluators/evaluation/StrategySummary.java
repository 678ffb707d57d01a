/*
 * Gathers per-strategy totals in public counters that callers update directly, all starting at 0,
 * under the strategy id given at construction.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation;

public class StrategySummary
{
	public int numSuccess = 0;
	public int numErrors = 0;
	public int hitMax = 0;
	public int longestProof = 0;
	public int totalNumOfTacticsInSuccess = 0;
	public int totalNumOfTacticsInFailures = 0;
	public int shorterProofs = 0;
	public int novelProofs = 0;
	public int reusedProofs = 0;
	public int numSearchOver = 0;
	public int numTimeouts = 0;
	public int numHitLimit = 0;
	public long allRuntimes = 0;
	public long longestProofTime = 0;
	/**
	 * Set by the first success, then lowered by any quicker one; 0 while there is none.
	 */
	public long shortestProofTime = 0;
	public long successRuntimes = 0;
	public long failRuntimes = 0;
	public int mostReducedProofLength = 0;
	
	/**
	 * Set by the constructor and read through getId; being public, callers can also reassign it.
	 */
	public String id;
	
	public StrategySummary(String i)
	{
		id = i;
	}
	
	public String getId()
	{
		return id;
	}
	
}

/*
 * Carries one search outcome: the proven flag, lemma text and name, and the time printAutoResults
 * averages as milliseconds.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation;

public class AutoResult 
{
	public boolean proven;
	public String lemma;
	public String lemmaName;
	public long time;
	
	public AutoResult(boolean res, String l, String ln, long t)
	{
		this.proven = res;
		this.lemma = l;
		this.lemmaName = ln;
		this.time = t;		
	}
}

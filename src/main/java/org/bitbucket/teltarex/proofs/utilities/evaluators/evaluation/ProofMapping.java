/*
 * Ties one proof to its gathered results and the names of strategies that succeeded on it,
 * ordering mappings by how many succeeded.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators.evaluation;

import java.util.ArrayList;
import java.util.TreeSet;

import org.bitbucket.teltarex.proofs.datastructures.Proof;

public class ProofMapping implements Comparable
{
	public Proof p;
	/**
	 * TreeSet drops duplicate names and keeps them sorted, so adding b, a, a makes getStrategies
	 * return "a b"; an empty set returns "".
	 */
	public TreeSet<String> successfulStrategies;
	public ArrayList<ExperimentResult> results;


	public ProofMapping(Proof pr)
	{
		p = pr;
		successfulStrategies = new TreeSet<String>();
		results = new ArrayList<ExperimentResult>();
	}

	public void addResult(ExperimentResult er)
	{
		results.add(er);
	}

	public void addSuccessfulStrategy(String s)
	{
		successfulStrategies.add(s);
	}

	/**
	 * Orders by descending strategy count: with 3 here and 1 in o it returns 1 - 3 = -2, so this
	 * sorts first; a non-ProofMapping throws ClassCastException.
	 */
	@Override
	public int compareTo(Object o) 
	{
		if(!(o instanceof ProofMapping))
			throw new ClassCastException();
		ProofMapping e = (ProofMapping)o;
		
		return e.successfulStrategies.size() - successfulStrategies.size();
	}
	
	public String getStrategies()
	{
		String ans = "";
		for(String s : successfulStrategies)
		{
			ans = ans + s +" ";
		}
		ans = ans.trim();
		return ans;
	}
}

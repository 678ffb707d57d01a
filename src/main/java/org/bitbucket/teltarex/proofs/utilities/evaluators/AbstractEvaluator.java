/*
 * Resets log4j and reinstalls its basic console setup on construction, leaving command-line
 * parsing and experiment creation for each concrete evaluator to supply.
 */
package org.bitbucket.teltarex.proofs.utilities.evaluators;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public abstract class AbstractEvaluator 
{
	public AbstractEvaluator()
	{
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
	}
	
	public abstract void parseCommandLine(String [] args);
	
	public abstract void createExperiments() throws Exception;
	
	private static final Logger LOGGER = Logger.getLogger(AbstractEvaluator.class.getName());
}

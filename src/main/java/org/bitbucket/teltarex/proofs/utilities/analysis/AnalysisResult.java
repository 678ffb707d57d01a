/*
 * Holds one lemma's comparison of its original proof length against a discovered proof length,
 * tagged with theory and configuration and rendered as one CSV row.
 */
package org.bitbucket.teltarex.proofs.utilities.analysis;

public class AnalysisResult {

	String lemmaName;
	String configuration;
	int originalLength;
	int discoveredLength;
	String theory;

	public int getDiscoveredLength() {
		return discoveredLength;
	}
	public int getOriginalLength() {
		return originalLength;
	}
	public void setTheory(String theory){
		this.theory = theory;
	}
	public String getTheory() {
		return theory;
	}
	public String getConfiguration() {
		return configuration;
	}
	public String getLemmaName() {
		return lemmaName;
	}
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}
	public void setDiscoveredLength(int discoveredLength) {
		this.discoveredLength = discoveredLength;
	}
	public void setLemmaName(String lemmaName) {
		this.lemmaName = lemmaName;
	}
	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}
	@Override
	public String toString() {
		// Produces 'theory-lemma,configuration,original,discovered', for example
		// 'lists-foo,sepia,5,3'. The lemma name and configuration are trimmed; the theory is not.
		return theory+"-"+lemmaName.trim()+"," +configuration.trim()+","+ originalLength+","+discoveredLength;
	}

}

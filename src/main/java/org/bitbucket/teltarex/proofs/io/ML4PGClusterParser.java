package org.bitbucket.teltarex.proofs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads the clusters ML4PG found for a theory and tells which lemmas share a cluster. The clusters
 * file has one cluster per line, its lemma names separated by whitespace.
 */
public class ML4PGClusterParser {

	/** one set of lemma names per cluster */
	private Vector<Set<String>> clusters = new Vector<Set<String>>();

	private static final Logger LOGGER = Logger.getLogger(ML4PGClusterParser.class.getName());

	public void generateClustersFromFile(File f) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = "";
		// Clusters build up across calls, so reading a second file adds to the first file's
		// clusters.
		while ((line = br.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// A name repeated on one line is kept once.
			clusters.add(new TreeSet<String>(Arrays.asList(line.trim().split("\\s+"))));
		}
		br.close();
		LOGGER.info(clusters.size() + " clusters read");
	}

	/**
	 * The other lemmas that share a cluster with the given one; empty, never null, when there are
	 * none or the name is in no cluster.
	 */
	public Set<String> getSimilarLemmas(String name) {
		Set<String> similar = new TreeSet<String>();
		for (Set<String> cluster : clusters) {
			// A lemma in several clusters gets the union of all of them. The name is trimmed, so
			// surrounding whitespace does not matter.
			if (cluster.contains(name.trim())) {
				similar.addAll(cluster);
			}
		}
		// The name is removed after the union, so a lemma never lists itself, even when it shares
		// a cluster only with itself.
		similar.remove(name.trim());
		return similar;
	}
}

package org.bitbucket.teltarex.proofs.search.heuristics;

import java.util.Comparator;

import org.bitbucket.teltarex.proofs.search.NodeInformation;

/**
 * Class for comparing two search nodes based on the size of their context sets. Smaller context
 * sets are favoured.
 */
public class SmallContextHeuristic implements Comparator<NodeInformation> {

    /**
     * Ascending by context size, so the node with the smallest context set sorts first; equal
     * sizes compare as zero.
     */
    @Override
    public int compare(NodeInformation o1, NodeInformation o2) {
        if (o1.contextSize < o2.contextSize)
            return -1;
        if (o2.contextSize < o1.contextSize)
            return 1;
        return 0;
    }

}

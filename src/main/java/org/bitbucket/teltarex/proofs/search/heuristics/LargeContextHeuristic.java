package org.bitbucket.teltarex.proofs.search.heuristics;

import java.util.Comparator;

import org.bitbucket.teltarex.proofs.search.NodeInformation;

/**
 * Class for comparing two search nodes based on the size of their context sets. Larger context
 * sets are favoured.
 */
public class LargeContextHeuristic implements Comparator<NodeInformation> {

    /**
     * Reversed ordering so a sorted collection or priority queue puts the node with the largest
     * context first; equal sizes tie at zero.
     */
    @Override
    public int compare(NodeInformation o1, NodeInformation o2) {
        if (o1.contextSize < o2.contextSize)
            return 1;
        if (o2.contextSize < o1.contextSize)
            return -1;
        return 0;
    }

}

package org.bitbucket.teltarex.proofs.search.heuristics;

import java.util.Comparator;

import org.bitbucket.teltarex.proofs.search.NodeInformation;

/**
 * Comparator based on the number of subgoals remaining to be proven for one search node compared
 * to another. The fewer the subgoals the better.
 */
public class SimpleSubgoalHeuristic implements Comparator<NodeInformation> {

    /**
     * Ascending by subgoal count, so a priority queue yields the node with the fewest remaining
     * subgoals first; equal counts tie.
     */
    @Override
    public int compare(NodeInformation o1, NodeInformation o2) {
        if (o1.subgoals < o2.subgoals)
            return -1;
        if (o1.subgoals > o2.subgoals)
            return 1;
        return 0;
    }

}

/*
 * One entry of the depth-first stack: the automaton node, the labels leading to it from the root,
 * the trailing unfinished ';' chain, and Coq's subgoal count and context size on reaching it.
 */
package org.bitbucket.teltarex.proofs.search;

import java.util.LinkedList;

public class NodeInformation {

    public Integer node;
    public LinkedList<String> incomingPath;
    public LinkedList<String> incomingSeq;
    public Integer subgoals;
    public Integer contextSize;

    public NodeInformation() {
        incomingPath = new LinkedList<>();
        incomingSeq = new LinkedList<>();
    } 

    /**
     * Both list setters append with addAll to the lists created in the constructor, so each node
     * keeps its own lists and a second call would concatenate.
     */
    public void setIncomingPath(LinkedList<String> path) {
        this.incomingPath.addAll(path);
    }

    public void setIncomingSeq(LinkedList<String> seq) {
        this.incomingSeq.addAll(seq);
    }

    public void setNode(Integer n) {
        node=n;
    }

    public void setSubgoals(Integer count) {
        subgoals=count;
    }

    @Override
    public String toString() {
        String ret = "";
        ret+=node+": path=[";
        for (String s : incomingPath) {
            ret+=s+",";
        }
        ret+="]:seq=[";
        for (String s : incomingSeq) {
            ret+=s;
        }
        ret+="]:"+subgoals+":"+contextSize;
        return ret;
    }

    public void setContextSize(Integer size) {
        contextSize=size;
    }

}

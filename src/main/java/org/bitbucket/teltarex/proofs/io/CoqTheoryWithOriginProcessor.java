package org.bitbucket.teltarex.proofs.io;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;

/**
 * A CoqTheoryProcessor whose proof steps also say where they come from: each step's arguments end
 * with "<origin=THEORY>LEMMA<origin>", after any trailing ";", so that a search can leave out the
 * steps of the lemma it is proving.
 */
public class CoqTheoryWithOriginProcessor extends CoqTheoryProcessor {

    /** logging */
    private static final Logger LOGGER = Logger.getLogger(CoqTheoryWithOriginProcessor.class.getName());

    /**
     * Splits the proof as CoqTheoryProcessor does, then tags every step of it with its origin.
     * Without generatePrevious first (theories read only for training), no previous text is
     * looked up and a missing one does not end the program.
     */
    @Override
    public void splitProofSteps(String p, String ls, String n, String fn) {

        if (previousStore == null) {
            previousStore = new HashMap<String, String>();
            ml4pgMode = true;
        }

        // A skipped lemma is detected by the count not growing. This relies on the superclass only
        // ever appending to proofs.
        int read = proofs.size();
        super.splitProofSteps(p, ls, n, fn);
        // a lemma skipped for want of its previous text adds no proof to tag
        if (proofs.size() == read) {
            return;
        }

        Proof tmp = proofs.lastElement();
        // The tag carries no space or colon, so it survives the trace escapes unchanged.
        String tag = "<origin=" + fn.trim().replaceAll("[\\s:]+", "_") + ">" + tmp.name.trim() + "<origin>";
        for (ProofElement pe : tmp.proof_elements) {
            // Trimming first puts the tag right after the text or its ";" with no gap, so no <sp>
            // appears before it in the trace.
            pe.setArguments(pe.getArguments().trim() + tag);
        }
        // The superclass built the trace before the tags were added, so it has to be built again
        // to carry them.
        tmp.generateTrace();
        LOGGER.debug("Tagged " + tmp.getNumProofElements() + " steps with " + tag);
    }
}

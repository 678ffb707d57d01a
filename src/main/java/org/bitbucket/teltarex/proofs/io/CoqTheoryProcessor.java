package org.bitbucket.teltarex.proofs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;

/**
 * This class loads a Coq theory and extracts proofs and proof traces from it
 */
public class CoqTheoryProcessor {

    /** store to hold all proofs in */
    public Vector<Proof> proofs = new Vector<Proof>();

    /** types of proof step */
    public TreeSet<String> types = new TreeSet<String>();

    /** internal tstore for filename*/
    String filename = "";

    /** logging */
    private static final Logger LOGGER = Logger.getLogger(CoqTheoryProcessor.class.getName());

    public String lemmaToProve;

    public String prev = "";

    /** map lemma names to previous statements */
    public HashMap<String, String> previousStore;

    boolean ml4pgMode = false;

    /**
     * constructor
     */
    public CoqTheoryProcessor() {
        // Resets and reinstalls the console appender on each construction so repeated instances do
        // not add duplicate log4j appenders.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();  
    }

    /**
     * Start parsing from statement 0, but only up until start line
     *
     * @param f file to parse
     * @param lineNum line number to parse to
     */
    public void generatePrevious(File f, int lineNum) throws IOException {

        previousStore = new HashMap<String, String>();

        LOGGER.debug("Generating previous from first " + lineNum + " of file");

        BufferedReader br = new BufferedReader(new FileReader(f));

        String line = "";

        // Starts at 1, so lines 1 to lineNum-1 are kept; with lineNum of 1 or less nothing is read
        // into prev.
        int linesRead = 1;

        // The readLine call runs before the count test, so one extra line is consumed and dropped
        // when the limit is reached.
        while ((line = br.readLine()) != null && linesRead < lineNum) {
            // prev is never cleared, so calling this twice appends to the earlier text.
            prev += line + " ";
            linesRead++;
        }
        // Turns off the previousStore lookup check in splitProofSteps, which would otherwise skip
        // every proof because the map here stays empty.
        ml4pgMode = true;
        br.close();
    }

    public void readProofsFromFile(File f) throws IOException {

        /** proof */
        String proof = "";

        /** stores a line of text from the file */
        String line = "";

        filename = FilenameUtils.getBaseName(f.getAbsolutePath()).trim();

        BufferedReader br = new BufferedReader(new FileReader(f));

        /** count incremental value for lemma names */
        int count = 1;

        /** loop through lines of the file */
        while ((line = br.readLine()) != null) {

            //look for a lemma statement
            if (line.trim().startsWith("Lemma") || line.trim().startsWith("Theorem")) {

                // if lemma to prove option has been selected by user within configuration options;
                // the name is the word after the keyword, so foo is not taken for an earlier foo_aux
                if (lemmaToProve != null && !lemmaToProve.isEmpty() && line.trim().split("[\\s:]+")[1].equals(lemmaToProve)) {

                    //this is our lemma
                    LOGGER.info("We have found the lemma");

                    //TODO what if the lemma doesn't reprove cleanly?
                    Proof p = new Proof();
                    // Under ml4pgMode the prefix collected by generatePrevious(File, int) becomes
                    // the context of the target lemma; the search stops at the first matching
                    // statement.
                    p.setPrevious(prev);
                    p.setName(lemmaToProve);
                    proofs.add(p);
                    break;

                } else {
                    //strip out any inline comments
                    line = line.replaceAll("\\(\\*[^\\(\\*]+\\*\\)", "");

                    proof += line + " ";

                    // Are they all on one line?
                    if (line.trim().contains("Save.") || line.trim().contains("Defined.") || line.trim().contains("Qed.")) {

                        String ls = "";
                        // Same pattern as the multi-line branch: group 2 is the lemma name and
                        // group 4 the statement text; group 3 is the optional colon and is
                        // prepended to the statement when present.
                        Pattern p = Pattern.compile("(Lemma|Theorem)\\s+(.*?)(\\s*:\\s*){0,1}\\s+(.*?)\\.\\s");

                        Matcher m = p.matcher(line.trim());


                        if (m.find()) {
                            if(m.group(3) == null) {
                                ls = m.group(4);
                            } else {
                                ls = m.group(3) +" "+ m.group(4);
                            }
                        }

                        // The name is read from the matcher even when find() failed, so a one-line
                        // lemma the pattern cannot match throws here rather than being skipped.
                        String name = m.group(2);

                        // Strips the "Lemma name : statement." header so only the tactic script
                        // reaches splitProofSteps; the header must be removed before the Proof/Qed
                        // markers so its trailing ". " still anchors at the start.
                        proof = proof.replaceAll("^\\s*(Lemma|Theorem)(.*?)(\\.\\s)", "");
                        proof = proof.replaceAll("Proof\\s*\\.", "");
                        // Removes the Qed, Save and Defined markers.
                        proof = proof.replaceAll("(Qed\\s*\\.|Save\\s*\\.|Defined\\s*\\.)", "");
                        // Runs of whitespace collapse to one space because the splitter treats a
                        // single space after a full stop as the end of a tactic.
                        proof = proof.replaceAll("\\s\\s+", " ");


                        //now break down the proof
                        splitProofSteps(proof, ls, name.trim() + "_" + count, filename);
                        // Each lemma found gets the next number even if it has no proof, so
                        // "name_count" keys stay aligned with those built by
                        // generatePrevious(File), which numbers lemmas in the same file order.
                        count++;
                        proof = "";

                    } else if (line.contains("Admitted.") || line.contains("Abort.")) {
                        // an unfinished proof is not stored, but its lemma keeps its number
                        count++;
                        proof = "";
                    } else {
                        String newLine = "";
                        // Keeps reading lines into the same proof until one holds Save., Qed.,
                        // Defined., Admitted. or Abort.; the outer loop then continues after that
                        // line, so the outer reader and this loop share one position in the file.
                        while ((newLine = br.readLine()) != null) {
                            
                            //ignore comments
                            newLine = newLine.replaceAll("\\(\\*[^\\(\\*]+\\*\\)", "").trim(); //remove any inline comments
                            boolean qedAdded = false;

                            //turn a one-line proof into a qed statement
                            if (newLine.matches("Proof\\s+[^.\\s].*\\.")) {                    
                                // A single-line "Proof tactic." is closed with Qed. so it ends the
                                // proof like any other terminator; "Proof. tactic." is not.
                                newLine = newLine + " Qed.";
                            }

                            // an unfinished proof is not stored, but its lemma keeps its number
                            if (newLine.contains("Admitted.") || newLine.contains("Abort.")) {
                                count++;
                                proof = "";
                                break;
                            }

                            if (newLine.trim().contains("Save.") || newLine.trim().contains("Qed.") || newLine.trim().contains("Defined.")) {
                                // No space is appended before matching, so the pattern's required
                                // trailing "\\s" after the statement must come from earlier lines,
                                // which are joined with spaces.
                                proof += newLine;

                                String ls = "";

                                Pattern p = Pattern.compile("(Lemma|Theorem)\\s+(.*?)(\\s*:\\s*){0,1}\\s+(.*?)\\.\\s");

                                Matcher m = p.matcher(proof);

                                if (m.find()) {
          
                                    if(m.group(3) == null){
                                        ls = m.group(4);   
                                    } else {
                                        ls = m.group(3) +" "+ m.group(4);
                                    }
                                }

                                // As in the one-line branch, a failed match makes m.group(2) throw
                                // instead of yielding a name.
                                String name = m.group(2);

                                proof = proof.replaceAll("^\\s*(Lemma|Theorem)(.*?)(\\.\\s)", "");
                                proof = proof.replaceAll("Proof\\s*\\.", "");
                                proof = proof.replaceAll("(Qed\\s*\\.|Save\\s*\\.|Defined\\s*\\.)", "");
                                proof = proof.replaceAll("\\s\\s+", " ");

                                //now break down the proof
                                splitProofSteps(proof, ls, name.trim() + "_" + count, filename);
                                count++;
                                proof = "";
                                // Leaves the inner loop after one proof so the outer loop looks
                                // for the next Lemma or Theorem line.
                                break;

                            } else {
                                proof += newLine + " ";
                            }
                        }
                    }
                }
            }
        }
        br.close();
    }
    
    /**
     * utility method which computes the previous definitions for the start of
     * each proof script
     *
     * @param f the Coq file in question
     */
    public void generatePrevious(File f) throws IOException {
        
        previousStore = new HashMap<String, String>();
        
        // Numbering must match readProofsFromFile: both count every Lemma or Theorem line from 1
        // in file order, giving keys like "foo_3".
        int count = 1;
        
        BufferedReader br = new BufferedReader(new FileReader(f));
        
        String line = "";
        
        String previous = "";
        
        while ((line = br.readLine()) != null) {
            if(line.trim().startsWith("Theorem")){
                String name = "";
                // Splitting on one space assumes a single space after the keyword; a line of just
                // "Lemma" throws an index error at splitted[1].
                String[] splitted = line.trim().split(" ");
          
                // Drops a colon written against the name, so "Lemma foo: ..." gives "foo".
                if(splitted[1].trim().endsWith(":")) {
                    name = splitted[1].trim().substring(0, splitted[1].trim().length()-1);
                } else {
                    name = splitted[1].trim();
                }
                // The stored text is everything before this statement line, not including the line
                // itself.
                previousStore.put(name+"_"+count, previous);
                count++;
            }
            
             if(line.trim().startsWith("Lemma")){
                String name = "";
                String[] splitted = line.trim().split(" ");
               
                if(splitted[1].trim().endsWith(":")) {
                    name = splitted[1].trim().substring(0, splitted[1].trim().length()-1);
                } else {
                    name = splitted[1].trim();
                }
                previousStore.put(name+"_"+count, previous);
                count++;
            }
             
             // Appended after the checks so a lemma's own statement only joins the context of
             // later lemmas.
             previous += line + " \n";
         
        }
        
        br.close();
        
        System.out.println(previousStore.keySet().toString());
    }

    /**
     * breaks down a proof into individual proof elements
     *
     * @param p the proof text
     * @param ls the lemma statement
     * @param n the name of the proof
     * @param fn the Coq filename
     */
    public void splitProofSteps(String p, String ls, String n, String fn) {

        LOGGER.info("Splitting proof for " + n);

        // Outside ml4pgMode a proof with no recorded context is skipped; the other proofs are
        // still read.
        if (!previousStore.containsKey(n) && !ml4pgMode) {
            LOGGER.info("Couldn't locate previous for lemma " + n);
            return;

        }

        Proof tmp = new Proof();
        tmp.lemmaStatement = ls.trim();
        if (previousStore.get(n.trim()) != null) {
            tmp.setPrevious(previousStore.get(n.trim()));
        }
        tmp.setTheory(fn);
        tmp.setOriginal(p.trim());

        //extract the ID from the name and set it
        String[] splitName = n.trim().split("_");
        int splitSize = splitName.length;

        int id = Integer.parseInt(splitName[splitSize - 1]);
        tmp.setId(id);

        //extract the name from the string
        String name = "";

        // Splitting on the final "_12" gives "map_rev", and a name that itself contains "_12"
        // stays whole.
        String regex = "_" + id + "$";
        splitName = n.trim().split(regex);
        name = splitName[0];
        tmp.setName(name);

        //preprocessing the original proof
        p = p.replaceAll("Defined.", "");
        p = p.replaceAll("\\(\\*(.*?)\\*\\)", ""); //clear any comments from the proof string
        // Every "traceEq", even inside longer words, becomes "etraceEq" before tactics are read.
        p = p.replaceAll("traceEq", "etraceEq");

        StringBuffer sb = new StringBuffer();
        boolean tacticFound = false;
        boolean betweenTactics = false;
        boolean generalSequence = false;
        int roundBracketCount = 0;
        int squareBracketCount = 0;

        ProofElement pe = new ProofElement();

        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);


            // Phase one reads a tactic name, skipping bullet and brace characters that Coq uses
            // for focusing.
            if (tacticFound == false) {
                //when crossing into proof elements garbage characters
                if (c == '+' || c == '-' || c == '*' || c == '{' || c == '}') {
                    continue;
                }

                sb.append(c);

                //a space ends the tactic name
                if (c == ' ' && !sb.toString().trim().equals("") && squareBracketCount == 0) {
                    pe.setProofMethod(sb.toString().trim());
                    sb = new StringBuffer();
                    tacticFound = true;
                    betweenTactics = true;
                    continue;
                }

                //full stop or semi colon
                if (((c == '.' && p.charAt(i + 1) == ' ') || c == ';') && squareBracketCount == 0) {
                    // Removes the terminator just appended so it is not part of the tactic name.
                    sb.deleteCharAt(sb.length() - 1);
                    betweenTactics = true;
                    tacticFound = true;
                    pe.setProofMethod(sb.toString().trim());
                    sb = new StringBuffer();
                }

                /**
                 * the separators /, = and : also end the tactic name
                 */
                if ((c == '/' || c == '=' || c == ':') && (squareBracketCount == 0)) {
                    sb.deleteCharAt(sb.length() - 1);
                    betweenTactics = true;
                    tacticFound = true;
                    pe.setProofMethod(sb.toString().trim());
                    sb = new StringBuffer();
                }

                //square bracket to find general sequences
                if (c == '[') {
                    squareBracketCount++;
                }

                if (c == ']') {
                    squareBracketCount--;
                    if (squareBracketCount == 0) {
                        pe.setProofMethod("gs");
                        tacticFound = true;
                        betweenTactics = true;
                        generalSequence = true;
                        continue;
                    }
                }
            }


            // After a general sequence, spaces are kept and the next ';' or '.' closes the
            // element; other characters are not handled in this block and fall through to the
            // later branches.
            if (generalSequence) {
                if (c == ' ') {
                    sb.append(c);
                    continue;
                }

                //dealing with ;
                if (c == ';') {
                    pe.setArguments(sb.toString().trim() + ";");
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement();

                    //reset the boolean and string buffer
                    sb = new StringBuffer();
                    generalSequence = false;
                    tacticFound = false;
                    betweenTactics = false;
                    continue;
                }

                if (c == '.') {
                    pe.setArguments(sb.toString().trim());
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement();

                    //reset the boolean and string buffer
                    sb = new StringBuffer();
                    generalSequence = false;
                    tacticFound = false;
                    betweenTactics = false;
                    continue;
                }
            }


            // Between a tactic name and its arguments: a ". " ends an argumentless tactic, ';'
            // chains one, and any other character starts the arguments.
            if (betweenTactics && tacticFound) {
                if (c == ' ') {
                    sb.append(c);
                    continue;
                } else if (c == '.' && (p.charAt(i + 1) == ' ')) {  //tactic without arguments

                    tacticFound = false;
                    // Left true although the element is closed; the reset of tacticFound is what
                    // sends the next character back to name reading.
                    betweenTactics = true;
                    pe.setArguments("");
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement(); //new ProofElement for the next one

                    continue;

                } else if (c == ';') {
                    tacticFound = false;
                    betweenTactics = true;
                    pe.setArguments(";");
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement(); //new ProofElement for the next one

                    continue;
                } else if (c != ' ' && c != ';' && c != '.') {
                    betweenTactics = false;
                    sb.append(c);

                    if (c == '(') {
                        roundBracketCount++;
                    }
                    if (c == ')') {
                        roundBracketCount--;
                    }

                    if (c == '[') {
                        squareBracketCount++;
                    }
                    if (c == ']') {
                        squareBracketCount--;
                    }
                    continue;
                }

            }

            // Inside arguments, ';' and '.' only end the element when round and square brackets
            // are balanced, so "rewrite (f x.y)." stays whole.
            if (tacticFound && !betweenTactics) {

                sb.append(c);

                if (c == '(') {
                    roundBracketCount++;
                }
                if (c == ')') {
                    roundBracketCount--;
                }

                if (c == '[') {
                    squareBracketCount++;
                }
                if (c == ']') {
                    squareBracketCount--;
                }

                //dealing with ;
                if (roundBracketCount == 0 && squareBracketCount == 0 && (c == ';')) {

                    sb.deleteCharAt(sb.length() - 1);
                    pe.setArguments(sb.toString().trim() + ";");
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement();

                    //reset the boolean and string buffer
                    sb = new StringBuffer();
                    tacticFound = false;
                    betweenTactics = false;
                }

                // Only ". " ends a tactic, so a dotted name such as "List.map" does not.
                if (roundBracketCount == 0 && squareBracketCount == 0 && (c == '.') && (p.charAt(i + 1) == ' ')) { //end of the tactic
                    sb.deleteCharAt(sb.length() - 1); //remove the full stop
                    pe.setArguments(sb.toString().trim());
                    pe.generateType();
                    types.add(pe.getType().trim());
                    tmp.addProofElement(pe);
                    pe = new ProofElement();

                    //reset the boolean and string buffer
                    sb = new StringBuffer();
                    tacticFound = false;
                    betweenTactics = false;
                }
            }
        }
        // The trace is built only after all elements are added, so it reflects the complete proof.
        tmp.generateTrace();
        proofs.add(tmp);

    }

    public void printTypes() {

        System.out.println("types");
        int num = 0;
        for (String s : types) {

            // Types containing "null" are skipped in the output.
            if (s.contains("null")) {
                continue;
            }

            // The last entry has its newlines removed; num counts only printed entries, so when
            // skipped entries exist the stripped one may not be the final line.
            if (num < types.size() - 1) {
                System.out.println(s);
            } else {
                System.out.println(s.replaceAll("\n", ""));
            }
            num++;
        }


    }

    public Vector<Proof> getProofs() {
        return proofs;
    }

    /**
     * get a proof by name
     *
     * @param name name of the proof
     * @return if found, the corresponding proof object
     */
    public Proof getProof(String name) {
        /**
         * cycle through the proofs to find the name
         */
        for (Proof p : proofs) {
            // Looks up by the same "name_id" form that splitProofSteps receives; a proof whose
            // name field is null throws here.
            if ((p.name.trim() + "_" + p.getId()).equals(name)) {
                return p;
            }
        }

        // Results that name a lemma without its id (ML4PGSEPIAEvaluator, TheoryCrossValidator)
        // are looked up by the bare name.
        for (Proof p : proofs) {
            if (p.name.trim().equals(name)) {
                return p;
            }
        }

        /**
         * cannot find the corresponding proof
         */
        return null;
    }

    /**
     * determine the longest proof in this theory
     */
    public void getLongestProof() {
        int length = 0;
        String name = "";
        String thy = "";
        for (Proof p : proofs) {
            // Strictly greater, so on ties the earliest proof is kept; with no proofs it prints
            // length 0 and empty names.
            if (p.getNumProofElements() > length) {
                length = p.getNumProofElements();
                name = p.name.trim();
                thy = p.getTheory().trim();
            }
        }

        System.out.println("The longest proof is " + name + " from theory " + thy + " which is " + length + " proof steps long");
    }

    /**
     * counts the proof elements of a proof without storing the proof
     *
     * @param p the proof text
     * @return the number of proof elements
     */
    public int computeLengthOfProof(String p) {

        Proof tmp = new Proof();

        StringBuffer sb = new StringBuffer();
        boolean tacticFound = false;
        boolean betweenTactics = false;
        boolean generalSequence = false;
        int roundBracketCount = 0;
        int squareBracketCount = 0;

        ProofElement pe = new ProofElement();

        // Must stay in step with splitProofSteps so counts match the stored proofs for the same
        // text.
        for (int i = 0; i < p.length(); i++) {
            
    
                char c = p.charAt(i);

                if (tacticFound == false) {
                    //when crossing into proof elements garbage characters
                    if (c == '+' || c == '-' || c == '*' || c == '{' || c == '}') {
                        continue;
                    }

                    sb.append(c);

                    //a space ends the tactic name
                    if (c == ' ' && !sb.toString().trim().equals("") && squareBracketCount == 0) {
                        pe.setProofMethod(sb.toString().trim());
                        sb = new StringBuffer();
                        tacticFound = true;
                        betweenTactics = true;
                        continue;
                    }

                    //full stop or semi colon
                    if (((c == '.' && p.charAt(i + 1) == ' ') || c == ';') && squareBracketCount == 0) {
                        sb.deleteCharAt(sb.length() - 1);
                        betweenTactics = true;
                        tacticFound = true;
                        pe.setProofMethod(sb.toString().trim());
                        sb = new StringBuffer();
                    }

                    /**
                     * the separators /, = and : also end the tactic name
                     */
                    if ((c == '/' || c == '=' || c == ':') && (squareBracketCount == 0)) {
                        sb.deleteCharAt(sb.length() - 1);
                        betweenTactics = true;
                        tacticFound = true;
                        pe.setProofMethod(sb.toString().trim());
                        sb = new StringBuffer();
                    }

                    //square bracket to find general sequences
                    if (c == '[') {
                        squareBracketCount++;
                    }

                    if (c == ']') {
                        squareBracketCount--;
                        if (squareBracketCount == 0) {
                            pe.setProofMethod("gs");
                            tacticFound = true;
                            betweenTactics = true;
                            generalSequence = true;
                            continue;
                        }
                    }
                }


                if (generalSequence) {
                    if (c == ' ') {
                        sb.append(c);
                        continue;
                    }

                    //dealing with ;
                    if (c == ';') {
                        pe.setArguments(sb.toString().trim() + ";");
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement();

                        //reset the boolean and string buffer
                        sb = new StringBuffer();
                        generalSequence = false;
                        tacticFound = false;
                        betweenTactics = false;
                        continue;
                    }

                    if (c == '.') {
                        pe.setArguments(sb.toString().trim());
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement();

                        //reset the boolean and string buffer
                        sb = new StringBuffer();
                        generalSequence = false;
                        tacticFound = false;
                        betweenTactics = false;
                        continue;
                    }
                }


                if (betweenTactics && tacticFound) {
                    if (c == ' ') {
                        sb.append(c);
                        continue;
                    } else if (c == '.' && (p.charAt(i + 1) == ' ')) {  //tactic without arguments

                        tacticFound = false;
                        betweenTactics = true;
                        pe.setArguments("");
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement(); //new ProofElement for the next one

                        continue;

                    } else if (c == ';') {
                        tacticFound = false;
                        betweenTactics = true;
                        pe.setArguments(";");
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement(); //new ProofElement for the next one

                        continue;
                    } else if (c != ' ' && c != ';' && c != '.') {
                        betweenTactics = false;
                        sb.append(c);

                        if (c == '(') {
                            roundBracketCount++;
                        }
                        if (c == ')') {
                            roundBracketCount--;
                        }

                        if (c == '[') {
                            squareBracketCount++;
                        }
                        if (c == ']') {
                            squareBracketCount--;
                        }
                        continue;
                    }

                }

                if (tacticFound && !betweenTactics) {

                    sb.append(c);

                    if (c == '(') {
                        roundBracketCount++;
                    }
                    if (c == ')') {
                        roundBracketCount--;
                    }

                    if (c == '[') {
                        squareBracketCount++;
                    }
                    if (c == ']') {
                        squareBracketCount--;
                    }

                    //dealing with ;
                    if (roundBracketCount == 0 && squareBracketCount == 0 && (c == ';')) {

                        sb.deleteCharAt(sb.length() - 1);
                        pe.setArguments(sb.toString().trim() + ";");
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement();

                        //reset the boolean and string buffer
                        sb = new StringBuffer();
                        tacticFound = false;
                        betweenTactics = false;
                    }

                    if (roundBracketCount == 0 && squareBracketCount == 0 && (c == '.') && (p.charAt(i + 1) == ' ')) { //end of the tactic
                        sb.deleteCharAt(sb.length() - 1); //remove the full stop
                        pe.setArguments(sb.toString().trim());
                        pe.generateType();
                        types.add(pe.getType().trim());
                        tmp.addProofElement(pe);
                        pe = new ProofElement();

                        //reset the boolean and string buffer
                        sb = new StringBuffer();
                        tacticFound = false;
                        betweenTactics = false;
                    }
                }
            }
            
            return tmp.getNumProofElements();
    }
}

/*
 * Turns a coqdoc HTML rendering of a Coq theory into Proof objects, one for each Lemma or Theorem
 * proof not ended by Admitted or Abort, each split into ProofElements of tactic name and
 * arguments. Calls must come in order: parseContexts loads the hypothesis contexts and sets the
 * theory name, parseClusters fills clusterParser, generatePrevious fills previousStore, and only
 * then processProofs, since it and splitProofSteps read all of these. processProofs walks
 * identifier spans as a state machine from statement to proof end, tagging hypotheses and
 * clustered lemmas in the proof text before splitProofSteps cuts it into steps. Each step's type
 * is gathered in types and each proof in proofs.
 */
package org.bitbucket.teltarex.proofs.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.bitbucket.teltarex.proofs.datastructures.Proof;
import org.bitbucket.teltarex.proofs.datastructures.ProofElement;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CoqSemanticTheoryProcessor {
	
	/**
	 * Proofs in the order splitProofSteps finished them; getProof scans this linearly.
	 */
	public Vector<Proof> proofs;
	/**
	 * Sorted, de-duplicated trimmed type strings of every ProofElement built so far, shared across
	 * all processed proofs.
	 */
	public TreeSet<String> types;
	/**
	 * Maps a lemma name to the theory text before its declaration; it is null until
	 * generatePrevious runs, and splitProofSteps dereferences it.
	 */
	public HashMap<String,String> previousStore;
	/**
	 * Set from the context file's name by parseContexts, not from the HTML file, and stored as the
	 * theory of every proof.
	 */
	public String fileNameWithOutExt;

	private static final Logger LOGGER = Logger.getLogger(CoqSemanticTheoryProcessor.class.getName());
	public static HashMap<String,LinkedList<HashSet<String>>> contexts;
   	/**
   	 * Whole context file with its lines joined and no separator between them; being static, it is
   	 * shared by all instances and replaced by each parseContexts call.
   	 */
   	public static String allContexts = "";
    /**
     * Filled by parseClusters; processProofs treats any identifier with a non-empty list of
     * similar lemmas as an external lemma.
     */
    public ML4PGClusterParser clusterParser;
    /**
     * Only grown by generatePrevious(File, int), which never resets it, so repeated calls keep
     * appending.
     */
    public String prev;
	
    //constructor
	public CoqSemanticTheoryProcessor(){
		// previousStore is not created here, so generatePrevious must run before any proof is
		// split.
		proofs= new Vector<Proof>();
		types = new TreeSet<String>();
		clusterParser=new ML4PGClusterParser();
		prev="";
	}
	
	
	//Reads the context file of the theory in order to parse the hypotheses used in proofs
	public void parseContexts(File f) throws IOException{
		LOGGER.info("Parsing context");
		contexts= new HashMap<String,LinkedList<HashSet<String>>>();
		// Reset first so a second theory does not append to the previous theory's contexts.
		allContexts="";
		File contextFile=f;
		// A missing file is only reported if present; the FileReader below throws
		// FileNotFoundException when it is absent.
		if(contextFile.exists()){
			System.out.println("Contexts file exists");
		}
		// Only the last extension is removed, e.g. "Lists.ctx" gives the theory name "Lists".
		fileNameWithOutExt = FilenameUtils.removeExtension(f.getName());
		LOGGER.info("Theory name is "+fileNameWithOutExt);

		BufferedReader contextReader = new BufferedReader(
				new FileReader(contextFile));
		String line = "";
		while ((line = contextReader.readLine()) != null) {
			// readLine drops line terminators, so an entry split over two lines is joined with no
			// space, which lookupContext's pattern then sees as contiguous text.
			allContexts += line;
		}
		contextReader.close();
		System.out.println(allContexts);
		
	}

	
	//Parse clusters using output from ml4pg
	public void parseClusters(File f) throws IOException{
		LOGGER.info("Parsing clusters");
		clusterParser.generateClustersFromFile(f);
	} 
	
	
	/*process proofs from the parsed html file*/
	public void processProofs(File f) throws IOException {
		LOGGER.info("Processing HTML file");
		// coqdoc run after coqc (with a .glob file) wraps identifiers in links, puts notations in
		// spans of their own and titles goal variables "binder" or "variable". Dropping the links
		// and notation spans and retitling gives the plain form read below, where the text after an
		// identifier is its next sibling, and runs of whitespace become one space, printed as is.
		String html = FileUtils.readFileToString(f, "UTF-8").replaceAll("</?a\\b[^>]*>", "")
				.replaceAll("<span class=\"id\" title=\"notation\">(.*?)</span>", "$1")
				.replaceAll("title=\"(binder|variable)\"", "title=\"var\"").replaceAll("\\s+", " ");
		// The base URI only resolves relative links; with pretty printing off, a text sibling's
		// toString keeps the source text, though entities stay escaped, which is why later steps
		// strip "&nbsp;" and unescape.
		Document doc = Jsoup.parse(html, "http://example.com/");
		doc.outputSettings().prettyPrint(false);
		// The attribute selector matches divs whose class is exactly "code", not those that merely
		// include it.
		Elements codeBlocks = doc.body().select("div[class=code]");
		int lemmaCount = 0;

		String lemmaStatement = "";
		String lemmaName = "";
		// foundLemma means the statement has ended with "."; seenKeyword means a Lemma or Theorem
		// keyword has opened one. simpleProof marks "Proof" followed by a term, complexProof marks
		// "Proof." followed by tactics up to a closing command.
		boolean foundLemma = false;
		boolean seenKeyword = false;
		boolean simpleProof = false;
		boolean complexProof = false;
		boolean setContext = false;
		HashSet<String> goalVars = new HashSet<String>();
		LinkedList<HashSet<String>> context = null;
		HashSet<String> currentContext = null;
		String proof = "";

		for (Element e : codeBlocks) {

			// Identifiers and line breaks come in document order; a br has no text, so it only
			// contributes the text after it.
			Elements bElements = e.select("span[class=id],br");
			for (Element blockElement : bElements) {

				//found keywords lemma or theorem in proof
				if (blockElement.nextSibling() != null
						&& blockElement.attr("title").equals("keyword")
						&& (blockElement.text().contains("Lemma") || blockElement
								.text().contains("Theorem"))) {
					// The keyword plus its following text starts the statement, e.g. "Lemma" + "
					// ".
					seenKeyword = true;
					lemmaStatement += (blockElement.text() + blockElement
							.nextSibling().toString());
					lemmaCount++;
				} 
				// Still in lemma statement
				else if (foundLemma == false && seenKeyword == true) {

					if (blockElement.nextSibling() != null) {
						if (blockElement.attr("title").equals("var")) {
							goalVars.add(blockElement.text().trim());
						}
						lemmaStatement += (blockElement.text() + blockElement
								.nextSibling().toString());
						if (blockElement.nextSibling().toString().trim()
								.endsWith(".")) {
							foundLemma = true;
							lemmaStatement = lemmaStatement.replaceAll(
									"&nbsp;", "");
							lemmaStatement = lemmaStatement.replaceAll("´", "'");
							lemmaStatement = lemmaStatement.replaceAll("<br>",
									"");
							// For "Lemma app_nil : forall l, l ++ nil = l." the second token gives
							// the name "app_nil", and the statement runs from the second space to
							// the last ".", giving ": forall l, l ++ nil = l".
							String[] splitLemma = lemmaStatement.trim().split(
									" ");
							lemmaName = splitLemma[1].replaceAll(":", "");
							lemmaStatement = lemmaStatement
									.substring(
											lemmaStatement.indexOf(" ",
													lemmaStatement.indexOf(" ") + 1),
											lemmaStatement.lastIndexOf("."))
									.trim();

							//We remove it the goal name so that we don't generate proof steps with the goal name
							goalVars.remove(lemmaName);

							// Unescaping comes last because the sibling text was appended in
							// escaped form.
							lemmaStatement = StringEscapeUtils
									.unescapeHtml4(lemmaStatement);

						}
					} else {
						if (blockElement.attr("title").equals("var")) {
							goalVars.add(blockElement.text().trim());
						}
						lemmaStatement += (blockElement.text());
					}
				}
				
				else if (foundLemma == true) {
					if (complexProof == true && simpleProof == true) {
						System.out.println("Something went wrong");
						System.exit(0);
					}

					//started proof
					if (blockElement.text().contains("Proof")
							&& !(blockElement.nextSibling().toString().trim()
									.startsWith("."))) {
						simpleProof = true;
						proof += (blockElement.text() + blockElement
								.nextSibling().toString());
						continue;
					}
					
					//started complex proof
					else if (blockElement.text().contains("Proof")
							&& (blockElement.nextSibling().toString().trim()
									.startsWith("."))) {
						// The "Proof." token itself is not added to the proof text.
						complexProof = true;
						continue;
					}

					//in proof
					else if (complexProof == true) {
						// The context is looked up once per proof, on its first token:
						// lookupContext finds the lemma's entry and getContextList splits it into
						// one set of hypothesis names per step. Each sibling ending in "." pops
						// the next set, and once the list is empty the last set stays in use.
						if (setContext == false) {
							String fetchedContext = lookupContext(lemmaName,allContexts);
							if (!fetchedContext.isEmpty()) {
								context = getContextList(lemmaName,
										fetchedContext);
							} else {
								context = new LinkedList<HashSet<String>>();
							}
							setContext = true;
							if (!context.isEmpty()) {
								currentContext = context.pop();		
							} else {
								currentContext = new HashSet<String>();
							}
						} 
						// Qed or Defined ends a complex proof, and Admitted or Abort ends one that is
						// not stored. All per-lemma state is reset before the next statement starts.
						if (blockElement.text().contains("Qed")
								|| blockElement.text().contains("Defined")
								|| blockElement.text().contains("Admitted")
								|| blockElement.text().contains("Abort")) {
							foundLemma = false;
							seenKeyword = false;
							setContext = false;
							goalVars.clear();
							// The trailing space matters: splitProofSteps reads the character
							// after each ".", so a final "." with nothing after it would index
							// past the end.
							proof = proof.replaceAll("&nbsp;", "");
							proof = proof.replaceAll("´", "'");
							proof = proof.replaceAll("<br>", "");
							proof = proof.trim() + " ";
							proof = StringEscapeUtils.unescapeHtml4(proof);
							if (!blockElement.text().contains("Admitted")
									&& !blockElement.text().contains("Abort")) {
								splitProofSteps(proof, lemmaStatement, lemmaName,
										fileNameWithOutExt);
							}
							proof = "";
							lemmaStatement = "";
							lemmaName = "";
							complexProof = false;
							context.clear();
							currentContext.clear();
						} 
						
						//hypothesis
						else if (blockElement.attr("title").equals("var")
								&& currentContext != null
								&& currentContext.contains(blockElement.text()
										.trim())) {
							if (blockElement.nextSibling() != null) {
								proof += ("<hyp " + blockElement.text().trim()
										+ ">" + blockElement.nextSibling()
										.toString());
								if (blockElement.nextSibling().toString()
										.trim().endsWith(".")
										&& !context.isEmpty()) {
									currentContext = context.pop();
								}
							} else {
								proof += ("<hyp " + blockElement.text().trim()
										+ ">");
							}
						}
						//external lemma
						else if (!clusterParser.getSimilarLemmas(
								blockElement.text().trim()).isEmpty()) {
							if (blockElement.nextSibling() != null) {
								proof += ("<ext-lemma "
										+ blockElement.text().trim() + ">" + blockElement
										.nextSibling().toString());
								if (blockElement.nextSibling().toString()
										.trim().endsWith(".")
										&& !context.isEmpty()) {
									currentContext = context.pop();
								}
							} else {
								proof += ("<ext-lemma "
										+ blockElement.text().trim() + ">");
							}
							// implicit hypothesis
						} else if (goalVars.contains(blockElement.text().trim())) {
							if (blockElement.nextSibling() != null) {
								proof += ("<hyp " + blockElement.text().trim()
										+ ">" + blockElement.nextSibling()
										.toString());
								if (blockElement.nextSibling().toString()
										.trim().endsWith(".")
										&& !context.isEmpty()) {
									currentContext = context.pop();
								}
							} else {
								proof += ("<hyp " + blockElement.text().trim()
										+ ">");
							}

						} else {
							if (blockElement.nextSibling() != null) {
								proof += (blockElement.text() + blockElement
										.nextSibling().toString());
								if (blockElement.nextSibling().toString()
										.trim().endsWith(".")
										&& !context.isEmpty()) {
									currentContext = context.pop();
								}

							} else {
								proof += (blockElement.text());

							}

						}
					}
					
					//insideSimple proof
					if (simpleProof == true) {

						if (blockElement.nextSibling() != null
								&& blockElement.nextSibling().toString()
										.contains(".")) {
							
							//end of simple proof
							proof += (blockElement.text() + blockElement
									.nextSibling().toString());
							proof = proof.replaceAll("&nbsp;", "");
							proof = proof.replaceAll("´", "'");
							proof = proof.replaceAll("<br>", "");
							proof = proof.trim() + " ";
							proof = StringEscapeUtils.unescapeHtml4(proof);
							splitProofSteps(proof, lemmaStatement, lemmaName,
									fileNameWithOutExt);
							simpleProof = false;
							proof = "";
							lemmaStatement = "";
							lemmaName = "";
							goalVars.clear();
							if (context != null) {
								context.clear();
							}
							seenKeyword = false;
							foundLemma = false;
							setContext = false;
							if (currentContext != null) {
								currentContext.clear();
							}
						}
						
						else{
							if (blockElement.nextSibling() != null) {
								proof += (blockElement.text() + blockElement
								.nextSibling().toString());	
							}
							else{
								proof += (blockElement.text());	
							}
	
						}
					}
				}
			}
		}
	}

	
	//Splits a proof into proof steps and stores the resulting proof
	public void splitProofSteps(String p, String ls, String n, String fn) {
		Proof tmp = new Proof();
		tmp.lemmaStatement = ls.trim();
		tmp.setName(n.trim());
		// A name absent from previousStore yields a null previous text.
		tmp.setPrevious(previousStore.get(n.trim()));
		tmp.setTheory(fn);
		p = p.replaceAll("Defined.", "");
		tmp.setOriginal(p.trim());
		// Comments are removed after the original is saved, so the original keeps them; the lazy
		// match removes two comments on one line separately and keeps the code between them.
		p = p.replaceAll("\\(\\*(.*?)\\*\\)", "");
		p = p.replaceAll("traceEq", "etraceEq");
		StringBuffer sb = new StringBuffer();
		boolean tacticFound = false;
		boolean betweenTactics = false;
		boolean generalSequence = false;
		int roundBracketCount = 0;
		int squareBracketCount = 0;
		ProofElement pe = new ProofElement();
		// A character scanner with three modes: reading a tactic name (tacticFound false),
		// skipping spaces after it (betweenTactics), and reading arguments until a top-level ";"
		// or ". ". generalSequence takes over after a bracketed group. Text after the last
		// terminator never becomes an element.
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (!tacticFound) {

				// Bullets and braces are dropped only in the name position, so "- apply H." gives
				// the tactic "apply", while the same characters inside arguments are kept.
				if (c == '+' || c == '-' || c == '*' || c == '{'
						|| c == '}')

				{
					continue;
				}

				sb.append(c);
				// For "apply H. " the space after "apply" sets the method and switches to argument
				// reading; inside square brackets a space does not end the name.
				if ((c == ' ') && !sb.toString().trim().equals("")
						&& squareBracketCount == 0) {
					pe.setProofMethod(sb.toString().trim());
					sb = new StringBuffer();
					tacticFound = true;
					betweenTactics = true;
					continue;
				}
				// For "auto. " the method becomes "auto" and the same "." falls through to the
				// between-tactics branch below, which records it with empty arguments; "auto;"
				// records ";" instead.
				if ((c == '.' && p.charAt(i + 1) == ' ') || c == ';') {

					if (squareBracketCount == 0) {
						sb.deleteCharAt(sb.length() - 1);
						betweenTactics = true;
						tacticFound = true;
						pe.setProofMethod(sb.toString().trim());
						sb = new StringBuffer();
					}
				}
				// These characters end the name but are kept for the arguments: "move=> H. " gives
				// method "move" and arguments "=> H", since the between-tactics branch appends the
				// "=".
				if (c == '/' || c == '=' || c == ':') {
					if (squareBracketCount == 0) {
						sb.deleteCharAt(sb.length() - 1);
						betweenTactics = true;
						tacticFound = true;
						pe.setProofMethod(sb.toString().trim());
						sb = new StringBuffer();
					}
				}
				if (c == '[') {
					squareBracketCount++;

				}

				// When the outermost bracket closes, the bracket text stays in the buffer as
				// arguments, e.g. "[split|auto]. " gives method "gs" with arguments
				// "[split|auto]".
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
			// In this mode the first ";" or "." ends the element, even inside parentheses, because
			// no bracket count is checked here.
			if (generalSequence == true) {
				if (c == ' ') {
					sb.append(c);
					continue;
				}
				if (c == ';') {

					pe.setArguments(sb.toString().trim() + ";");
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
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
					sb = new StringBuffer();
					generalSequence = false;
					tacticFound = false;
					betweenTactics = false;
					continue;
				}

			}
			// Bracket counting starts with the first argument character so separators inside
			// brackets do not end the step.
			if (betweenTactics == true && tacticFound == true) {
				if (c == ' ') {
					sb.append(c);
					continue;
				} else if (c == '.' && p.charAt(i + 1) == ' ') {
					tacticFound = false;
					betweenTactics = true;
					pe.setArguments("");
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					continue;
				} else if (c == ';') {
					tacticFound = false;
					betweenTactics = true;
					pe.setArguments(";");
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					continue;
				} else if (c != ' ' && c != ';' && c != '.') {
					betweenTactics = false;
					sb.append(c);
					if (c == '(')
						roundBracketCount++;
					if (c == ')')
						roundBracketCount--;
					if (c == '[')
						squareBracketCount++;
					if (c == ']')
						squareBracketCount--;
					continue;
				}

			}
			if (tacticFound == true && betweenTactics == false) {
				sb.append(c);
				if (c == '(')
					roundBracketCount++;
				if (c == ')')
					roundBracketCount--;
				if (c == '[')
					squareBracketCount++;
				if (c == ']')
					squareBracketCount--;
				// A top-level ";" ends the step and is kept as an argument marker: "rewrite H;
				// auto. " yields "rewrite" with "H;" and then "auto" with "".
				if (roundBracketCount == 0 && squareBracketCount == 0
						&& c == ';') {
					sb.deleteCharAt(sb.length() - 1);
					pe.setArguments(sb.toString().trim() + ";");
					pe.generateType();
					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					tacticFound = false;
					betweenTactics = false;
				}
				// Requiring a space after "." keeps qualified names such as "H.1" inside the
				// arguments.
				if (roundBracketCount == 0 && squareBracketCount == 0
						&& c == '.' && p.charAt(i + 1) == ' ') {
					sb.deleteCharAt(sb.length() - 1);
					pe.setArguments(sb.toString().trim());
					pe.generateType();

					types.add(pe.getType().trim());
					tmp.addProofElement(pe);
					pe = new ProofElement();
					sb = new StringBuffer();
					tacticFound = false;
					betweenTactics = false;
				}

			}
		}
		tmp.generateTrace();
		proofs.add(tmp);

	}


	/**
	 * For each line starting with Theorem or Lemma, the second space-separated token, with one
	 * trailing ":" removed, maps to all earlier lines, each followed by " \n". With lines "Require
	 * Import List." and "Lemma a: True.", "a" maps to "Require Import List. \n". A repeated name
	 * keeps the last entry.
	 */
	public void generatePrevious(File f) throws IOException {
		LOGGER.info("Generating previous");
		String line;
		previousStore = new HashMap<String, String>();

		BufferedReader br = new BufferedReader(new FileReader(f));
		line = "";
		String previous = "";
		while ((line = br.readLine()) != null) {
			if (line.trim().startsWith("Theorem")) {
				String name = "";
				String[] splitted = line.trim().split(" ");
				if (splitted[1].trim().endsWith(":")) {
					name = splitted[1].trim().substring(0,
							splitted[1].trim().length() - 1);
				} else {
					name = splitted[1].trim();
				}

				previousStore.put(name, previous);
			}
			if (line.trim().startsWith("Lemma")) {
				String name = "";
				String[] splitted = line.trim().split(" ");
				if (splitted[1].trim().endsWith(":")) {
					name = splitted[1].trim().substring(0,
							splitted[1].trim().length() - 1);
				} else {
					name = splitted[1].trim();
				}

				previousStore.put(name, previous);
			}

			previous += line + " \n";
		}

		br.close();
		LOGGER.info(previousStore.size()+" previous generated");
	}

	
	//generate previous up to line in a single goal
	public void generatePrevious(File f, int lineNum) throws IOException {
		// previousStore is replaced by an empty map here, so proofs split afterwards get a null
		// previous text.
		previousStore = new HashMap<String, String>();
		LOGGER.debug("Generating previous from first "+lineNum+" of file");
		String line;
		BufferedReader br = new BufferedReader(new FileReader(f));
		line = "";
		int linesRead = 1;
		while ((line = br.readLine()) != null) {
			if (linesRead < lineNum) {
				prev += line + " ";

			} else {
				break;
			}
			linesRead += 1;

		}
		br.close();
	}
	

	/**
	 * The pattern finds an entry ("name" (...)) whose lazy body ends at the first "))", and the
	 * last such match in the text wins. For ("foo" (("H" "x") nil)) the two leading cuts drop
	 * through the first two "(" and the two trailing cuts drop the last two ")", leaving ("H" "x")
	 * nil. No match returns the empty string.
	 */
	public static String lookupContext(String lemmaName, String wholeContext) {
		String ans = "";
		Pattern p = Pattern.compile("\\(\\s*\"" + lemmaName.trim()
				+ ":?\\s*" + "\"\\s*\\((.*?\\))\\)\\){0,1}");
		Matcher m = p.matcher(wholeContext);
		while (m.find()) {
			ans = m.group();
		}

		if (ans.isEmpty()) {
			return ans;
		}
		ans = ans.substring(ans.indexOf("(") + 1);
		ans = ans.substring(ans.indexOf("(") + 1);
		ans = ans.substring(0, ans.lastIndexOf(")"));
		ans = ans.substring(0, ans.lastIndexOf(")"));
		return ans;
	}


	/**
	 * Strings containing "null" are skipped, and newlines are removed from the string printed once
	 * num reaches size - 1.
	 */
	public void printTypes() {
		System.out.println("types");
		int num = 0;
		for (String s : types) {
			if (s.contains("null")) {
				continue;
			}
			if (num < types.size() - 1) {
				System.out.println(s);
			} else {
				System.out.println(s.replaceAll("\n", ""));
			}
			num += 1;
		}
	}

	
	//getter for proof
	public Proof getProof(String name) {
		for (Proof p : proofs) {
			if (p.name.trim().equals(name)) {
				return p;
			}
		}
		return null;
	}

	
	//getter for proofs
	public Vector<Proof> getProofs() {
		// The live vector is returned, so changes by a caller show up in this processor.
		return proofs;
	}


	/**
	 * Each parenthesized group, up to its first ")", or each bare nil becomes one set, in order,
	 * and processProofs pops them from the front. Quoted strings add their contents and nil adds
	 * the literal "nil", so ("H" "x") nil gives [{H, x}, {nil}].
	 */
	public LinkedList<HashSet<String>> getContextList(String lemmaName,
			String contextString) {
		LinkedList<HashSet<String>> tmpContexts = new LinkedList<HashSet<String>>();

		Pattern bracket = Pattern.compile("\\((.*?)\\)|nil");
		Matcher bmatch = bracket.matcher(contextString.trim());
		while (bmatch.find()) {
			Pattern elems = Pattern.compile("\"(.*?)\"|nil");
			Matcher ematch = elems.matcher(bmatch.group());

			HashSet<String> tmpElems = new HashSet<String>();
			while (ematch.find()) {
				if (ematch.group(1) == null) {
					tmpElems.add(ematch.group());

				} else {
					tmpElems.add(ematch.group(1));
				}
			}
			tmpContexts.add(tmpElems);
		}

		return tmpContexts;
	}

}

package org.bitbucket.teltarex.proofs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bitbucket.teltarex.app.Configuration;
import org.bitbucket.teltarex.tracedata.TraceElement;
import org.bitbucket.teltarex.tracedata.readers.TraceReader;

/**
 * Runs the project's programs as a user would: in a working directory of their own, with the
 * small theories the tests ship, in a JVM of their own (the programs end with System.exit).
 */
public class JobRunner {

	public final File dir;

	/** the PATH the programs run with; null keeps this JVM's */
	public String pathVariable;

	public JobRunner(String... theories) throws IOException {
		// Each runner has a new directory of its own, so the files of one job never reach another.
		dir = Files.createTempDirectory("job").toFile();
		for (String t : theories) {
			// Theories come from the test resources under /theories/. A name that is not there
			// makes the copy fail.
			Files.copy(JobRunner.class.getResourceAsStream("/theories/" + t), new File(dir, t).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Runs a command in the working directory and returns what it printed; fails past the time. */
	public String exec(int seconds, String... command) throws IOException, InterruptedException {
		File log = new File(dir, "output.log");
		// Errors are merged into the output, and each exec overwrites output.log. The text
		// returned therefore belongs to this command alone.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log);
		if (pathVariable != null) {
			// Used to hide programs from the command. With PATH set to the working directory,
			// coqtop cannot be found.
			pb.environment().put("PATH", pathVariable);
		}
		Process p = pb.start();
		// The exit status is not checked; callers assert on the output text or on the files
		// written.
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			// The process is killed so that a stuck coqc or JVM does not outlive the test.
			p.destroyForcibly();
			throw new AssertionError(Arrays.toString(command) + " ran past " + seconds + " s:\n" + read("output.log"));
		}
		return read("output.log");
	}

	/** coqc for each theory, so that searches can import it. */
	public void compile(String... theories) throws IOException, InterruptedException {
		for (String t : theories) {
			exec(120, "coqc", t);
		}
	}

	/** Starts a program's main class with the test's class path. */
	public String run(int seconds, Class<?> program, String... args) throws IOException, InterruptedException {
		// Uses the test's own java binary and class path, so the main class and its test resources
		// are found.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(Arrays.asList(args));
		return exec(seconds, command.toArray(new String[0]));
	}

	/** Reads a trace file back with the inference library, each element decoded as the searches do. */
	public List<List<String>> readTactics(String traceFile) throws IOException {
		List<List<String>> traces = new ArrayList<List<String>>();
		for (List<TraceElement> t : TraceReader.readTraceFile(path(traceFile).toString(),
				Configuration.getInstance().TOKENIZER).getTraces()) {
			List<String> tactics = new ArrayList<String>();
			for (TraceElement te : t) {
				// The parameter name p1, with or without "=", is removed first. Then the three
				// escapes of ProofElement.toTraceLine are undone.
				tactics.add(te.toString().replaceAll("p1(=){0,1}", "").replaceAll("<sp>", " ")
						.replaceAll("<bar>", "|").replaceAll("<colon>", ":").trim());
			}
			traces.add(tactics);
		}
		return traces;
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	public void write(String name, String text) throws IOException {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public Path path(String name) {
		return new File(dir, name).toPath();
	}
}

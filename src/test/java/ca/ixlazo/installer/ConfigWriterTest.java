/*
 * Tests a command-line tool that rewrites KEY=VALUE lines in a file, chosen by -d (directory) and
 * -f (file name), using paired -key and -value options. Each test builds its input in a JUnit
 * temporary folder and calls ConfigWriter.main directly or in a child JVM. It then rereads the
 * file or the captured console output. The tests check that comment lines and other keys stay as
 * they were, that a missing option prints usage, that an absent file is reported but not created,
 * that a read failure exits with status 1, and that Windows paths get forward slashes only in
 * options.xml.
 */
package ca.ixlazo.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// Files.write ends each line with the platform separator, and readAllLines strips it, so
		// the assertions compare bare lines.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	private List<String> read(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	private String dir() {
		return tmp.getRoot().getPath();
	}

	// Runs main with standard output (or error) captured, and returns what it printed there.
	private String run(boolean stderr, String... args) {
		PrintStream old = stderr ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush pushes each printed line into buf before buf.toString() reads it.
		PrintStream capture = new PrintStream(buf, true);
		if (stderr) System.setErr(capture); else System.setOut(capture);
		try {
			ConfigWriter.main(args);
		} finally {
			// Restoring the stream in finally keeps a throwing main from sending later tests'
			// output into this buffer.
			if (stderr) System.setErr(old); else System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void setsEachKeyToItsValueAndLeavesOtherLines() throws IOException {
		File file = write("app.properties", "# DB_HOST=comment", "DB_HOST=localhost", "DB_PORT=5432", "DB_USER=admin");
		ConfigWriter.main(new String[] {"-d", dir(), "-f", "app.properties", "-key", "DB_HOST", "-value", "db.local", "-key", "DB_PORT", "-value", "5433"});
		assertEquals(Arrays.asList("# DB_HOST=comment", "DB_HOST=db.local", "DB_PORT=5433", "DB_USER=admin"), read(file));
	}

	@Test
	public void keyWithoutValueGetsEmptyValue() throws IOException {
		File file = write("app.properties", "DB_USER=admin");
		ConfigWriter.main(new String[] {"-d", dir(), "-f", "app.properties", "-key", "DB_USER"});
		// With -key but no -value, the key stays in the file with an empty value ("DB_USER=")
		// instead of being removed.
		assertEquals(Arrays.asList("DB_USER="), read(file));
	}

	@Test
	public void missingOptionPrintsUsageAndLeavesFile() throws IOException {
		File file = write("app.properties", "DB_USER=admin");
		String[][] runs = {
			{"-f", "app.properties", "-key", "DB_USER", "-value", "x"},
			{"-d", dir(), "-key", "DB_USER", "-value", "x"},
			{"-d", dir(), "-f", "app.properties", "-value", "x"},
		};
		for (String[] args : runs) {
			// Each run leaves out one of -d, -f or -key, and each one must print the usage text on
			// standard output while the file keeps its content.
			assertTrue(run(false, args).contains("usage: ConfigWriter"));
			assertEquals(Arrays.asList("DB_USER=admin"), read(file));
		}
	}

	@Test
	public void missingFileIsReportedAndNotCreated() {
		String err = run(true, "-d", dir(), "-f", "missing.properties", "-key", "DB_USER", "-value", "x");
		assertTrue(err.contains("does not exist"));
		assertFalse(new File(tmp.getRoot(), "missing.properties").exists());
	}

	@Test
	public void failedReadOrWriteExitsWithError() throws Exception {
		// a directory under the file name cannot be read, so the run must end with a failure status
		new File(tmp.getRoot(), "app.properties").mkdir();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The exit status can only be read from a separate process, so the tool runs in a new JVM
		// with this test's class path.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ConfigWriter.class.getName(),
				"-d", dir(), "-f", "app.properties", "-key", "DB_USER", "-value", "x").redirectErrorStream(true).start();
		assertEquals(1, p.waitFor());
	}

	@Test
	public void windowsInstallPathInOptionsXmlGetsForwardSlashes() throws IOException {
		String osName = System.getProperty("os.name");
		// Faking the OS name makes the Windows path handling run on any host, and finally restores
		// the real value.
		System.setProperty("os.name", "Windows 10");
		try {
			File options = write("options.xml", "INSTALL_PATH=old");
			File other = write("other.properties", "INSTALL_PATH=old");
			ConfigWriter.main(new String[] {"-d", dir(), "-f", "options.xml", "-key", "INSTALL_PATH", "-value", "C:\\App\\bin"});
			ConfigWriter.main(new String[] {"-d", dir(), "-f", "other.properties", "-key", "INSTALL_PATH", "-value", "C:\\App\\bin"});
			assertEquals(Arrays.asList("INSTALL_PATH=C:/App/bin"), read(options));
			// The same value written to another file keeps its backslashes, so the conversion
			// depends on the file being options.xml.
			assertEquals(Arrays.asList("INSTALL_PATH=C:\\App\\bin"), read(other));
		} finally {
			System.setProperty("os.name", osName);
		}
	}
}

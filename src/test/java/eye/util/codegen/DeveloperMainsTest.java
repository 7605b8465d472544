package eye.util.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The developers' mains run as they are run, each in a JVM of its own: ReplaceWordVarients on a copy of
 * a small source tree in its working directory, answered y and n; ColorMapper's self-test of its lookups.
 */
class DeveloperMainsTest {

	@Test
	void replacesTheWordsVariantsInTheSourceFilesOnlyWhenTheUserSaysYes() throws Exception {
		Path dir = Files.createTempDirectory("sources");
		// the tree it walks, named as on the developer's machine, relative to its working directory
		Path root = dir.resolve("C:/p/javaEye");
		String java = "class ClickHandler {\n\tHandler handler;\n\tstatic final int HANDLER_COUNT = 1;\n}\n";
		write(root.resolve("src/ClickHandler.java"), java);
		write(root.resolve("notes.txt"), "the handler of clicks");
		// These two files contain the word too but must stay unchanged, as checked at the end.
		write(root.resolve("logo.png"), "handler");
		write(root.resolve(".git/config"), "handler");

		// Refusing first leaves the file untouched, so the yes run below starts from the same
		// source.
		String refused = run(dir, "n", ReplaceWordVarients.class.getName());
		assertTrue(refused.contains("Are these the replacements you want?\nAborting"), refused);
		assertEquals(java, read(root.resolve("src/ClickHandler.java")));

		String done = run(dir, "y", ReplaceWordVarients.class.getName());
		assertTrue(done.contains("HANDLER --> LISTENER") && done.contains("-----------Done-----------"), done);
		// Each case variant maps to its own: Handler, handler and HANDLER. The file keeps its name
		// ClickHandler.java.
		assertEquals("class ClickListener {\n\tListener listener;\n\tstatic final int LISTENER_COUNT = 1;\n}\n",
				read(root.resolve("src/ClickHandler.java")));
		assertEquals("the listener of clicks", read(root.resolve("notes.txt")));
		assertEquals("handler", read(root.resolve("logo.png")), "not a source file");
		assertEquals("handler", read(root.resolve(".git/config")), "a hidden folder");
	}

	@Test
	void colorMapperLooksUpColourNamesInAnyCase() throws Exception {
		String out = run(Files.createTempDirectory("colors"), "", "eye.swing.ColorMapper");
		// The output is compared line by line, in order.
		assertEquals(List.of("Red: java.awt.Color[r=255,g=0,b=0]", "Blue: java.awt.Color[r=0,g=0,b=255]",
				"FORESTGREEN: java.awt.Color[r=34,g=139,b=34]", "Unknown color: null",
				"Unknown with default: java.awt.Color[r=0,g=0,b=0]", "Has 'navy': true", "Has 'notacolor': false",
				"Total colors: 88"), List.of(out.split("\n")));
	}

	/** runs the main class in a JVM of its own in the directory, with the input typed; its output */
	private static String run(Path dir, String input, String mainClass) throws Exception {
		// Uses the test's own java and class path, so the main classes and their dependencies
		// resolve.
		File java = new File(System.getProperty("java.home"), "bin/java");
		Process process = new ProcessBuilder(java.getPath(), "-cp", System.getProperty("java.class.path"), mainClass)
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing the input after the answer lets the child see the end of its input instead of
		// waiting for more.
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		// readAllBytes returns once the child closes its output.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Trimming removes the final line break, so the split and the contains checks match.
		return out.trim();
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static String read(Path file) throws Exception {
		return Files.readString(file);
	}
}

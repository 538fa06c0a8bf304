/*
 * Tests for the Bootstrap launcher. Each test sets system properties (the cq3.bootstrap.* keys and
 * java.class.path) and either calls Bootstrap.main or drives single Bootstrap methods. It then
 * checks three things: the captured console text, the arguments Recorder received, and the URLs of
 * the context class loader and its parent. setUp routes both console streams into one buffer.
 * tearDown puts back the streams, the properties and the context loader, because launching changes
 * all three for the whole JVM.
 */
package com.day.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so this copy is taken just before each test.
	 * tearDown restores it, so properties set by a test or by the launch do not reach the next
	 * test.
	 */
	private final Properties savedProperties = (Properties) System.getProperties().clone();

	/**
	 * Launching replaces the context class loader, which the tests read afterwards.
	 */
	private final ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();

	private final PrintStream savedOut = System.out, savedErr = System.err;

	/**
	 * Receives both stdout and stderr, so launch reports include printed exceptions.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Kept canonical so that paths built from it compare equal to the canonical URLs made by
	 * url().
	 */
	private File dir;

	/** A main class that records the arguments it was called with. */
	public static class Recorder {
		/**
		 * Reset to null in setUp so that a test cannot pass on a value left by an earlier test.
		 */
		static String[] received;

		public static void main(String[] args) {
			received = args;
		}
	}

	@Before
	public void setUp() throws IOException {
		dir = tmp.getRoot().getCanonicalFile();
		Recorder.received = null;
		// Autoflush pushes each println into the buffer before the test reads it.
		PrintStream capture = new PrintStream(output, true);
		System.setOut(capture);
		System.setErr(capture);
	}

	@After
	public void tearDown() {
		System.setOut(savedOut);
		System.setErr(savedErr);
		System.setProperties(savedProperties);
		Thread.currentThread().setContextClassLoader(savedLoader);
	}

	private String launch(String... args) {
		Bootstrap.main(args);
		// Returns everything captured so far in the test, not only this call's output.
		return output.toString();
	}

	private static URL url(File file) throws IOException {
		return file.getCanonicalFile().toURL();
	}

	private static List<URL> urls(ClassLoader loader) {
		// The casts assume the launcher's loaders are URLClassLoaders; any other loader throws
		// ClassCastException here.
		return Arrays.asList(((URLClassLoader) loader).getURLs());
	}

	private void useServerDir(Class<?> mainClass) {
		System.setProperty("cq3.bootstrap.server.dir", dir.getPath());
		System.setProperty("cq3.bootstrap.main.class", mainClass.getName());
	}

	@Test
	public void launchesTheServerOfTheJarsInstall() throws IOException {
		// The server directory is found two levels above the jar: target/server/bin/bootstrap.jar
		// gives bin, then target/server.
		File server = new File("target/server").getCanonicalFile();
		System.setProperty("java.class.path", "target/server/bin/bootstrap.jar");
		String report = launch("a", "b");
		assertEquals(server.getPath(), System.getProperty("cq3.bootstrap.server.dir"));
		assertTrue(report, report.contains("arguments [a, b]"));
		// The server main prints these lines itself, naming the code location its class was loaded
		// from.
		assertTrue(report, report.contains("loaded from " + url(new File(server, "classes/server"))));
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		assertEquals(url(new File(server, "classes/server")), urls(context).get(0));
		assertEquals(url(new File(server, "classes/common")), urls(context.getParent()).get(0));
	}

	@Test
	public void propertiesChooseServerDirMainClassAndFolders() throws IOException {
		File elsewhere = tmp.newFolder("elsewhere");
		new File(dir, "cl").mkdir();
		new File(dir, "cl/y.zip").createNewFile();
		new File(elsewhere, "x.jar").createNewFile();
		// No bootstrap.jar is on the class path, so the launch has to rely on the server.dir
		// property.
		System.setProperty("java.class.path", "no-jar-here");
		useServerDir(Recorder.class);
		// Relative names such as cc resolve against the server directory; absolute paths are used
		// as given.
		System.setProperty("cq3.bootstrap.common.classes", "cc");
		System.setProperty("cq3.bootstrap.common.lib", "cl");
		System.setProperty("cq3.bootstrap.server.classes", new File(elsewhere, "sc").getPath());
		System.setProperty("cq3.bootstrap.server.lib", elsewhere.getPath());
		launch("x");
		assertArrayEquals(new String[] { "x" }, Recorder.received);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// The cc and sc folders were never created yet are listed, while lib folders add only the
		// archives found in them.
		assertEquals(Arrays.asList(url(new File(dir, "cc")), url(new File(dir, "cl/y.zip"))),
				urls(context.getParent()));
		assertEquals(Arrays.asList(url(new File(elsewhere, "sc")), url(new File(elsewhere, "x.jar"))),
				urls(context));
	}

	@Test
	public void verboseReportsTheLaunchBetweenDelimiters() throws IOException {
		new File(dir, "lib/server").mkdirs();
		new File(dir, "lib/server/s.jar").createNewFile();
		useServerDir(Recorder.class);
		// An empty value still turns verbose on.
		System.setProperty("cq3.bootstrap.verbose", "");
		String delimiter = "-".repeat(67);
		// The classes folders appear even though they do not exist here. The final empty element
		// leaves a trailing line separator.
		assertEquals(String.join(System.lineSeparator(), delimiter, "server directory: " + dir,
				"common classpath: ", " - " + new File(dir, "classes/common"),
				"server classpath: ", " - " + new File(dir, "classes/server"),
				" - " + new File(dir, "lib/server/s.jar"), "main class: " + Recorder.class.getName(),
				delimiter, ""), launch());
	}

	@Test
	public void subclassChoosesTheMainClass() {
		System.setProperty("cq3.bootstrap.server.dir", dir.getPath());
		new Bootstrap(new String[] { "y" }) {
			// No main.class property is set, so this override alone picks Recorder.
			protected String getMainClassName() {
				return Recorder.class.getName();
			}
		}.run();
		assertArrayEquals(new String[] { "y" }, Recorder.received);
	}

	@Test
	public void extractEntryTakesTheFirstMatchOrReportsNone() {
		String sep = File.pathSeparator;
		Bootstrap bootstrap = new Bootstrap(new String[0]);
		// Empty entries are skipped, and the first entry named bootstrap.jar wins over the later
		// one.
		System.setProperty("java.class.path",
				sep + sep + "a.jar" + sep + "one/bootstrap.jar" + sep + "two/bootstrap.jar");
		assertEquals("one/bootstrap.jar", bootstrap.extractEntry("bootstrap.jar"));
		System.setProperty("java.class.path", "a.jar" + sep + sep + "bootstrap.jar.old");
		assertNull(bootstrap.extractEntry("bootstrap.jar"));
		// The failure is printed rather than thrown, since launch returns normally.
		String report = launch();
		assertTrue(report, report.contains(
				"IllegalArgumentException: bootstrap.jar not specified on command line"));
	}

	@Test
	public void commonClassPathComesFirst() throws IOException {
		new File(dir, "classes/common").mkdirs();
		new File(dir, "classes/server").mkdirs();
		Files.writeString(new File(dir, "classes/common/which.txt").toPath(), "common");
		Files.writeString(new File(dir, "classes/server/which.txt").toPath(), "server");
		useServerDir(Recorder.class);
		Bootstrap bootstrap = new Bootstrap(new String[0]);
		// Must run before createClassLoader so that the default folders resolve against dir.
		bootstrap.setupServerDir();
		// The common copy is returned because the server loader asks its parent first.
		assertEquals(url(new File(dir, "classes/common/which.txt")),
				bootstrap.createClassLoader().getResource("which.txt"));
	}

	@Test
	public void onlyJarAndZipFilesOfAnExistingFolderJoin() throws IOException {
		for (String name : new String[] { "a.jar", "b.zip", "c.txt", "d.jar.bak" }) {
			new File(dir, name).createNewFile();
		}
		ArrayList<URL> list = new ArrayList<>();
		Bootstrap bootstrap = new Bootstrap(new String[0]);
		// Only names ending in .jar or .zip join, so d.jar.bak does not. A missing folder adds
		// nothing and does not throw.
		bootstrap.populateLibraries(list, dir.getPath());
		bootstrap.populateLibraries(list, new File(dir, "missing").getPath());
		// Compared as sets because directory listing order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList(url(new File(dir, "a.jar")), url(new File(dir, "b.zip")))),
				new HashSet<>(list));
	}

	@Test
	public void unknownMainClassIsReported() {
		System.setProperty("cq3.bootstrap.server.dir", dir.getPath());
		System.setProperty("cq3.bootstrap.main.class", "no.such.Main");
		String report = launch();
		assertTrue(report, report.contains("ClassNotFoundException: no.such.Main"));
	}
}

package com.day.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * The Bootstrap class is the launcher for the server.
 */
public class Bootstrap {

	private final String[] args;

	private final boolean verbose;

	private String serverDir;

	/** The name of the jar file to extract the server directory from */
	private static final String JAR_FILE_NAME = "bootstrap.jar";

	/** The name of the property that contains the main class name */
	private static final String MAIN_CLASS_NAME = "cq3.bootstrap.main.class";

	/** The default main class name */
	private static final String MAIN_CLASS_DEF = "com.day.j2ee.server.Server";

	private static final String CQ3_COMMON_CLASSES = "cq3.bootstrap.common.classes";

	private final static String CQ3_COMMON_LIB = "cq3.bootstrap.common.lib";

	private final static String CQ3_SERVER_CLASSES = "cq3.bootstrap.server.classes";

	private final static String CQ3_SERVER_LIB = "cq3.bootstrap.server.lib";

	private final static String CQ3_SERVER_DIR = "cq3.bootstrap.server.dir";

	private static final String CQ3_VERBOSE = "cq3.bootstrap.verbose";

	private static final String DELIMITER = "-------------------------------------------------------------------";

	/**
	 * Creates a new bootstrap operation.
	 * 
	 * @param args
	 *            command line arguments
	 */
	public Bootstrap(String[] args) {
		this.args = args;
		// Any value, even an empty one, turns on verbose output.
		this.verbose = (System.getProperty(CQ3_VERBOSE) != null);
	}

	/**
	 * Run the bootstrap operation.
	 */
	public void run() {
		try {
			if (verbose) {
				System.out.println(DELIMITER);
			}
			// This must run before createClassLoader, because resolveFile places every relative
			// classpath entry under serverDir.
			setupServerDir();
			ClassLoader cl = createClassLoader();
			// The context loader is set before the main class loads, so code that looks classes up
			// through the thread context finds the server classpath.
			Thread.currentThread().setContextClassLoader(cl);
			String mainClassName = getMainClassName();
			if (verbose) {
				System.out.println(DELIMITER);
			}
			Class mainClass = Class.forName(mainClassName, true, cl);
			Method main = mainClass.getMethod("main", String[].class);
			// Wrapping args keeps the String[] as the single argument to main, rather than
			// spreading it over the parameters.
			main.invoke(null, new Object[] { args });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrite this method to return a different main class name.
	 * 
	 * @return name of the main class
	 */
	protected String getMainClassName() {
		String className = System.getProperty(MAIN_CLASS_NAME, MAIN_CLASS_DEF);
		if (verbose) {
			System.out.println("main class: " + className);
		}
		return className;
	}

	/**
	 * Creates a new classloader that contains a common classpath and the
	 * classpath for the actual server.
	 * 
	 * @return new classloader
	 * @throws IOException
	 *             if an error occurs
	 */
	protected ClassLoader createClassLoader() throws IOException {
		ArrayList list = new ArrayList();
		try {
			list.add(resolveFile(
					System.getProperty(CQ3_COMMON_CLASSES, "classes/common"))
					.toURL());
		} catch (MalformedURLException e) {
		}
		populateLibraries(list,
				resolvePath(System.getProperty(CQ3_COMMON_LIB, "lib/common")));
		URL[] urls = new URL[list.size()];
		list.toArray(urls);
		if (verbose) {
			System.out.println("common classpath: ");
			for (int i = 0; i < urls.length; i++) {
				System.out.println(" - " + toFilename(urls[i]));
			}
		}
		// With no explicit parent, the common loader delegates to the system class loader. The
		// server loader below asks it first, so common classes take precedence over server copies.
		ClassLoader parentLoader = new URLClassLoader(urls);

		list.clear();
		try {
			list.add(resolveFile(
					System.getProperty(CQ3_SERVER_CLASSES, "classes/server"))
					.toURL());
		} catch (MalformedURLException e) {
		}
		populateLibraries(list,
				resolvePath(System.getProperty(CQ3_SERVER_LIB, "lib/server")));
		urls = new URL[list.size()];
		list.toArray(urls);
		if (verbose) {
			System.out.println("server classpath: ");
			for (int i = 0; i < urls.length; i++) {
				System.out.println(" - " + toFilename(urls[i]));
			}
		}

		return new URLClassLoader(urls, parentLoader);
	}

	/**
	 * Add all jar and zip files in the given folder to the given url list
	 * 
	 * @param list
	 *            list of urls
	 * @param path
	 *            path of folder to read jars from
	 */
	protected void populateLibraries(ArrayList list, String path) {
		File libDir = new File(path.replace('/', File.separatorChar));
		File[] libs = libDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.endsWith(".jar") || name.endsWith(".zip"));
			}
		});
		// listFiles returns null when the folder is missing or is not a directory, so nothing is
		// added. The order of the jars found is not defined.
		if (libs != null) {
			for (int i = 0; i < libs.length; i++) {
				try {
					list.add(libs[i].toURL());
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Setup the server home directory
	 * 
	 * @throws IllegalArgumentException
	 *             if the server home directory cannot be set
	 */
	protected void setupServerDir() throws IllegalArgumentException,
			IOException {
		serverDir = System.getProperty(CQ3_SERVER_DIR);
		if (serverDir == null) {
			String jarEntry = extractEntry(JAR_FILE_NAME);
			if (jarEntry == null) {
				throw new IllegalArgumentException(JAR_FILE_NAME
						+ " not specified on command line");
			}
			File jarFile = new File(jarEntry.replace('/', File.separatorChar));
			if (!jarFile.isAbsolute()) {
				String cwd = System.getProperty("user.dir");
				jarFile = new File(cwd, jarFile.getPath());
			}
			// The server directory is the parent of the folder that holds the jar. For example,
			// /opt/cq/bin/bootstrap.jar gives /opt/cq.
			File parentFile = jarFile.getCanonicalFile().getParentFile();
			if (parentFile == null) {
				throw new IllegalArgumentException("Bad jar file location: "
						+ JAR_FILE_NAME);
			}
			serverDir = parentFile.getParent();
			// Publishing the directory as a system property lets the launched server read it, and
			// makes a later call take the first branch.
			System.setProperty(CQ3_SERVER_DIR, serverDir);
		}
		if (verbose) {
			System.out.println("server directory: " + serverDir);
		}
	}

	/**
	 * Extract the entry from the java.class.path that corresponds with the
	 * given file name
	 * 
	 * @param name
	 *            name of entry to extract
	 * @return matching entry in class path
	 */
	protected String extractEntry(String name) {
		String cpath = System.getProperty("java.class.path", ".");
		// After each entry lastIndex lands on the separator, and the loop increment steps past it.
		// The first entry whose text ends with name wins, and null means none matched.
		for (int lastIndex = 0; lastIndex < cpath.length(); lastIndex++) {
			int nextIndex = cpath.indexOf(File.pathSeparatorChar, lastIndex);
			if (nextIndex == -1) {
				nextIndex = cpath.length();
			}
			// Adjacent separators give an empty entry, which this skips.
			if (nextIndex > lastIndex) {
				String snippet = cpath.substring(lastIndex, nextIndex);
				if (snippet.endsWith(name)) {
					return snippet;
				}
			}
			lastIndex = nextIndex;
		}

		return null;
	}

	/**
	 * Return the path relative to the base directory when applicable
	 * 
	 * @param path
	 *            file system path
	 * @return base directory relative or absolute path
	 */
	protected String resolvePath(String path) throws IOException {
		return resolveFile(path).getPath();
	}

	/**
	 * Return the path relative to the base directory when applicable
	 * 
	 * @param path
	 *            file system path
	 * @return base directory relative or absolute path
	 */
	protected File resolveFile(String path) throws IOException {
		File file = new File(path.replace('/', File.separatorChar));
		if (!file.isAbsolute()) {
			file = new File(serverDir, file.getPath());
		}
		return file.getCanonicalFile();
	}

	/**
	 * Converts the file part of a url into a platform file name.
	 */
	private static final String toFilename(URL url) {
		String filename = url.getFile();
		filename = filename.replace('/', File.separatorChar);
		// On Windows a URL file such as /C:/x becomes \C:\x, so the leading separator is stripped.
		if (filename.startsWith("\\")) {
			filename = filename.substring(1);
		}
		return filename;
	}

	public static void main(String[] args) {
		new Bootstrap(args).run();
	}
}

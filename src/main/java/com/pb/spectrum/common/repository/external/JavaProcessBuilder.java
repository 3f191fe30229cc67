/*
 * Assembles and launches a child JVM using the java launcher under this runtime's java.home.
 * Fluent setters collect the working directory, classpath entries, JVM options (added one at a
 * time, through a debug agent, or read from an arguments file), the main class and program
 * parameters. buildCommandline orders them as launcher, -D<identifier>, -cp, optional -server, JVM
 * options, main class, then parameters. start runs that list through ProcessBuilder with stderr
 * merged into stdout, optionally sent to a file, while getCommandline joins the same list into one
 * string for logging.
 */
package com.pb.spectrum.common.repository.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaProcessBuilder {
    private static final Logger logger = LoggerFactory.getLogger(JavaProcessBuilder.class);

    private static final String WINDOWS_FILE = "java.exe";
    private static final String NON_WINDOWS_FILE = "java";

    /**
     * Read once at class load; the launcher path and the Windows check both derive from it, so the
     * child runs the same runtime installation as this JVM.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    /**
     * Emitted as the bare marker property -D<id> right after the launcher; a null id becomes the
     * literal -Dnull.
     */
    private String id;
    private boolean server;
    /**
     * JVM options placed before the main class, whereas params holds program arguments placed
     * after it.
     */
    private List<String> args = new ArrayList<>();
    private List<String> params = new ArrayList<>();
    private List<String> classpathEntries = new ArrayList<>();
    private File workingDir;
    private File redirectOutput;
    private String mainClassname;

    public JavaProcessBuilder(String identifier) {
        id = identifier;
    }

    public JavaProcessBuilder javaClass(String classname) {
        mainClassname = classname;
        return this;
    }

    public JavaProcessBuilder workingDir(File dir) {
        workingDir = dir;
        return this;
    }

    public JavaProcessBuilder classpathEntry(String entry) {
        classpathEntries.add(entry);
        return this;
    }

    public JavaProcessBuilder server() {
        server = true;
        return this;
    }

    public JavaProcessBuilder debug(int port, boolean suspend) {
        // For port 5006 with suspend true this adds
        // -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5006, so the child waits
        // for a debugger before running main.
        addArg("-agentlib:jdwp=transport=dt_socket,server=y,suspend=" + (suspend ? "y" : "n") +",address="+port);
        return this;
    }

    /**
     * A missing file is skipped without error; otherwise each non-empty line not starting with #
     * becomes one JVM option, untrimmed, so an indented comment or a line of spaces is passed as
     * is.
     */
    public JavaProcessBuilder argFile(String argFilePath) throws IOException {
        File vmargs = new File(argFilePath);
        if (vmargs.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(vmargs))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith("#") && line.length() > 0) {
                        addArg(line);
                    }
                }
            }
        }
        return this;
    }

    public JavaProcessBuilder addArg(String arg) {
        // Null is ignored so callers can pass optional values without checking; addParam behaves
        // the same way.
        if (arg != null) {
            args.add(arg);
        }
        return this;
    }

    public JavaProcessBuilder addParam(String param) {
        if (param != null) {
            params.add(param);
        }
        return this;
    }

    public JavaProcessBuilder redirectOutput(File output) {
        redirectOutput = output;
        return this;
    }

    public Process start() throws IOException {

        List<String> commandline = buildCommandline();
        ProcessBuilder processBuilder = new ProcessBuilder(commandline);
        // A null working directory makes the child inherit this JVM's current directory.
        processBuilder.directory(workingDir);
        // With stderr merged, a single stream, or the single redirect file, carries all of the
        // child's output.
        processBuilder.redirectErrorStream(true);

        // If you redirect stderr to stdout (using Redirect.PIPE) and also redirect stdout to a
        // file, then you will not be able to retrieve the process's output as an InputStream via
        // Process.getInputStream().
        if (redirectOutput != null) {
            // getAbsoluteFile guarantees a parent even for a bare name like out.log; if that
            // directory can't be created the error is only logged and output stays on the pipe
            // instead of failing the launch.
            File parent = redirectOutput.getAbsoluteFile().getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                logger.error("Unable to redirect output to "+redirectOutput);
            } else {
                processBuilder.redirectOutput(redirectOutput);
            }
        }

        logger.debug("Process: " + processBuilder.command());
        try {
            return processBuilder.start();
        } catch (IOException e) {
            logger.debug("Error starting command runner", e);
            // error=2 in the message is the operating system's file-not-found code, rethrown with
            // the full command; any other failure is rethrown unchanged.
            if (e.toString().indexOf("error=2") != -1) {
                throw new IOException("Program [" + commandline + "] not found");
            } else {
                throw e;
            }
        }
    }

    public String getCommandline() throws IOException {
        StringBuilder builder = new StringBuilder();
        // Every element is followed by a space, so the result ends with a space and elements
        // containing spaces are not quoted.
        for (String line : buildCommandline()) {
            builder.append(line).append(" ");
        }
        return builder.toString();
    }

    private List<String> buildCommandline() throws IOException {
        List<String> commandline = new ArrayList<>();
        File cmdFile = getCommandFile();
        commandline.add(cmdFile.getCanonicalPath());
        commandline.add("-D" + id);

        StringBuffer cpString = new StringBuffer();
        String cpSeparator = isWindows() ? ";" : ":";
        boolean first = true;
        for (String entry : classpathEntries) {
            if (!first) cpString.append(cpSeparator);
            cpString.append(entry);
            first = false;
        }
        commandline.add("-cp");
        commandline.add(cpString.toString());

        if (server) commandline.add("-server");

        for (String arg : args) {
            commandline.add(arg);
        }

        // javaClass must be called first, because a null main class leaves a null element that
        // ProcessBuilder.start rejects.
        commandline.add(mainClassname);

        for (String param : params) {
            commandline.add(param);
        }

        return commandline;
    }

    private String getLauncherFilename() {
        if (isWindows()) {
            return WINDOWS_FILE;
        } else {
            return NON_WINDOWS_FILE;
        }
    }

    private File getCommandFile() {
        return new File(JAVA_HOME, "bin/" + getLauncherFilename());
    }

    /**
     * Windows is inferred from bin/java.exe existing under java.home rather than from the os.name
     * property.
     */
    private boolean isWindows() {
        File javaDir = new File(JAVA_HOME);
        File javaExe = new File(javaDir, "bin/"+ WINDOWS_FILE);
        return javaExe.exists();
    }
}

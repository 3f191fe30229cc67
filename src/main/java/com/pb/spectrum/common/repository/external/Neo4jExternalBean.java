/*
 * Manages a Neo4j repository that runs in a separate JVM. Setters supply the configuration. start
 * does nothing if the home directory is missing or if something already accepts connections on
 * address:port. Otherwise it launches Neo4jAdapter through JavaProcessBuilder with the settings
 * passed as -D options, then blocks until a read query through the injected driver succeeds or the
 * timeout passes. stop shuts the driver down first, then checks the child up to 30 times, five
 * seconds apart, before killing it; only a process launched by this instance is stopped.
 */
package com.pb.spectrum.common.repository.external;

import com.pb.spectrum.common.repository.driver.MultiHostDriver;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.neo4j.driver.AccessMode;
import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.SessionConfig;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spectrum Fab bean that represents a single neo4j running in a separate jvm
 */
public class Neo4jExternalBean {
    private static final Logger logger = LoggerFactory.getLogger(Neo4jExternalBean.class);

    private File dbPath;
    private File propertyFile;

    private boolean clusterEnabled;
    private String address;
    private String bindAddress;
    private String nodeId;
    private int port;
    private int backupPort;
    private String seeds;
    private int nodeCount;

    /**
     * Used by isRunning to probe readiness and, in stop, treated as a MultiHostDriver to shut
     * down; it must be set before start launches a process.
     */
    private Driver driver;
    private boolean debug;
    /** Whether to wait for debugger connection before running the repo process. */
    private boolean debugWaitForConnect;
    /**
     * JDWP port used when debug is on and setDebugPort is not called.
     */
    private int debugPort = 5006;

    /**
     * Assigned only when start launches a child; it stays null when start returns early, and then
     * stop does nothing.
     */
    private Process process;

    /** The name to assign to the Java process */
    private String processName;

    /**
     * Seconds allowed for readiness; at the default of 0 the deadline has already passed, so start
     * throws right after launching.
     */
    private long timeout;

    public Neo4jExternalBean() { }

    public void setDbPath(File dbPath) {
        this.dbPath = dbPath;
    }

    public void setPropertyFile(File propFile) {
        this.propertyFile = propFile;
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBackupPort(int backupPort) {
        this.backupPort = backupPort;
    }

    public void setSeeds(String seeds) {
        this.seeds = seeds;
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugWaitForConnect(boolean debugWaitForConnect) {
        this.debugWaitForConnect = debugWaitForConnect;
    }

    public void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void start() throws Exception {
        // if the neo4j directory isn't present then do nothing
        if (! dbPath.exists()) {
            logger.info("No local repository folder found. Not auto-starting");
            return;
        }

        // A listener on address:port counts as a running instance, which is reused without
        // launching a process.
        if (checkSocket()) {
            logger.info("Connecting to local running Repository instance");
            return;
        }

        logger.info("Starting Repository from " + dbPath.getCanonicalPath());

        JavaProcessBuilder javaProcessBuilder = new JavaProcessBuilder(processName);

        // Seeds without a port get 5000; for example, "a, b:6000" becomes "a:5000,b:6000".
        String seedAddresses = SeedAddressFactory.createSeedAddressString(seeds, "5000");

        String hostAddress = this.address;
        // A bracketed IPv6 literal such as [::1] is passed without brackets as ::1; address must
        // be non-null here.
        if (address.contains("[") && address.contains("]")){
            hostAddress = address.substring(1,address.length()-1);
        }

        // The classpath holds the plugins and conf directories plus every jar in lib and plugins
        // through the launcher's * wildcard. The -D options feed the overrides in
        // Neo4jAdapter.main, and spectrum.vmargs is appended after them if it exists.
        javaProcessBuilder
                .workingDir(dbPath)
                .server()
                .redirectOutput(new File(new File(dbPath,"logs"), "neo4j_output.log"))
                .classpathEntry(new File(dbPath,"plugins").getCanonicalPath())
                .classpathEntry(new File(dbPath,"conf").getCanonicalPath())
                .classpathEntry(new File(dbPath,"lib").getCanonicalPath()+File.separator+"*")
                .classpathEntry(new File(dbPath,"plugins").getCanonicalPath()+File.separator+"*")
                .addArg("-Dlog4j.configuration="+new File(dbPath,"conf/log4j.properties").getCanonicalPath())
                .addArg("-Dorg.neo4j.cluster.logdirectory="+new File(dbPath,"data/log").getCanonicalPath())
                .addArg("-Dspectrum.agent.address="+hostAddress)
                .addArg("-Dspectrum.bind.address="+this.bindAddress)
                .addArg("-Dspectrum.cluster.enabled="+this.clusterEnabled)
                .addArg("-Dspectrum.repository.nodeId="+nodeId)
                .addArg("-Dspectrum.repository.port="+port)
                .addArg("-Dspectrum.backup.repository.port="+backupPort)
                .addArg("-Dspectrum.repository.server.seeds="+seedAddresses)
                .argFile(new File(dbPath,"spectrum.vmargs").getCanonicalPath())
                .javaClass("com.pb.spectrum.common.repository.external.Neo4jAdapter")
                .addParam(dbPath.getCanonicalPath())
                .addParam(propertyFile.getCanonicalPath());

        // Added after argFile, so the JDWP agent comes last among the JVM options.
        if (debug) {
            javaProcessBuilder.debug(debugPort, debugWaitForConnect);
        }

        logger.debug(javaProcessBuilder.getCommandline());
        // Output goes to logs/neo4j_output.log under the home directory when that folder can be
        // created, and start then blocks in waitUntilRunning.
        process = javaProcessBuilder.start();

        waitUntilRunning();
    }

    public void stop() throws InterruptedException {
        if (process != null) {
            if (driver != null) {
                ((MultiHostDriver) driver).shutdown();
            }

            // Thirty checks five seconds apart give the child about 150 seconds to exit before it
            // is killed forcibly.
            int shutdownCount = 30;
            while (process.isAlive() && shutdownCount-- > 0) {
                logger.info("Waiting for repository shutdown");
                Thread.sleep(5000);
            }

            // if process is still alive then shutdown
            if (process.isAlive()) {
                logger.info("Killing repository process");
                process.destroyForcibly();
                logger.trace("Killed process");
            }
        }
    }

    private void waitUntilRunning() throws InterruptedException {
        // timeout is in seconds; for example, 120 sets a deadline 120000 ms ahead, with a probe
        // every 5 s, which gives about 24 attempts.
        long timeoutExpired = System.currentTimeMillis() + (timeout*1000);
        boolean started = false;
        while (System.currentTimeMillis() < timeoutExpired && !started) {
            started = isRunning();
            if (!started) Thread.sleep(5000);
        }

        if (!started) throw new RuntimeException("Timeout waiting for external Repository instance to start");
    }

    /**
     * Checks whether a repository instance is already listening on the configured address and port.
     *
     * @return true if a connection could be opened, false on timeout or refused connection
     */
    private boolean checkSocket() throws IOException {
        // Uses a 3-second connect timeout; a timeout or a refusal means nothing is listening,
        // while other I/O errors, such as an unresolvable host, propagate out of start.
        try (Socket socket = new Socket() )
        {
            socket.connect(new InetSocketAddress(address, port), 3000 );
            return true;
        }
        catch(SocketTimeoutException | ConnectException exp)
        {
            return false;
        }
    }

    /**
     * Any RuntimeException while opening the session or running the probe, or any failure while
     * closing either one, counts as not running. The query only has to succeed; matching nodes are
     * not required.
     */
    private boolean isRunning() {
        boolean running = true;

        Session session = null;
        Transaction transaction = null;
        try {
            // Make sure that the neo4j instance is up and running
            session = driver.session(SessionConfig.builder().withDefaultAccessMode(AccessMode.READ).build());
            transaction = session.beginTransaction();
            transaction.run("MATCH (a:TestIfNeoStarted {node: $node}) return a", Values.parameters("node", address));
            transaction.commit();
        } catch (RuntimeException e) {
            running = false;
            if (transaction != null) transaction.rollback();
        } finally {
            if (transaction != null && transaction.isOpen()) {
                try {
                    transaction.close();
                } catch (Exception ignore) {
                    running = false;
                }
            }
            if (session != null && session.isOpen()) {
                try {
                    session.close();
                } catch (Exception ignore) {
                    running = false;
                }
            }
        }

        return running;
    }

}

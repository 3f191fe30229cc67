/*
 * Acts as the entry point of the child JVM and boots an embedded Neo4j server from a home
 * directory. main checks that the home directory and a properties file exist and lets a fixed set
 * of cluster and address keys be overridden by same-named system properties. It then passes both
 * to an adapter instance. start renders <home>/neo4j.template into <home>/conf/neo4j.conf by
 * substituting those properties. It then builds a standalone or a cluster database management
 * service from that file, depending on the cluster flag, and a JVM shutdown hook stops the service
 * on exit.
 */
package com.pb.spectrum.common.repository.external;

import com.neo4j.dbms.api.ClusterDatabaseManagementServiceBuilder;
import com.neo4j.dbms.api.EnterpriseDatabaseManagementServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringSubstitutor;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class adapts the configuration script that comes with Neo4j to run without using
 * any of the native launcher scripts (that come with Neo4j) and allows users
 * to set properties on the Neo4j instance and launch the instance programmatically.
 *
 */
public class Neo4jAdapter {
    private static final Logger logger = LoggerFactory.getLogger(Neo4jAdapter.class);

    /**
     * Used only to detect Windows through the presence of bin/java.exe.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");
    private static final String WINDOWS_FILE = "java.exe";

    /**
     * Both paths resolve against dbPath; the template must exist there, and the rendered file
     * replaces conf/neo4j.conf on every start.
     */
    private static final String TEMPLATE_FILE_PATH = "neo4j.template";
    private static final String CONFIG_FILE_PATH = "conf/neo4j.conf";

    /**
     * One of these two values is written into the repository mode property before rendering, so
     * the template can refer to it.
     */
    private static final String CLUSTER_MODE = "CORE";
    private static final String NON_CLUSTER_MODE = "SINGLE";

    /**
     * These keys are the ones main copies from same-named system properties, letting the launching
     * process override file values with -D options.
     */
    private static final String SPECTRUM_CLUSTER_ENABLED = "spectrum.cluster.enabled";
    private static final String SPECTRUM_AGENT_ADDRESS = "spectrum.agent.address";
    private static final String SPECTRUM_BIND_ADDRESS = "spectrum.bind.address";
    private static final String SPECTRUM_REPOSITORY_NODE_ID = "spectrum.repository.nodeId";
    private static final String SPECTRUM_REPOSITORY_SEEDS = "spectrum.repository.server.seeds";
    private static final String SPECTRUM_REPOSITORY_PORT = "spectrum.repository.port";
    private static final String SPECTRUM_REPOSITORY_BACKUP_PORT = "spectrum.backup.repository.port";

    private static final String DEFAULT_CLUSTER_ENABLED = "false";

    private File dbPath;

    private Properties properties;

    private void setDbPath(File dbPath) {
        this.dbPath = dbPath;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void start() throws Exception {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        System.out.println("Repository dir: " + dbPath.getAbsolutePath());
        System.out.println("java.io.tmpdir: " + tmpDir.getAbsolutePath());
        System.out.println(SPECTRUM_CLUSTER_ENABLED + ": " + properties.getProperty(SPECTRUM_CLUSTER_ENABLED));

        // Sets the udc source system property to zip when bin/java.exe exists and to tarball
        // otherwise.
        System.setProperty("unsupported.dbms.udc.source", isWindows() ? "zip" : "tarball");

        // setup neo4j boot arguments
        List<String> args = new ArrayList<>();
        args.add("--config-dir=" + new File(dbPath,"conf").getCanonicalPath());
        args.add("--home-dir=" + dbPath.getCanonicalPath());

        // create the config file
        boolean clusterEnabled = Boolean.parseBoolean(
                properties.getProperty(
                        SPECTRUM_CLUSTER_ENABLED, DEFAULT_CLUSTER_ENABLED));
        // Boolean.parseBoolean accepts only a case-insensitive true, so a missing key (defaulting
        // to false) or a value like yes selects SINGLE. The mode is stored back so the template
        // can substitute it.
        String mode = clusterEnabled ? CLUSTER_MODE : NON_CLUSTER_MODE;
        properties.setProperty("spectrum.repository.mode", mode);
        // Copies the table's entries into a string map for StringSubstitutor, including the mode
        // entry added just above.
        Map<String, String> convertedProperties = new HashMap<>((Map) properties);

        // write the config file from the template
        generateConfigFile(convertedProperties);

        // use dbPath to get conf/neo4j.conf
        File confFile = new File(dbPath,CONFIG_FILE_PATH);

        // log the boot arguments
        logger.debug("Arguments:\n{}", args);

        System.out.println("================================= neo4j home directory : " + dbPath.getCanonicalPath());
        System.out.println("================================= neo4j config file : " + confFile);
        DatabaseManagementService managementService;
        // Both builders read settings from the conf file that was just rendered, so
        // generateConfigFile must run before either one is built.
        if ( ! clusterEnabled){
            managementService = new EnterpriseDatabaseManagementServiceBuilder(Paths.get(dbPath.getCanonicalPath()))
                    .loadPropertiesFromFile(confFile.toPath())
                    .build();
        }else{
            managementService = new ClusterDatabaseManagementServiceBuilder(Paths.get(dbPath.getCanonicalPath()))
                    .loadPropertiesFromFile(confFile.toPath())
                    .build();
        }

        System.out.println(managementService);
        managementService.database("graphdb");

        // The hook is the only place this service is stopped: start returns once the service is
        // built, and the service shuts down when the JVM exits.
        registerShutdownHook(managementService);
    }

    private static void registerShutdownHook( final DatabaseManagementService managementService )
    {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                managementService.shutdown();
            }
        });

    }

    private void generateConfigFile(Map<String, String> convertedProperties) throws IOException {
        logger.debug("DB path " + dbPath);
        // Throws IllegalStateException when the template is missing, before conf/neo4j.conf is
        // touched.
        File templateFile = new File(dbPath,TEMPLATE_FILE_PATH);
        if ( ! templateFile.exists()) {
            throw new IllegalStateException("Unable to find repository template file at " + templateFile.getAbsolutePath());
        }

        String configTemplate;
        try (Reader input = new FileReader(templateFile)) {
            configTemplate = IOUtils.toString(input);
        }

        StringSubstitutor sub = new StringSubstitutor(convertedProperties);

        // With ':' as the default delimiter, ${key:fallback} expands to the value of key when it
        // is present and to fallback otherwise; a placeholder with no match and no default is left
        // as written.
        sub.setValueDelimiter(":");
        String configFileContents = sub.replace(configTemplate);

        // FileWriter truncates the file, so the config is fully regenerated each time; reading and
        // writing both use the platform default charset.
        try (Writer output = new FileWriter(new File(dbPath,CONFIG_FILE_PATH))) {
            IOUtils.write(configFileContents, output);
        }
    }

    private boolean isWindows() {
        File javaDir = new File(JAVA_HOME);
        File javaExe = new File(javaDir, "bin/"+WINDOWS_FILE);
        return javaExe.exists();
    }

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless exactly two arguments are given: the Neo4j home directory and
        // the properties file.
        if (args.length != 2) {
            System.out.println("Must provide two positional arguments to this class.  First argument is location of neo4j and the second is the property file used to configure the instance");
            System.exit(2);
        }

        logger.debug("Neo4J dir={}", args[0]);
        logger.debug("Property file={}", args[1]);

        // Resolve the Neo4j file
        File dbDir = new File(args[0]);
        // Both paths are checked up front, so a bad path fails before any config is written.
        if ( ! dbDir.exists()) {
            throw new IllegalArgumentException("Neo4J repository doesn't exist at " +dbDir.getCanonicalPath());
        }

        // Resolve the Neo4j property file
        File propertyFile = new File(args[1]);
        if ( ! propertyFile.exists()) {
            throw new IllegalArgumentException("Neo4J property file doesn't exist at " +propertyFile.getCanonicalPath());
        }

        // Load the properties into a java properties object
        Properties props = new Properties();
        try (InputStream inputStream = new FileInputStream(propertyFile)) {
            props.load(inputStream);
        }

        // Merge the property file with any -D system property passed in
        setProperty(props, SPECTRUM_CLUSTER_ENABLED);
        setProperty(props, SPECTRUM_AGENT_ADDRESS);
        setProperty(props, SPECTRUM_BIND_ADDRESS);
        setProperty(props, SPECTRUM_REPOSITORY_NODE_ID);
        setProperty(props, SPECTRUM_REPOSITORY_SEEDS);
        setProperty(props, SPECTRUM_REPOSITORY_PORT);
        setProperty(props, SPECTRUM_REPOSITORY_BACKUP_PORT);

        logger.debug("Properties: \n{}", props);

        // start reads dbPath and properties without null checks, so both setters must run before
        // it.
        Neo4jAdapter adapter = new Neo4jAdapter();
        adapter.setDbPath(dbDir);
        adapter.setProperties(props);
        adapter.start();
    }

    /**
     * Overrides an entry only when the system property is set, so an absent -D never blanks a file
     * value; for example, -Dspectrum.repository.port=7000 replaces the file's port with 7000.
     */
    private static void setProperty(Properties properties, String propertyName) {
        String systemValue = System.getProperty(propertyName);
        if (systemValue != null) {
            properties.setProperty(propertyName, systemValue);
        }
    }

}

/*
 * Maps the ten positional arguments one-to-one onto the bean's setters, all before start is
 * called. The same MultiHostDriver is handed to the bean and then reused here: a session runs
 * db.info after start returns, and only afterwards is stop called.
 */
import com.pb.spectrum.common.repository.driver.MultiHostDriver;
import com.pb.spectrum.common.repository.external.Neo4jExternalBean;

import java.io.File;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Session;

/**
 * Does the hosting server's part for Neo4jExternalBean: configures it, hands it a
 * MultiHostDriver, starts the repository, runs one query and stops it again.
 *
 * Arguments: dbPath propertyFile address bindAddress port backupPort nodeId seeds processName timeout
 */
public class StartRepository {

    public static void main(String[] args) throws Exception {
        Neo4jExternalBean bean = new Neo4jExternalBean();
        // With fewer than ten arguments, an ArrayIndexOutOfBoundsException ends the run before
        // start is reached; a non-numeric port or timeout fails the same way in parseInt or
        // parseLong.
        bean.setDbPath(new File(args[0]));
        bean.setPropertyFile(new File(args[1]));
        bean.setAddress(args[2]);
        bean.setBindAddress(args[3]);
        bean.setPort(Integer.parseInt(args[4]));
        bean.setBackupPort(Integer.parseInt(args[5]));
        bean.setNodeId(args[6]);
        bean.setSeeds(args[7]);
        bean.setProcessName(args[8]);
        bean.setTimeout(Long.parseLong(args[9]));

        MultiHostDriver driver = new MultiHostDriver(args[2] + ":" + args[4], AuthTokens.none());
        bean.setDriver(driver);

        System.out.println("Starting the repository from " + args[0] + " ...");
        bean.start();
        System.out.println("Started: the readiness query ran through the driver");

        try (Session session = driver.session()) {
            // single() expects exactly one row, and get(0) takes its name column.
            String name = session.run("CALL db.info() YIELD name RETURN name").single().get(0).asString();
            System.out.println("The repository answers: database " + name);
        }

        System.out.println("Stopping the repository (waits up to 30 x 5 s, then kills it) ...");
        bean.stop();
        System.out.println("Stopped");
    }
}

package in.zenradex.soordermanagement;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the order server stand-in (stubs/server) in a JVM of its own, waits until it is ready
 * and stops it after the test class. Its lines, one per request, go to target/stub-server.log.
 * The class fails when the app sent any request over plain http.
 */
public class OrderServerRule extends ExternalResource {

    static final Path LOG = Paths.get("target/stub-server.log");

    private Process process;

    @Override
    protected void before() throws Throwable {
        // Uses the java binary of the running JVM. The server classes come from
        // target/test-classes, so they must be compiled before this runs.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "orderserver.OrderServer", "stubs/orders.data", "target/stub-server.p12", "changeit")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Startup output is echoed until the READY line. readLine gives null if the process ends
        // without printing it.
        while ((line = out.readLine()) != null && !line.equals("READY")) {
            System.out.println("server: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the order server stand-in did not start");
        }
        // Auto-flush writes each line to the log as soon as it is printed.
        PrintWriter log_file = new PrintWriter(Files.newBufferedWriter(LOG), true);
        Thread log = new Thread(() -> out.lines().forEach(l -> {
            System.out.println("server: " + l);
            log_file.println(l);
        }));
        // Daemon, so this reader never keeps the test JVM alive.
        log.setDaemon(true);
        log.start();
    }

    @Override
    protected void after() {
        // Wait for the process to exit before the log is scanned.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            for (String line : Files.readAllLines(LOG)) {
                // A line of this form records a request received over plain http, and any such
                // line fails the whole class.
                if (line.startsWith("http /so/")) {
                    throw new AssertionError("sent over plain http: " + line);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

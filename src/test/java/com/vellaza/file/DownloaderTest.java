/*
 * Tests the downloader end to end by starting a loopback HTTP server that fails a set number of
 * requests and then serves a random body. Each test launches the downloader in a separate JVM with
 * a target path and URL, and captures its merged output. It then checks the exit code, the saved
 * bytes and the lines that carry the retry marker.
 */
package com.vellaza.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the downloader as a child java process against an HTTP server on loopback. */
public class DownloaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final byte[] body = new byte[300 * 1024]; // larger than the 200 KB buffer
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * The first failing request sends headers and 1000 bytes, then returns without closing, so the
     * connection stays open; later failing requests close right after those bytes.
     */
    private boolean stall; // failing requests send part of the body, then stall or end early
    private List<String> output;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Fails the first {@code failures} requests (status 500, or a cut body) and serves the rest. */
    private String serve(int failures) throws Exception {
        // The fixed seed makes the body the same on every run, so comparing it with the saved file
        // is repeatable.
        new Random(7).nextBytes(body);
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The counter is shared across all requests, so requests 1 to failures fail and every
            // later one succeeds; with Integer.MAX_VALUE, none ever succeeds.
            if (requests.incrementAndGet() <= failures) {
                if (stall) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body, 0, 1000);
                    exchange.getResponseBody().flush();
                    if (requests.get() > 1) {
                        exchange.close(); // ends the body early
                    }
                    return;
                }
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    /** Runs the program with these arguments, keeps its merged output and returns its exit code. */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", "target/classes", Downloader.class.getName()));
        command.addAll(List.of(args));
        Path log = temp.newFile().toPath();
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A stuck child is killed before the test fails, so it cannot outlive the test.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the downloader did not finish within 60 seconds");
        }
        output = Files.readAllLines(log, StandardCharsets.UTF_8);
        return process.exitValue();
    }

    private List<String> retryLines() {
        return output.stream().filter(line -> line.contains("次重试")).collect(Collectors.toList());
    }

    @Test
    public void downloadReplacesExistingFileAndPrintsProgress() throws Exception {
        String url = serve(0);
        Path target = temp.newFile().toPath();
        // The old content is three times the body's length, so an exact byte match below proves
        // the file was truncated, not partly overwritten.
        Files.writeString(target, "old".repeat(body.length));

        assertEquals(0, run(target.toString(), url));
        assertArrayEquals(body, Files.readAllBytes(target));
        // The final progress line must read exactly 1.0.
        assertEquals("1.0", output.get(output.size() - 1));
    }

    @Test
    public void failedAttemptIsRetried() throws Exception {
        String url = serve(1);
        // This target does not exist beforehand, so the downloader must create it.
        Path target = temp.getRoot().toPath().resolve("new.bin");

        assertEquals(0, run(target.toString(), url));
        assertArrayEquals(body, Files.readAllBytes(target));
        List<String> retries = retryLines();
        assertEquals(1, retries.size());
        assertTrue(retries.get(0).contains("第1次重试"));
    }

    @Test
    public void stalledOrCutShortAttemptIsRetried() throws Exception {
        stall = true;
        // With two failures, request 1 stalls and request 2 is cut short, so each failure needs
        // its own retry before request 3 succeeds.
        String url = serve(2);
        Path target = temp.getRoot().toPath().resolve("stalled.bin");

        assertEquals(0, run(target.toString(), url));
        assertArrayEquals(body, Files.readAllBytes(target));
        assertEquals(2, retryLines().size());
    }

    @Test
    public void givesUpAfterSevenAttempts() throws Exception {
        String url = serve(Integer.MAX_VALUE);

        assertEquals(1, run(temp.getRoot().toPath().resolve("never.bin").toString(), url));
        // Seven requests are one first attempt plus six retries, and the sixth retry line carries
        // the number 6.
        assertEquals(7, requests.get());
        List<String> retries = retryLines();
        assertEquals(6, retries.size());
        assertTrue(retries.get(5).contains("第6次重试"));
    }

    @Test
    public void tooFewArguments() throws Exception {
        assertEquals(1, run("only-one"));
        // With one argument, the only output is the usage message, and the exit code is 1.
        assertEquals(List.of("Two arguments required."), output);
    }
}

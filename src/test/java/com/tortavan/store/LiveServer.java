/*
 * Launches stubs/server.py as a child process and keeps it only for the duration of one test;
 * tests open it with try-with-resources so that close kills the process.
 */
package com.tortavan.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts the live store's stand-in (stubs/server.py) on a free loopback port for one test. */
final class LiveServer implements AutoCloseable {
    private final Process process;
    final String url;

    LiveServer(File updates) throws Exception {
        // Port 0 lets the operating system choose a free port, which lets tests run side by side.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/server.py", "--port", "0"));
        if (updates != null) command.addAll(List.of("--updates", updates.getPath()));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server is expected to print its base URL as the first stdout line; null means it
        // exited before printing.
        url = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (url == null) throw new IllegalStateException("The store stand-in did not start.");
    }

    @Override public void close() { process.destroy(); }
}

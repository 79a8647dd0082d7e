package com.garreto.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server started as the README does, in its own game directory, driven by console lines. */
final class Server implements AutoCloseable {
    static final Path MOD = Path.of(System.getProperty("garreto.jar"));
    static final Path CBC = Path.of(System.getProperty("cbc.jar"));
    private static final Path SERVER = Path.of(System.getProperty("server.jar"));

    final Path dir;
    private final Process process;
    private final Writer console;
    private final StringBuffer out = new StringBuffer();
    private int markers;

    Server(Path dir, Path... mods) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.resolve("mods"));
        for (Path mod : mods) Files.copy(mod, dir.resolve("mods").resolve(mod.getFileName()));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", SERVER.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) out.append(line).append('\n');
            } catch (IOException ignored) {
                // the server stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        await(0, "Done!");
    }

    int mark() { return out.length(); }

    String since(int mark) { return out.substring(mark); }

    /** Runs one console line and returns what the server printed while running it. */
    String run(String command) throws Exception {
        int from = mark();
        String marker = "marker" + ++markers;
        send(command);
        send(marker);
        String text = await(from, marker + "<--[HERE]");
        return text.substring(0, text.lastIndexOf("Unknown or incomplete command"));
    }

    void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /** Waits up to 20 s for the text to be printed after the mark; returns what was printed up to it. */
    String await(int from, String text) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(50)) {
            int at = out.indexOf(text, from);
            if (at >= 0) return out.substring(from, at + text.length());
        }
        return fail("no '" + text + "' in:\n" + since(from));
    }

    static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** The JSON file a command named. */
    static Path fileIn(String output) {
        Matcher m = Pattern.compile("(/\\S+\\.json)").matcher(output);
        assertTrue(m.find(), output);
        return Path.of(m.group(1));
    }

    /** Number of blocks the blast command destroyed. */
    int blast(String command) throws Exception {
        Matcher m = Pattern.compile("Explosion destroyed (\\d+) block").matcher(run(command));
        if (!m.find()) fail(command + " printed no blast");
        return Integer.parseInt(m.group(1));
    }

    /** Sets one value of config/garreto-common.toml, saving it in place, and waits until the mod sees it. */
    void setConfig(String key, String value) throws Exception {
        Path file = dir.resolve("config/garreto-common.toml");
        save(file, Files.readString(file).replaceAll(key + " = .*", key + " = " + value));
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            if (Pattern.compile("(?m)^ *" + key + " *= " + Pattern.quote(value) + "$").matcher(run("garreto config")).find()) return;
        }
        fail(key + " = " + value + " was not taken");
    }

    /**
     * Saves a file in one write: night-config's watcher drops a change that arrives as several
     * events at once (a truncate, then a write).
     */
    static void save(Path file, String text) throws IOException {
        String padding = " ".repeat(Math.max(0, Files.readString(file).length() - text.length()));
        Files.writeString(file, text + padding, StandardOpenOption.WRITE);
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) send("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}

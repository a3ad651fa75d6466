package store.aslynx.survival;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/** The stand-in server in-process, loading target/classes as it loads a plug-in jar. */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;
    private final String started;

    TestServer(Path dir, String... extraPlugins) {
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        for (String extra : extraPlugins) {
            plugins.add(new File(extra));
        }
        try {
            server.start(plugins);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        started = take();
    }

    /** What the start printed. */
    String started() {
        return started;
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return take();
    }

    /** The type of a block, and a crop's age. */
    String block(int x, int y, int z) {
        return run("block " + x + " " + y + " " + z).strip();
    }

    /** Stops the server and returns what the stop printed. */
    String stop() {
        server.stop();
        return take();
    }

    @Override
    public void close() {
        server.stop();
    }

    private synchronized String take() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    /** Sets values in a plugin data file, as a server owner edits it; a new file starts as bundled. */
    static void edit(Path dir, String file, Object... pathsAndValues) {
        File target = dir.resolve("plugins/LynxSurvivalToolkit/" + file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                target.exists() ? target : new File("target/classes", file));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        try {
            yaml.save(target);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

// Stand-in for Forge's ForgeConfigSpec: double values with ranges and comments, loaded from a
// TOML file with night-config, written with defaults where missing or out of range, and read
// again whenever the file is saved.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<DoubleValue> values;
    private final Map<String, String> sectionComments;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<DoubleValue> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Loads the file and re-reads it on every save, as Forge's config tracker does. */
    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build();
        read();
        FileWatcher.defaultInstance().addWatch(file, this::read);
    }

    private synchronized void read() {
        try {
            config.load();
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to read {}, keeping the previous values: {}", config.getNioPath(), e.toString());
            return;
        }
        boolean corrected = false;
        for (DoubleValue v : values) {
            if (config.get(v.path) instanceof Number n && n.doubleValue() >= v.min && n.doubleValue() <= v.max) {
                v.value = n.doubleValue();
                continue;
            }
            v.value = v.defaultValue;
            config.set(v.path, v.defaultValue);
            config.setComment(v.path, v.comment);
            corrected = true;
        }
        if (corrected) {
            sectionComments.forEach(config::setComment);
            config.save();
        }
    }

    public static class DoubleValue {
        private final String path;
        private final String comment;
        private final double defaultValue;
        private final double min;
        private final double max;
        private volatile double value;

        private DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public Double get() {
            return value;
        }
    }

    public static class Builder {
        private final List<DoubleValue> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(String.join(".", path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            DoubleValue v = new DoubleValue(String.join(".", full), comment, defaultValue, min, max);
            comment = null;
            values.add(v);
            return v;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values, sectionComments);
        }
    }
}

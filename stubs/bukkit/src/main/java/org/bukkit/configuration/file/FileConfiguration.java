// Stand-in for the Bukkit API: a plug-in's config.yml, read when it exists, its values under dotted paths
// that fall back to the defaults; saved as YAML with the header as comment lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	public class Options {
		private String header;
		private boolean copyHeader;
		private boolean copyDefaults;

		public Options header(String value) {
			header = value;
			return this;
		}

		public Options copyHeader(boolean value) {
			copyHeader = value;
			return this;
		}

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	private final File file;
	private final Map<String, Object> values;
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	/**
	 * Bukkit's FileConfiguration is abstract and reads a file through its load methods, which
	 * throw checked exceptions; this stub reads in its constructor and throws
	 * UncheckedIOException.
	 */
	public FileConfiguration(File file) {
		this.file = file;
		Map<String, Object> loaded = null;
		if (file.exists()) {
			try {
				loaded = new Yaml().load(Files.readString(file.toPath()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		values = loaded == null ? new LinkedHashMap<>() : loaded;
	}

	public Options options() {
		return options;
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public String getString(String path) {
		Map<String, Object> section = section(path, false);
		Object value = section == null ? null : section.get(key(path));
		if (value == null) {
			value = defaults.get(path);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Unlike Bukkit's save(File), which takes its target and throws IOException, this writes to
	 * the constructor's file and throws UncheckedIOException.
	 */
	public void save() {
		if (options.copyDefaults) {
			defaults.forEach((path, value) -> section(path, true).putIfAbsent(key(path), value));
		}
		StringBuilder text = new StringBuilder();
		if (options.copyHeader && options.header != null) {
			for (String line : options.header.split("\n")) {
				text.append("# ").append(line).append('\n');
			}
		}
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		text.append(new Yaml(dumper).dump(values));
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String key(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	/** The map that holds the path's last key; with create, the missing sections on the way are added. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String path, boolean create) {
		Map<String, Object> map = values;
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1 && map != null; i++) {
			Object next = map.get(keys[i]);
			if (!(next instanceof Map) && create) {
				next = new LinkedHashMap<String, Object>();
				map.put(keys[i], next);
			}
			map = next instanceof Map ? (Map<String, Object>) next : null;
		}
		return map;
	}
}

package de.obvara.cloudsuite.tools.spring;

import java.util.Map;
import java.util.Properties;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a map to settings, that is {@link Properties}: the entries of nested maps are put under
 * their dotted path ("a" → {"b" → 1} gives "a.b=1"), values as strings.
 */
public class MapToSettingsConverter implements Converter<Map<?, ?>, Properties> {

	@Override
	public Properties convert(Map<?, ?> source) {
		Properties settings = new Properties();
		putAll(settings, "", source);
		return settings;
	}

	private void putAll(Properties settings, String prefix, Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String key = prefix + entry.getKey();
			if (entry.getValue() instanceof Map<?, ?> nested) {
				putAll(settings, key + ".", nested);
			} else {
				settings.setProperty(key, String.valueOf(entry.getValue()));
			}
		}
	}
}

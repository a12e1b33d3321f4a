package de.obvara.tools.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide aliases: names that stand for other names.
 */
public class Aliases {

	private static final Aliases instance = new Aliases();

	public static Aliases get() {
		return instance;
	}

	private final Map<String, String> aliases = new ConcurrentHashMap<>();

	private Aliases() {
	}

	/**
	 * @return the name that name stands for, or name itself if it is no alias
	 */
	public String resolve(String name) {
		return aliases.getOrDefault(name, name);
	}
}

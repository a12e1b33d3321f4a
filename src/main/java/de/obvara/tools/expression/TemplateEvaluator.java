package de.obvara.tools.expression;

import java.util.EnumMap;
import java.util.Map;

/**
 * The process-wide template evaluators, one per {@link Mode}. A mode without an installed
 * evaluator evaluates the tags of a template with the {@link ExpressionEvaluator} of the mode.
 */
public class TemplateEvaluator {

	private static final String TAG_START = "${"; //$NON-NLS-1$

	private static final String TAG_END = "}"; //$NON-NLS-1$

	private static final Map<Mode, IStringEvaluator> evaluators = new EnumMap<>(Mode.class);

	public static IStringEvaluator get(Mode mode) {
		IStringEvaluator evaluator = evaluators.get(mode);
		return evaluator == null ? TaggedStringEvaluator.decorate(ExpressionEvaluator.get(mode)) : evaluator;
	}

	/**
	 * Installs evaluator for mode, replacing the one installed before.
	 */
	public static void set(Mode mode, IStringEvaluator evaluator) {
		evaluators.put(mode, evaluator);
	}

	/**
	 * Renames the expressions in the tags of template: a tag "${old}" becomes "${new}" for each
	 * entry old=new of renames. A modifier after the name, as in "${old:d}", is kept.
	 */
	public static String translate(String template, Map<String, String> renames) {
		StringBuilder result = new StringBuilder();
		int index = 0;
		while (true) {
			int start = template.indexOf(TAG_START, index);
			if (start < 0) {
				break;
			}
			int end = template.indexOf(TAG_END, start + TAG_START.length());
			if (end < 0) {
				break;
			}
			String expression = template.substring(start + TAG_START.length(), end);
			int colon = expression.indexOf(':');
			String name = colon < 0 ? expression : expression.substring(0, colon);
			String rename = renames.get(name);
			if (rename != null) {
				expression = rename + expression.substring(name.length());
			}
			result.append(template, index, start).append(TAG_START).append(expression).append(TAG_END);
			index = end + TAG_END.length();
		}
		result.append(template, index, template.length());
		return result.toString();
	}

	private TemplateEvaluator() {
	}
}

package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.IllegalFormatException;

/**
 * Evaluates templates: every "${expression}" tag is replaced by the value of the expression, and
 * the text around the tags is kept. Each expression goes to the resolvers in turn, and the first
 * that does not fail gives the value. A template that is exactly one tag gives the value itself,
 * not its string form. A tag that no resolver can evaluate makes the whole template fail, unless
 * the evaluator is lenient: then the tag is kept as it is written.
 */
public class TaggedStringEvaluator implements IStringEvaluator {

	private static final String TAG_START = "${"; //$NON-NLS-1$

	private static final String TAG_END = "}"; //$NON-NLS-1$

	public static IStringEvaluator decorate(IStringEvaluator... resolvers) {
		return new TaggedStringEvaluator(resolvers, false);
	}

	/**
	 * Like {@link #decorate}, but a tag that resolver cannot evaluate is kept as it is written.
	 */
	public static IStringEvaluator decorateLenient(IStringEvaluator resolver) {
		return new TaggedStringEvaluator(new IStringEvaluator[] { resolver }, true);
	}

	private final IStringEvaluator[] resolvers;

	private final boolean lenient;

	private TaggedStringEvaluator(IStringEvaluator[] resolvers, boolean lenient) {
		this.resolvers = resolvers;
		this.lenient = lenient;
	}

	@Override
	public Object evaluate(String template, IArgs args) throws EvaluationException {
		StringBuilder result = new StringBuilder();
		int index = 0;
		while (true) {
			int start = template.indexOf(TAG_START, index);
			if (start < 0) {
				break;
			}
			int end = template.indexOf(TAG_END, start + TAG_START.length());
			if (end < 0) {
				throw new EvaluationException("unterminated tag in '" + template + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Object value;
			try {
				value = resolve(template.substring(start + TAG_START.length(), end), args);
			} catch (EvaluationException e) {
				if (!lenient) {
					throw e;
				}
				value = template.substring(start, end + TAG_END.length());
			}
			if (start == 0 && end == template.length() - 1) {
				return value;
			}
			result.append(template, index, start);
			if (value != null) {
				result.append(value);
			}
			index = end + TAG_END.length();
		}
		result.append(template, index, template.length());
		return result.toString();
	}

	/**
	 * An expression that no resolver can evaluate as a whole may end in a format: "name:format" is
	 * the value of name in the form of the {@link java.util.Formatter} conversion format, so
	 * "${time.uniquemillis:d}" gives the milliseconds as a decimal integer.
	 */
	private Object resolve(String expression, IArgs args) throws EvaluationException {
		try {
			return resolveExpression(expression, args);
		} catch (EvaluationException e) {
			int colon = expression.lastIndexOf(':');
			if (colon < 0) {
				throw e;
			}
			Object value = resolveExpression(expression.substring(0, colon), args);
			try {
				return String.format("%" + expression.substring(colon + 1), value); //$NON-NLS-1$
			} catch (IllegalFormatException f) {
				throw e;
			}
		}
	}

	private Object resolveExpression(String expression, IArgs args) throws EvaluationException {
		for (IStringEvaluator resolver : resolvers) {
			try {
				return resolver.evaluate(expression, args);
			} catch (EvaluationException e) {
				// try the next one
			}
		}
		throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

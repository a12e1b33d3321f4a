package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;

import java.util.Map;

/**
 * Resolves an XML entity name ("lt", "gt", "amp", "quot", "apos") or a character reference
 * ("#36", "#x24") to the character it stands for, so a template can hold characters it could
 * not hold as they are.
 */
public class EntityResolver implements IStringEvaluator {

	private static final Map<String, String> entities = Map.of("lt", "<", "gt", ">", "amp", "&", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"quot", "\"", "apos", "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		String value = entities.get(expression);
		if (value != null) {
			return value;
		}
		try {
			if (expression.startsWith("#x")) { //$NON-NLS-1$
				return Character.toString(Integer.parseInt(expression.substring(2), 16));
			}
			if (expression.startsWith("#")) { //$NON-NLS-1$
				return Character.toString(Integer.parseInt(expression.substring(1)));
			}
		} catch (IllegalArgumentException e) {
			// not a character reference
		}
		throw new EvaluationException("no entity '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

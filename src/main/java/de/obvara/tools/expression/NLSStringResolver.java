package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.message.MessageBundleFactory;

import java.util.MissingResourceException;

/**
 * Resolves "baseName:key" to the text of key in the message bundle baseName, found with the
 * class loader given and the application's {@link MessageBundleFactory}.
 */
public class NLSStringResolver implements IStringEvaluator {

	private final ClassLoader classLoader;

	public NLSStringResolver(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		int index = expression.indexOf(':');
		if (index < 0) {
			throw new EvaluationException("no bundle in '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return MessageBundleFactory.get().getMessageBundle(expression.substring(0, index), classLoader)
					.getString(expression.substring(index + 1));
		} catch (MissingResourceException e) {
			throw new EvaluationException("no text for '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}

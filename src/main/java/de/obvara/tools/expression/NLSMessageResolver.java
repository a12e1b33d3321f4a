package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.message.MessageBundleFactory;

import java.util.MissingResourceException;

/**
 * Resolves "baseName:key" to the message for key in the message bundle baseName, found with the
 * class loader given and the application's {@link MessageBundleFactory}. The message gives its
 * text when it is shown, in the locale in effect then.
 */
public class NLSMessageResolver implements IStringEvaluator {

	private final ClassLoader classLoader;

	public NLSMessageResolver(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		int index = expression.indexOf(':');
		if (index < 0) {
			throw new EvaluationException("no bundle in '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String code = expression.substring(index + 1);
		IMessageBundle bundle = MessageBundleFactory.get().getMessageBundle(expression.substring(0, index),
				classLoader);
		try {
			if (bundle.getCodes().contains(code)) {
				return bundle.getMessage(code);
			}
		} catch (MissingResourceException e) {
			// no such bundle
		}
		throw new EvaluationException("no text for '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

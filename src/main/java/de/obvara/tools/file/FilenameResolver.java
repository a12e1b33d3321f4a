package de.obvara.tools.file;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.IArgs;

import java.io.File;

/**
 * Resolves the parts of a file's name: "name" ("a.pdf"), "basename" ("a"), "extension" ("pdf")
 * and "path" (the file's path).
 */
public class FilenameResolver implements IStringEvaluator {

	private final File file;

	public FilenameResolver(File file) {
		this.file = file;
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		if ("name".equals(expression)) { //$NON-NLS-1$
			return file.getName();
		}
		if ("basename".equals(expression)) { //$NON-NLS-1$
			return FileTools.getBaseName(file);
		}
		if ("extension".equals(expression)) { //$NON-NLS-1$
			return FileTools.getExtension(file);
		}
		if ("path".equals(expression)) { //$NON-NLS-1$
			return file.getPath();
		}
		throw new EvaluationException("can't evaluate '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}

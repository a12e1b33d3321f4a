package de.obvara.tools.codeexit;

import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorExecutionException;
import de.obvara.tools.functor.FunctorInternalException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctorCall;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs the code exits of type "Script": the source names a script without its extension, e.g.
 * "scripts/invoke" for "scripts/invoke.js". The script is a file (the path as given, relative to
 * the working directory) or else a class path resource; the extension picks the JSR-223 engine.
 * The script sees each named arg of the call as a variable of the same name and all args as
 * "args"; the value of its last statement is the result.
 */
public class ScriptCodeExitHandler extends CommonCodeExitHandler {

	private static final ScriptEngineManager Manager = new ScriptEngineManager(
			ScriptCodeExitHandler.class.getClassLoader());

	@Override
	protected boolean exists(CodeExit codeExit) {
		return findScript(codeExit) != null;
	}

	/**
	 * @return the script, or null if there is none for any engine's extension
	 */
	protected URL findScript(CodeExit codeExit) {
		for (ScriptEngineFactory factory : Manager.getEngineFactories()) {
			for (String extension : factory.getExtensions()) {
				String name = codeExit.getSource() + "." + extension; //$NON-NLS-1$
				try {
					File file = new File(name);
					if (file.isFile()) {
						return file.toURI().toURL();
					}
				} catch (IOException e) {
					// not a file name, try the class path
				}
				URL url = getClass().getClassLoader().getResource(name);
				if (url != null) {
					return url;
				}
			}
		}
		return null;
	}

	@Override
	public Object perform(CodeExit codeExit, IFunctorCall call) throws FunctorException {
		checkCodeExitSource(codeExit);
		URL script = findScript(codeExit);
		if (script == null) {
			throw new FunctorInternalException("no script '" + codeExit.getSource() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String path = script.getPath();
		ScriptEngine engine = Manager.getEngineByExtension(path.substring(path.lastIndexOf('.') + 1));
		IArgs args = call.getArgs();
		for (IArgs.IBinding binding : args) {
			if (binding.getName() != null) {
				engine.put(binding.getName(), binding.getValue());
			}
		}
		engine.put("args", args); //$NON-NLS-1$
		engine.put(ScriptEngine.FILENAME, script.toString());
		try (Reader reader = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
			return engine.eval(reader);
		} catch (IOException e) {
			throw new FunctorInternalException(e);
		} catch (ScriptException e) {
			throw new FunctorExecutionException(e);
		}
	}
}

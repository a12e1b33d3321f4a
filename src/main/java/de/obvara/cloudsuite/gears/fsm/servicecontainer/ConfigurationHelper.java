/*
 * Builds runtime objects from configuration args: an FSMServiceContainer for a named container
 * configuration, and an IService instance of the configured implementor class. Both methods turn
 * any failure into a ConfigurationException.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import de.obvara.cloudsuite.gears.fsm.servicecontainer.service.FsmAbstractGearsService;
import de.obvara.service.api.IService;
import de.obvara.service.uls.fsm.FSMServiceContainer;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ArgsElementAdapter;
import de.obvara.tools.reflect.ClassTools;
import de.obvara.tools.reflect.ObjectTools;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationHelper {

	@Autowired
	IFileEnvironment fileEnvironment;

	public FSMServiceContainer configureContainer(IArgs configElement, String containerConfigName)
			throws ConfigurationException {

		// This is the fallback root when the config has no rootDir; for example, data dir
		// /srv/data and name inbox give /srv/data/fsm/inbox.
		String defaultRootDir = fileEnvironment.getDataDir().toString() + "/fsm/" + containerConfigName;
		// Create and configure the service container
		try {
			ArgsElementAdapter adapter = new ArgsElementAdapter(configElement);
			FSMServiceContainer container = new FSMServiceContainer();
			// The lifecycle order is creation init, then id and root dir, then configure from the
			// adapter, then construction init, so configure already sees the id and root dir.
			container.initializeAfterCreation();
			container.setId(containerConfigName);
			container.setRootDir(ArgTools.getString(configElement, "rootDir", defaultRootDir));
			container.configure(adapter);
			container.initializeAfterConstruction();
			return container;
		} catch (Exception e) {
			// The text joins the container name with the cause's message, for example "Failed to
			// configure container inbox: ...".
			throw new ConfigurationException(
					 "Failed to configure container " + containerConfigName + ": "
									+ e.getMessage());
		}
	}

	public IService configureService(IArgs configElement) throws ConfigurationException {
		try {
			Class<?> serviceClass;
			serviceClass = ClassTools.createClass(ArgTools.getString(configElement, "implementor", null),
					FsmAbstractGearsService.class, null);

			Class<?>[] parameterTypes = new Class<?>[] { IArgs.class };
			// The service is created through a constructor that takes one IArgs, passed the "args"
			// entry or null when that entry is absent.
			Object[] parameters = new Object[] {
					ArgTools.getArgs(configElement, "args", null) };
			return (IService) ObjectTools.createObject(serviceClass, IService.class, parameterTypes,
					parameters);

		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}
}

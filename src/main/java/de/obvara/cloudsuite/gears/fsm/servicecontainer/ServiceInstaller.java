/*
 * Manages service containers that are each defined by a JSON file named after the container id in
 * the config directory. At startup, loadContainerConfigs makes sure the directory exists,
 * registers one container per JSON file and may start the autostart ones. Adding, updating and
 * deleting keep the registry and the files in step. They all build through
 * configureContainerAndServiceFromJson, which checks the JSON, builds the container and service
 * and registers them through init. configDirName must be set before loadContainerConfigs runs,
 * because every file path resolves against it.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import de.obvara.cloudsuite.gears.fsm.config.FsmPreferences;
import de.obvara.service.api.IService;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.IServiceContainerRegistry;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.IServiceDefinition;
import de.obvara.service.container.ServiceContainerContext;
import de.obvara.service.uls.fsm.FSMServiceContainer;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Container/service management methods. Creation, update and deletion of
 * containers, each configured with its service from a JSON config file.
 */
@SuppressWarnings("removal")
public class ServiceInstaller {
	private static final Logger Log = LoggerFactory.getLogger(ServiceInstaller.class);

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static final String CONTAINER_ID = "containerId";

	/**
	 * Set through setConfigDirName; both the startup directory check and every config file path
	 * use it.
	 */
	private String configDirName;

	@Autowired
	private IServiceContainerRegistry containerRegistry;

	@Autowired
	private ConfigurationHelper helper;

	@Autowired
	private FsmPreferences fsmPreferences;

	private static IArgs stringExpandArgs(IArgs input) {
		TrustedArgsTransformer transformer = new TrustedArgsTransformer(input, true);
		// The args this returns replace the parsed ones for all later reads of "monitor" and
		// "service".
		return transformer.apply(ArgTools.createArgs());
	}

	public void addContainerFromJson(JsonNode node, String fileName) throws ConfigurationException {
		// The file name doubles as the container id, so an id already in the registry is refused
		// before anything is built.
		if (containerRegistry.lookupServiceContainer(fileName) != null) {
			throw new ConfigurationException("Container with id " + fileName + " already exists");
		}

		// Called only for its check: an id with path parts throws here before any container is
		// created.
		getConfigFile(fileName);

		try {
			configureContainerAndServiceFromJson(node, fileName);
		} catch (Exception e) {
			throw ExceptionTools.createTypedFromChain(e, ConfigurationException.class);
		}

		try {
			writeJsonFileToConfigDir(node, fileName);
		} catch (ConfigurationException e) {
			// If the file can't be written, the container just registered is removed again, along
			// with any partly written file, so the registry never holds a container without its
			// config file.
			deleteContainer(fileName);
			throw e;
		}
	}

	private void autostartContainers() {
		for (IServiceContainerContainer serviceContainer : getContainersFromRegistry()) {
			// Only stopped containers marked autostart are started; a failure is logged and the
			// loop goes on with the next container.
			if (!serviceContainer.isStarted() && serviceContainer.isAutoStart()) {
				try {
					MDC.put(CONTAINER_ID, serviceContainer.getId());
					serviceContainer.start();

				} catch (Exception e) {
					Log.error("Error starting container", e);
				} finally {
					// Removed in finally so the id doesn't stick to later log lines of this
					// thread.
					MDC.remove(CONTAINER_ID);
				}
			}
		}
	}

	private void configureContainerAndServiceFromJson(JsonNode rootNode, String configFileName)
			throws ConfigurationException {

		try {
			Log.info("Creating {}", configFileName);
			// check it's a correct config file
			objectMapper.treeToValue(rootNode, Configuration.class);

			// step 1: configure the container
			IArgs rootArgs = ArgTools.toArgs(rootNode.toString());
			// treeToValue above only validates against Configuration and its result is dropped;
			// the container and service are built from the args parsed from the JSON text.
			rootArgs = ServiceInstaller.stringExpandArgs(rootArgs);

			// A missing "monitor" section gives null, which handleFilenameArgsFallback accepts and
			// which is passed to configureContainer unchanged.
			IArgs monitorArgs = ArgTools.getArgs(rootArgs, "monitor", null);

			handleFilenameArgsFallback(monitorArgs);

			FSMServiceContainer container = helper.configureContainer(monitorArgs, configFileName);

			// step 2: configure corresponding service
			IService service = helper.configureService(ArgTools.getArgs(rootArgs, "service", null));

			init(container, service);
		} catch (UnrecognizedPropertyException e) {
			// Jackson raises this for a key that Configuration does not know, and the message
			// names just that key. Any other failure becomes a ConfigurationException through the
			// cause chain.
			throw new ConfigurationException(
					"Error configuring container: " + "\"" + e.getPropertyName() + "\" is an unrecognized property");
		} catch (Exception e) {
			throw ExceptionTools.createTypedFromChain(e, ConfigurationException.class);
		}
	}

	public void deleteContainer(String containerId) throws ConfigurationException {
		IServiceContainerContainer container = containerRegistry.lookupServiceContainer(containerId);

		if (container == null) {
			throw new ConfigurationException("Container with id " + containerId + " does not exist");
		}

		// The container is stopped, then unregistered, then its file is removed; a file that is
		// already gone is not an error.
		container.stop();

		containerRegistry.unregisterServiceContainer(container);

		// remove config file
		File configFile = getConfigFile(containerId);
		if (configFile.exists() && !configFile.delete()) {
			throw new ConfigurationException("Failed to delete config file: " + configFile.getAbsolutePath());
		}
	}

	private File getConfigFile(String fileName) throws ConfigurationException {
		String configFileName = fileName + ".json";
		// File.getName keeps only the last path segment, so "../x" gives "x.json", which differs
		// from "../x.json" and is rejected.
		if (!configFileName.equals(new File(configFileName).getName())) {
			throw new ConfigurationException("Invalid container id: " + fileName);
		}
		return new File(configDirName, configFileName);
	}

	public JsonNode getConfigFromFile(String containerId) throws ConfigurationException {
		try {
			return objectMapper.readTree(getConfigFile(containerId));
		} catch (IOException e) {
			throw new ConfigurationException("Error reading config file", e);
		}
	}

	public List<IServiceContainerContainer> getContainersFromRegistry() {
		// List.of copies the registry array into an unmodifiable list.
		return List.of(containerRegistry.getServiceContainers());
	}

	private void handleFilenameArgsFallback(IArgs monitorArgs) {
		if (monitorArgs == null) {
			return;
		}
		// In each pair the second key is an alias. Example: {"outputFileName":"x"} becomes
		// {"outputFilename":"x"}. If both keys are set, both are left as they are.
		normalizeKey(monitorArgs, "outputFilename", "outputFileName");
		normalizeKey(monitorArgs, "outputFilenameCollision", "outputFileNameCollision");
		normalizeKey(monitorArgs, "errorFilename", "errorFileName");
		normalizeKey(monitorArgs, "errorFilenameCollision", "errorFileNameCollision");
	}

	/// register the container with a single context holding the service
	private void init(IServiceContainerContainer container, IService service) throws ConfigurationException {
		try {

			// The cast expects the container to make ServiceContainerContext instances; a
			// ClassCastException is wrapped as a ConfigurationException below.
			ServiceContainerContext context = (ServiceContainerContext) container.createServiceContainerContext();
			// encapsulate context
			context.setId("");
			container.registerServiceContainerContext(context);
			IServiceContainerService serviceDefinition = context.createServiceContainerService();
			context.registerServiceContainerService(serviceDefinition);
			((IServiceDefinition) serviceDefinition).setService(service);

			// The container reaches the registry only after its context and service are attached.
			containerRegistry.registerServiceContainer(container);
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	@PostConstruct
	private List<IServiceContainerContainer> loadContainerConfigs() throws ConfigurationException {
		try {
			// Ensure config directory exists
			FileTools.checkDirectory(configDirName, true, true, true);
		} catch (IOException e) {
			throw new ConfigurationException("Error creating config directory", e);
		}
		registerContainersFromConfigFiles();
		// Containers are registered in every case, but only started when the preferences allow it.
		if (fsmPreferences.isAutostartAllowed()) {
			autostartContainers();
		}
		return getContainersFromRegistry();
	}

	private void normalizeKey(IArgs args, String preferredKey, String aliasKey) {
		if (ArgTools.getString(args, preferredKey, null) == null) {
			String aliasValue = ArgTools.getString(args, aliasKey, null);
			if (aliasValue != null) {
				args.put(preferredKey, aliasValue);
				args.undefine(aliasKey);
			}
		}
	}

	public void registerContainersFromConfigFiles() {
		File configDir = new File(configDirName);
		if (!configDir.isDirectory()) {
			return;
		}

		// The match ignores case, so "A.JSON" counts; listFiles gives no order, so load order is
		// not fixed.
		File[] configFiles = configDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
		if (configFiles == null) {
			return;
		}

		// Each file is handled on its own, and a read or configuration failure is logged while the
		// rest still load. The id is the name up to the last dot, e.g. "orders.v2.json" gives
		// "orders.v2".
		for (File configFile : configFiles) {
			try {
				// step 1: get config json
				JsonNode rootNode = objectMapper.readTree(configFile);

				// use config file name (minus .json) as unique id
				String configFileName = configFile.getName().substring(0, configFile.getName().lastIndexOf('.'));

				// Store container ID in MDC so it can be appended to the log
				MDC.put(CONTAINER_ID, configFileName);

				configureContainerAndServiceFromJson(rootNode, configFileName);
			} catch (IOException | ConfigurationException e) {
				Log.error("Error configuring container", e);
			} finally {
				MDC.remove(CONTAINER_ID);
			}
		}
	}

	public void setConfigDirName(String configDirName) {
		this.configDirName = configDirName;
	}

	public void updateContainerFromJson(JsonNode node, IServiceContainerContainer oldContainer)
			throws ConfigurationException {
		String containerId = oldContainer.getId();

		// stop and remove old container
		oldContainer.stop();
		// Unregistered first so the same id is free for the new container.
		containerRegistry.unregisterServiceContainer(oldContainer);

		// create new container
		try {
			configureContainerAndServiceFromJson(node, containerId);
		} catch (Exception e) {
			// Re-create with old config, so the container is left as it was
			// when the new one fails to be created.
			containerRegistry.unregisterServiceContainer(containerRegistry.lookupServiceContainer(containerId));
			// The file on disk still holds the old config, because it is overwritten only after
			// success. The container is rebuilt from it, and then the original error is thrown.
			configureContainerAndServiceFromJson(getConfigFromFile(containerId), containerId);
			throw ExceptionTools.createTypedFromChain(e, ConfigurationException.class);
		}

		// Replace old config file with new one
		writeJsonFileToConfigDir(node, containerId);
	}

	private void writeJsonFileToConfigDir(JsonNode node, String fileName) throws ConfigurationException {
		File configFile = getConfigFile(fileName);
		try {
			// Overwrites any existing file with pretty-printed JSON.
			objectMapper.writerWithDefaultPrettyPrinter().writeValue(configFile, node);
		} catch (IOException e) {
			throw new ConfigurationException("Failed to write JSON file to config directory", e);
		}
	}
}

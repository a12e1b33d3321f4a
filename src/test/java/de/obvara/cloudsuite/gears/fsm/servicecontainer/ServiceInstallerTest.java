/*
 * Prepares a profile with a valid container file whose rootDir holds a property expression, an
 * invalid container file, and preferences that forbid autostart, then starts the application with
 * test.root set. The first test checks what loading did. The second takes ServiceInstaller and
 * ServiceLauncher from the context and adds, starts, stops, updates and deletes a container "two".
 * The registry is process-wide, so stop() stops and unregisters "sign" and "two" before closing
 * the context.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obvara.cloudsuite.gears.fsm.config.FsmPreferences;
import de.obvara.cloudsuite.gears.fsm.main.UnlicensedMain;
import de.obvara.service.api.ServiceException;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.service.uls.fsm.FSMServiceContainer;
import de.obvara.tools.component.ConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The container JSON files of the application, loaded at start, changed through ServiceInstaller
 * and started and stopped through ServiceLauncher.
 */
class ServiceInstallerTest {

	private static final ObjectMapper mapper = new ObjectMapper();

	@TempDir
	static Path profile;

	private static ConfigurableApplicationContext context;

	private static Path containers;

	private static ServiceInstaller installer;

	/**
	 * A container JSON (single quotes for double) with a Gears signer service; the service is not
	 * called.
	 */
	private static JsonNode json(String monitor) throws Exception {
		// Every single quote becomes a double quote after concatenation, including any in the
		// monitor text; the base URL points at port 1 because the service is never called.
		return mapper.readTree(("{'monitor': {" + monitor + "}, 'service': {'implementor': "
				+ "'de.obvara.cloudsuite.gears.fsm.servicecontainer.service.FsmSignerService', "
				+ "'args': {'gearsConfig': {'baseUrl': 'http://127.0.0.1:1'}}}}").replace('\'', '"'));
	}

	private static IServiceContainerContainer lookup(String id) {
		return ServiceContainerRegistry.get().lookupServiceContainer(id);
	}

	@BeforeAll
	static void start() throws Exception {
		containers = Files.createDirectories(profile.resolve("containers"));
		// the root dir is expanded in trusted mode, from a Spring property
		mapper.writeValue(containers.resolve("sign.json").toFile(),
				json("'autostart': true, 'rootDir': '${properties.test.root}/sign'"));
		// The unknown key "bogus" makes loading refuse this file, so "bad" is never registered.
		Files.writeString(containers.resolve("bad.json"), "{\"monitor\": {\"bogus\": 1}, \"service\": {}}");
		Path preferences = Files.createDirectories(profile.resolve("data/preferences/de.obvara.prefs.fsm"));
		// autostartAllowed=false outweighs the container's autostart true, so "sign" is loaded but
		// not started.
		Files.writeString(preferences.resolve("prefs.properties"), "autostartAllowed=false\n");
		context = UnlicensedMain.start("--server.port=0", "--cloudsuite.profile.dir=" + profile,
				"--test.root=" + profile.resolve("roots"));
		installer = context.getBean(ServiceInstaller.class);
	}

	@AfterAll
	static void stop() {
		for (String id : new String[] { "sign", "two" }) {
			IServiceContainerContainer container = lookup(id);
			if (container != null) {
				container.stop();
				ServiceContainerRegistry.get().unregisterServiceContainer(container);
			}
		}
		if (context != null) {
			context.close();
		}
	}

	@Test
	void startLoadsTheFolderExpandedAndStartsNothingWhenThePreferencesSayNo() throws Exception {
		FSMServiceContainer sign = (FSMServiceContainer) lookup("sign");
		// ${properties.test.root}/sign has been expanded to the roots folder under the profile.
		assertThat(sign.getRootDirName()).isEqualTo(profile.resolve("roots") + "/sign");
		assertThat(sign.isAutoStart()).isTrue();
		assertThat(sign.isStarted()).isFalse();
		assertThat(lookup("bad")).isNull();

		FsmPreferences preferences = FsmPreferences.get();
		assertThat(preferences.isAutostartAllowed()).isFalse();
		// The setter writes through to prefs.properties at once.
		preferences.setAutostartAllowed(true);
		assertThat(profile.resolve("data/preferences/de.obvara.prefs.fsm/prefs.properties"))
				.content().contains("autostartAllowed=true");
	}

	@Test
	void installerAddsUpdatesAndDeletesContainerAndFileAndLauncherStartsAndStops() throws Exception {
		// rootDir here is a plain absolute path, and the same JSON must come back from
		// getConfigFromFile.
		JsonNode node = json("'rootDir': '" + profile.resolve("roots/two") + "', 'monitorDelay': 500");
		installer.addContainerFromJson(node, "two");
		IServiceContainerContainer two = lookup("two");
		assertThat(two).isNotNull();
		assertThat(installer.getConfigFromFile("two")).isEqualTo(node);
		// Adding the same id again, or an id with a path part such as "../two", is refused with
		// ConfigurationException.
		assertThatThrownBy(() -> installer.addContainerFromJson(node, "two"))
				.isInstanceOf(ConfigurationException.class).hasMessageContaining("already exists");
		assertThatThrownBy(() -> installer.addContainerFromJson(node, "../two"))
				.isInstanceOf(ConfigurationException.class).hasMessageContaining("Invalid container id");

		ServiceLauncher launcher = context.getBean(ServiceLauncher.class);
		launcher.start("two");
		assertThat(two.isStarted()).isTrue();
		launcher.stop("two");
		assertThat(two.isStarted()).isFalse();
		// An unknown id gives a ServiceException that names it.
		assertThatThrownBy(() -> launcher.start("none")).isInstanceOf(ServiceException.class)
				.hasMessageContaining("none not found");

		JsonNode changed = json("'rootDir': '" + profile.resolve("roots/two") + "', 'monitorDelay': 700");
		// The update takes the container itself, not its id, and monitorDelay goes from 500 to 700
		// in both the registry and two.json.
		installer.updateContainerFromJson(changed, two);
		assertThat(((FSMServiceContainer) lookup("two")).getMonitorDelay()).isEqualTo(700);
		assertThat(installer.getConfigFromFile("two")).isEqualTo(changed);

		// a failing update leaves the container as the file has it
		assertThatThrownBy(() -> installer.updateContainerFromJson(json("'bogus': 1"), lookup("two")))
				.isInstanceOf(ConfigurationException.class).hasMessageContaining("bogus");
		// The container is looked up again, and it still has 700 while the file still equals
		// changed.
		assertThat(((FSMServiceContainer) lookup("two")).getMonitorDelay()).isEqualTo(700);
		assertThat(installer.getConfigFromFile("two")).isEqualTo(changed);

		// Deleting removes both the registry entry and two.json, and a second delete fails with
		// "does not exist".
		installer.deleteContainer("two");
		assertThat(lookup("two")).isNull();
		assertThat(containers.resolve("two.json")).doesNotExist();
		assertThatThrownBy(() -> installer.deleteContainer("two")).isInstanceOf(ConfigurationException.class)
				.hasMessageContaining("does not exist");
	}
}

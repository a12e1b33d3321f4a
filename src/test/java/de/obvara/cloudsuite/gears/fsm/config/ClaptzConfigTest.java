/*
 * Starts the application once for all tests, with an instrument folder and a web profile written
 * to a temporary directory, then checks three things in a fixed order: what the start installed,
 * how running the service installer again follows edited instrument elements, and what closing the
 * application context stops. The tests share the static context and the containers held by the
 * global ServiceContainerRegistry, so each test relies on the state left by the ones before it.
 * Teardown clears the system property, then stops and unregisters any of the three containers
 * still registered.
 */
package de.obvara.cloudsuite.gears.fsm.config;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.claptz.IExtension;
import de.obvara.claptz.InstrumentRegistry;
import de.obvara.claptz.container.InstrumentXFSProvider;
import de.obvara.claptz.impl.ExtensionPointHandlerAdapter;
import de.obvara.cloudsuite.gears.fsm.main.UnlicensedMain;
import de.obvara.document.model.DocumentOutlet;
import de.obvara.document.model.IDocumentType;
import de.obvara.service.common.ServiceInstaller;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.IServiceContainerContext;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.service.functor.GenericFunctorService;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * An instrument in the instrument folder, read at start by the claptz container: its containers
 * and service are installed through the extension point "com.cabaret.service" and started by the
 * service launcher, its document type becomes a bean, and what it declares follows the
 * claptz.define symbols.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClaptzConfigTest {

	/**
	 * Named in the instrument's document-type element by its binary name, with $ before the nested
	 * class name.
	 */
	public static class TestDocumentType implements IDocumentType {
	}

	/**
	 * The %s is filled in by start() as the web container's basedir. "manual" has no autostart.
	 * The "hidden" container depends on the define "other" and the document type on "docs", and
	 * start() defines only "docs".
	 */
	private static final String INSTRUMENT = """
			<instrument id="test.plugin">
			  <extension point="com.cabaret.service">
			    <container id="plugin" class="de.obvara.service.uls.fsm.FSMServiceContainer" autostart="true"/>
			    <container id="manual" class="de.obvara.service.uls.fsm.FSMServiceContainer"/>
			    <container id="web" class="de.obvara.service.uls.http.HTTPServiceContainer" autostart="true"
			        port="0" basedir="%s"/>
			    <service id="hello" container="web">
			      <implementor class="de.obvara.service.functor.GenericFunctorService"/>
			    </service>
			    <service id="echo" container="plugin">
			      <implementor class="de.obvara.service.functor.GenericFunctorService"/>
			    </service>
			  </extension>
			  <extension point="com.cabaret.service" if="other">
			    <container id="hidden" class="de.obvara.service.uls.fsm.FSMServiceContainer"/>
			  </extension>
			  <document-type if="docs" class="de.obvara.cloudsuite.gears.fsm.config.ClaptzConfigTest$TestDocumentType"/>
			</instrument>
			""";

	@TempDir
	static Path profile;

	private static ConfigurableApplicationContext context;

	/**
	 * Polls up to 100 times, 100 ms apart, which is about 10 seconds. It then checks once more, so
	 * a timeout fails the test instead of passing silently.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertThat(condition.getAsBoolean()).isTrue();
	}

	/**
	 * Fails with NoSuchElementException when no element has that id, so callers must name one that
	 * is present.
	 */
	private static IElement element(List<IElement> elements, String id) {
		return elements.stream().filter(e -> id.equals(e.attributeValue("id", null))).findFirst().orElseThrow();
	}

	private static IServiceContainerContainer lookup(String id) {
		return ServiceContainerRegistry.get().lookupServiceContainer(id);
	}

	@BeforeAll
	static void start() throws Exception {
		Path instruments = profile.resolve("instruments");
		Files.writeString(Files.createDirectories(instruments.resolve("test.plugin")).resolve("instrument.xml"),
				INSTRUMENT.formatted(profile.resolve("web")));
		// Maps a StatisticsFilter over all URLs with the monitor name test.stats. The third test
		// listens on that logger name.
		Files.writeString(Files.createDirectories(profile.resolve("web/WEB-INF")).resolve("web.xml"),
				"<web-app><filter><filter-name>stats</filter-name><filter-class>"
						+ "de.obvara.servlet.common.StatisticsFilter</filter-class><init-param><param-name>monitorName"
						+ "</param-name><param-value>test.stats</param-value></init-param></filter><filter-mapping>"
						+ "<filter-name>stats</filter-name><url-pattern>/*</url-pattern></filter-mapping></web-app>");
		// Set before the start so the container reads this folder; teardown clears it again.
		System.setProperty(InstrumentXFSProvider.PROP_DIR, instruments.toString());
		// Port 0 takes a free port.
		context = UnlicensedMain.start("--server.port=0", "--cloudsuite.profile.dir=" + profile,
				"--claptz.define=docs");
	}

	@AfterAll
	static void stop() {
		System.clearProperty(InstrumentXFSProvider.PROP_DIR);
		// The containers stay registered even after the context is closed, as the third test
		// shows. The null check covers "manual", which the second test removes.
		for (String id : new String[] { "plugin", "manual", "web" }) {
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
	@Order(1)
	void startInstallsWhatTheDefinesDeclareAndStartsTheAutostartContainers() throws Exception {
		// Polls instead of asserting at once, giving the autostarted container time to be
		// registered and started.
		await(() -> lookup("plugin") != null && lookup("plugin").isStarted());
		IServiceContainerContext context0 = lookup("plugin").lookupServiceContainerContext("");
		assertThat(context0.lookupServiceContainerService("echo").getService())
				.isInstanceOf(GenericFunctorService.class);
		assertThat(lookup("manual").isStarted()).isFalse();
		// The extension guarded by "other" was skipped, because only "docs" is defined.
		assertThat(lookup("hidden")).isNull();

		List<IDocumentType> types = DocumentOutlet.get().getDocumentTypes();
		assertThat(types).hasSize(1);
		// The bean must be the same instance the document outlet holds, not a second copy.
		assertThat(context.getBean(TestDocumentType.class)).isSameAs(types.get(0));
	}

	@Test
	@Order(2)
	void installerFollowsTheInstrumentsElements() throws Exception {
		IExtension extension = InstrumentRegistry.get().getExtensions(ServiceInstaller.XP_SERVICE).stream()
				.filter(e -> e.getProvider().getId().equals("test.plugin")).findFirst().orElseThrow();
		ExtensionPointHandlerAdapter installer = (ExtensionPointHandlerAdapter) InstrumentRegistry.get()
				.lookupExtensionPoint(ServiceInstaller.XP_SERVICE).getInstaller();
		List<IElement> elements = extension.getElements();
		IServiceContainerContext plugin = lookup("plugin").lookupServiceContainerContext("");
		IServiceContainerContainer manual = lookup("manual");

		// Edits the extension's live element list, then reruns the installer. The existing
		// "manual" container must be updated in place, not replaced.
		element(elements, "manual").setAttributeValue("autostart", "true");
		element(elements, "echo").setAttributeValue("path", "/changed");
		IElement second = ElementFactory.get().createElement("service");
		second.setAttributeValue("id", "second");
		second.setAttributeValue("container", "plugin");
		second.newElementMapped("implementor").setAttributeValue("class", GenericFunctorService.class.getName());
		elements.add(second);
		installer.install();
		assertThat(lookup("manual")).isSameAs(manual);
		assertThat(manual.isAutoStart()).isTrue();
		assertThat(plugin.lookupServiceContainerService("echo").getPath()).isEqualTo("/changed");
		assertThat(plugin.lookupServiceContainerService("second").getService())
				.isInstanceOf(GenericFunctorService.class);

		// A second run after removing elements must uninstall them. "second", which is still
		// listed, stays.
		elements.remove(element(elements, "manual"));
		elements.remove(element(elements, "echo"));
		installer.install();
		assertThat(lookup("manual")).isNull();
		assertThat(plugin.lookupServiceContainerService("echo")).isNull();
		assertThat(plugin.lookupServiceContainerService("second")).isNotNull();
	}

	@Test
	@Order(3)
	void theApplicationsStopEndsWhenTheLauncherHasStoppedTheContainers() throws Exception {
		// The web container must be running, so that stopping it makes its filter log statistics.
		await(() -> lookup("web").isStarted());
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		Logger logger = (Logger) LoggerFactory.getLogger("test.stats");
		logger.addAppender(log);
		try {
			// The assertions after this call hold only if close returns after the launcher has
			// stopped every container.
			context.close();
		} finally {
			logger.detachAppender(log);
		}
		assertThat(lookup("plugin").isStarted()).isFalse();
		assertThat(lookup("web").isStarted()).isFalse();
		// No request was sent, so the filter reports zero calls.
		assertThat(log.list).extracting(ILoggingEvent::getFormattedMessage)
				.contains("filter 'stats' statistics total calls 0");
		assertThat(InstrumentRegistry.get().lookupInstrument("test.plugin")).isNull();
	}
}

/*
 * Builds a container from an extension element that declares three container decorators and one
 * object-based service around TestPojo, then checks results, counters and log text. The decorators
 * are a file logger writing into the temporary directory, a statistics decorator, and the
 * Intercepting subclass defined here. Intercepting adds two listeners to its interception service:
 * one runs before each call and can veto it, the other runs after and swaps the response. The log
 * file is read only after the container is stopped.
 */
package de.obvara.service.common;

import static de.obvara.service.container.ElementServiceContainer.args;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.ServiceException;
import de.obvara.service.container.ElementServiceContainer;
import de.obvara.service.functor.FunctorServiceResponse;
import de.obvara.service.functor.ObjectBasedService;
import de.obvara.service.functor.TestPojo;
import de.obvara.tools.event.EventType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The logging, statistics and interception decorators, declared on a container.
 */
class DecoratorsTest {

	/** Vetoes requests named "veto" and marks every other response as replaced. */
	public static class Intercepting extends ServiceInterceptionDecorator {
		@Override
		protected IService createService(IService decorated) {
			// The cast depends on the superclass building a ServiceInterceptionService. Both
			// listeners are added before the service is returned, so each call through this
			// decorator passes them.
			ServiceInterceptionService service = (ServiceInterceptionService) super.createService(decorated);
			service.addNotificationListener(new EventType(ServiceInvokeBefore.class), event -> {
				ServiceInvokeBefore before = (ServiceInvokeBefore) event;
				// The event source is the request, so only a request named "veto" is stopped. Its
				// value is set before the veto so that the caller still gets "vetoed".
				if ("veto".equals(((IServiceRequest) before.getSource()).getName())) {
					before.getResponse().setValue("vetoed");
					before.veto();
				}
			});
			service.addNotificationListener(new EventType(ServiceInvokeAfter.class), event -> {
				ServiceInvokeAfter after = (ServiceInvokeAfter) event;
				// A new response takes the place of the old one, so "hello" comes back as "hello
				// (replaced)".
				FunctorServiceResponse replaced = new FunctorServiceResponse();
				replaced.setValue(after.getResponse().getValue() + " (replaced)");
				after.setResponse(replaced);
			});
			return service;
		}
	}

	@TempDir
	Path dir;

	@Test
	void decoratorsLogCountAndInterceptTheCallsOfTheirContainer() throws Exception {
		// The decorators are declared in this order, which puts statistics at index 1 below. The
		// filename uses ${container.id} and %g, and the test expects the file decorated.0.log.
		ElementServiceContainer container = ElementServiceContainer.create("<extension><container id='decorated'>"
				+ "<decorator><implementor class='" + LoggingDecorator.class.getName() + "' filename='" + dir
				+ "/${container.id}.%g.log'/></decorator>"
				+ "<decorator><implementor class='" + StatisticsDecorator.class.getName() + "'/></decorator>"
				+ "<decorator><implementor class='" + Intercepting.class.getName() + "'/></decorator></container>"
				+ "<service id='pojo'><implementor class='" + ObjectBasedService.class.getName() + "'>"
				+ "<implementor class='" + TestPojo.class.getName() + "'/></implementor></service></extension>");
		container.start();
		try {
			assertThat(container.invoke("pojo", "hello", args("who", "caller"))).isEqualTo("hello (replaced)");
			// The test expects the plain "vetoed" here, so a vetoed call does not get the after
			// listener's " (replaced)" suffix.
			assertThat(container.invoke("pojo", "veto", args())).isEqualTo("vetoed");
			// This call fails with a ServiceException. The log check below expects a document dump
			// of its "<doc/>" argument.
			assertThatThrownBy(() -> container.invoke("pojo", "missing", args("document", "<doc/>")))
					.isInstanceOf(ServiceException.class);
			LoggerFactory.getLogger(TestPojo.class).info("logged outside a call");

			Statistics statistics = ((StatisticsDecorator) container.getServiceContainerDecorators()[1]
					.getDecorator()).getStatistics();
			// Three calls were made, and the test expects two of them counted, one of those as an
			// error.
			assertThat(statistics.getTotalCalls()).isEqualTo(2);
			assertThat(statistics.getTotalErrors()).isEqualTo(1);
		} finally {
			container.stop();
		}
		String log = Files.readString(dir.resolve("decorated.0.log"));
		// The log must hold the container's init output and the details of the calls. A message
		// logged outside any call must not appear in it.
		assertThat(log).contains("service logging", "init before", "call hello with", "who=caller",
				"service document dump created <doc/>")
				.doesNotContain("logged outside a call");
	}
}

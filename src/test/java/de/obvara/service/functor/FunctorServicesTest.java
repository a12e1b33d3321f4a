/*
 * Tests four kinds of functor service, each declared through the implementor element of an
 * ElementServiceContainer: code exits, scripts, object-based implementors in different scopes, and
 * a generic functor lookup. RecordingHandler appends each exit it runs to the static CALLS list as
 * "source name". Upper and Counter serve as plain implementors, and Counter's count shows how many
 * instances a scope makes. After each test, tearDown unregisters and stops the container and
 * clears CALLS.
 */
package de.obvara.service.functor;

import static de.obvara.service.container.ElementServiceContainer.args;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.obvara.service.api.ServiceException;
import de.obvara.service.container.ElementServiceContainer;
import de.obvara.service.container.IServiceContainerSession;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.codeexit.CommonCodeExitHandler;
import de.obvara.tools.functor.FunctorCall;
import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorExecutionException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The functor services of a container, each declared by its implementor element.
 */
class FunctorServicesTest {

	/** Records each code exit it runs; "invoke" fails without a "text" arg, "error" handles that. */
	public static class RecordingHandler extends CommonCodeExitHandler {
		@Override
		public Object perform(CodeExit codeExit, IFunctorCall call) throws FunctorException {
			IArgs args = call.getArgs();
			// The "_name" arg holds the request name for calls, and the lifecycle names "_OnInit"
			// and "_OnDestroy" for init and destroy.
			CALLS.add(codeExit.getSource() + " " + args.get("_name"));
			if ("error".equals(codeExit.getSource())) {
				// The error exit gets the failure in "_exception". For the call without text, the
				// test expects "handled java.lang.IllegalArgumentException: no text".
				return "handled " + ((Throwable) args.get("_exception")).getMessage();
			}
			if ("invoke".equals(codeExit.getSource()) && args.get("text") == null) {
				throw new FunctorExecutionException(new IllegalArgumentException("no text"));
			}
			return codeExit.getSource() + " " + args.get("text");
		}
	}

	public static class Upper implements IFunctor<Object> {
		@Override
		public Object perform(IFunctorCall call) {
			return ((String) call.getArgs().get("text")).toUpperCase();
		}
	}

	public static class Counter {
		private int count;

		/**
		 * The count lives in the instance, so 1, 2 means one shared instance and 1, 1 means a new
		 * instance each call.
		 */
		public int count(IArgs args) {
			return ++count;
		}
	}

	/**
	 * Static so the handler instances the container creates can reach it. tearDown clears it
	 * between tests.
	 */
	private static final List<String> CALLS = new ArrayList<>();

	private ElementServiceContainer container;

	@AfterEach
	void tearDown() {
		ServiceContainerRegistry.get().unregisterServiceContainer(container);
		container.stop();
		CALLS.clear();
	}

	@Test
	void codeExitServiceRunsItsExitsAndCallInEndsInExecute() throws Exception {
		String handler = RecordingHandler.class.getName();
		container = ElementServiceContainer.create("<extension><container id='exits'/>"
				+ "<service id='exits'><implementor class='" + CodeExitService.class.getName() + "'>"
				+ "<init type='" + handler + "' source='init'/><invoke type='" + handler + "' source='invoke'/>"
				+ "<error type='" + handler + "' source='error'/><destroy type='" + handler + "' source='destroy'/>"
				+ "</implementor></service>"
				+ "<service id='callin'><implementor class='" + CodeExitService.class.getName() + "'>"
				+ "<invoke type='" + CallInCodeExitHandler.class.getName() + "' source='service://exits/exits'/>"
				+ "</implementor></service></extension>");
		// Registered in the process-wide registry under the id "exits". tearDown unregisters it
		// again.
		ServiceContainerRegistry.get().registerServiceContainer(container);
		container.start();

		assertThat(container.invoke("exits", "greet", args("text", "hi"))).isEqualTo("invoke hi");
		// With no "text" arg, the invoke exit throws and the error exit's answer becomes the
		// result.
		assertThat(container.invoke("exits", "greet", args())).isEqualTo("handled java.lang.IllegalArgumentException: no text");
		// The call-in exit targets the "exits" service, but the call fails with a ServiceException
		// whose message is "not supported".
		assertThatThrownBy(() -> container.invoke("callin", "greet", args("text", "hi")))
				.isExactlyInstanceOf(ServiceException.class).hasMessage("not supported");
		container.stop();
		// Init and destroy each run once, for start and stop. Invoke runs once per call, and error
		// runs only for the failed call. The call-in service uses another handler, so nothing of
		// it shows here.
		assertThat(CALLS).containsExactly("init _OnInit", "invoke greet", "invoke greet", "error greet",
				"destroy _OnDestroy");
	}

	@Test
	void scriptedServiceRunsItsScriptsAsServiceAndAsFunctor(@TempDir Path dir) throws Exception {
		// init.js stores a greeting attribute. invoke.js throws "nobody" when there is no "who",
		// and otherwise joins the greeting, falling back to "Hi", with the name. error.js reports
		// the exception message, and destroy.js records _name in a system property.
		Files.writeString(dir.resolve("init.js"), "_service.setAttribute('greeting', 'Hello')");
		Files.writeString(dir.resolve("invoke.js"),
				"if (!args.get('who')) throw 'nobody'; (_service.getAttribute('greeting') || 'Hi') + ', ' + args.get('who')");
		Files.writeString(dir.resolve("error.js"), "'sorry: ' + _exception.getMessage()");
		Files.writeString(dir.resolve("destroy.js"), "java.lang.System.setProperty('scripted.destroy', _name)");
		container = ElementServiceContainer.create("<extension><container/><service id='scripted'>"
				+ "<implementor class='" + ScriptedService.class.getName() + "' scriptdir='" + dir + "'/>"
				+ "</service></extension>");
		container.start();

		// The "Hello" set by init.js is used, giving "Hello, world".
		assertThat(container.invoke("scripted", "greet", args("who", "world"))).isEqualTo("Hello, world");
		assertThat((String) container.invoke("scripted", "greet", args())).startsWith("sorry: ").contains("nobody");
		container.stop();
		// clearProperty returns the value and also removes it, so later runs start clean.
		assertThat(System.clearProperty("scripted.destroy")).isEqualTo("_OnDestroy");

		// a missing script leaves its step out
		Files.delete(dir.resolve("init.js"));
		Files.delete(dir.resolve("error.js"));
		// Used directly as a functor after deleting init.js and error.js. There is no greeting, so
		// the result is "Hi, functor". The invoke failure is not handled and surfaces as a
		// FunctorExecutionException.
		ScriptedService functor = new ScriptedService();
		functor.setScriptDirName(dir.toString());
		assertThat(functor.perform(new FunctorCall(null, args("who", "functor")))).isEqualTo("Hi, functor");
		assertThatThrownBy(() -> functor.perform(new FunctorCall(null, args())))
				.isInstanceOf(FunctorExecutionException.class).hasMessageContaining("nobody");
	}

	@Test
	void objectBasedServiceCallsItsImplementorInEachScope() throws Exception {
		// The first placeholder is the scope, the second the inner implementor class.
		String service = "<implementor class='" + ObjectBasedService.class.getName() + "' scope='%s'>"
				+ "<implementor class='%s'/></implementor>";
		container = ElementServiceContainer.create("<extension><container/>"
				+ "<service id='application'>" + service.formatted("application", Counter.class.getName()) + "</service>"
				+ "<service id='session'>" + service.formatted("session", Counter.class.getName()) + "</service>"
				+ "<service id='request'>" + service.formatted("request", Counter.class.getName()) + "</service>"
				+ "<service id='pojo'>" + service.formatted("application", TestPojo.class.getName()) + "</service>"
				+ "<service id='invocation'>" + service.formatted("request", TestInvocationSupport.class.getName()) + "</service>"
				+ "<service id='functor'>" + service.formatted("session", Upper.class.getName()) + "</service>"
				+ "</extension>");
		container.start();
		IServiceContainerSession one = (IServiceContainerSession) container.invoke("session", "count",
				args("_session", args("perform", "create")));
		IServiceContainerSession two = (IServiceContainerSession) container.invoke("session", "count",
				args("_session", args("perform", "create")));

		// The application counter reads 1, then 2. The session counter for session one also reads
		// 1, then 2. The request counter always reads 1, because each request gets a fresh
		// instance.
		for (int call = 1; call <= 2; call++) {
			assertThat(container.invoke("application", "count", args())).isEqualTo(call);
			assertThat(container.invoke("session", "count", args("_session", one.getId()))).isEqualTo(call);
			assertThat(container.invoke("request", "count", args())).isEqualTo(1);
		}
		// Session two has its own Counter, so its first call returns 1.
		assertThat(container.invoke("session", "count", args("_session", two.getId()))).isEqualTo(1);
		assertThat(container.invoke("pojo", "hello", args())).isEqualTo("hello");
		// With an empty name, the pojo service returns null.
		assertThat(container.invoke("pojo", "", args())).isNull();
		assertThat(container.invoke("invocation", "hello", args())).isEqualTo("hello");
		// The functor is session-scoped, so the session id comes along. Upper turns "up" into
		// "UP".
		assertThat(container.invoke("functor", "any", args("text", "up", "_session", one.getId()))).isEqualTo("UP");
	}

	@Test
	void genericFunctorServiceRunsTheFunctorTheRequestNames() throws Exception {
		container = ElementServiceContainer.create("<extension><container/><service id='functors'>"
				+ "<implementor class='" + GenericFunctorService.class.getName() + "'/></service></extension>");
		container.start();

		// The request name is the functor's class name. Here that is Upper, so "hello" becomes
		// "HELLO".
		assertThat(container.invoke("functors", Upper.class.getName(), args("text", "hello"))).isEqualTo("HELLO");
		// An unknown class name fails with a ServiceException whose message contains that name.
		assertThatThrownBy(() -> container.invoke("functors", "no.such.Functor", args()))
				.isInstanceOf(ServiceException.class).hasMessageContaining("no.such.Functor");
	}
}

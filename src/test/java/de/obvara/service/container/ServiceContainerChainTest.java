/*
 * Runs one container with one context and one service, and puts a Recorder decorator on each of
 * the three levels, plus a statistics decorator on the container. Recorder and RecordingService
 * both append to the shared log list. Each test clears the list before the phase it checks, then
 * compares the exact order of init, call and destroy steps. The invoke helper builds each request
 * through the service and runs it through the decorated chain. Tests swap the Body to make the
 * service return or throw. Further tests drive sessions through the session argument: create, use,
 * dispose, dispose on stop, and idle expiry.
 */
package de.obvara.service.container;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.obvara.service.api.IDecorator;
import de.obvara.service.api.IDecoratorConfig;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.api.ServiceRetryException;
import de.obvara.service.common.CommonDecorator;
import de.obvara.service.common.DecoratedService;
import de.obvara.service.common.Statistics;
import de.obvara.service.common.StatisticsDecorator;
import de.obvara.tools.component.ExpireTimeout;
import de.obvara.tools.functor.Args;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A container with one context and one service, decorated on all three levels, run as the
 * program runs it: start, invoke through getDecoratedService, stop.
 */
class ServiceContainerChainTest {

	/**
	 * Lets each test change what the service returns or throws without rebuilding the container.
	 */
	interface Body {
		Object run(IServiceRequest request) throws ServiceException;
	}

	/**
	 * Shared by every Recorder and by RecordingService, so a single list shows the order across
	 * all levels.
	 */
	private final List<String> log = new ArrayList<>();

	/**
	 * By default the request name is upper-cased, so "hello" returns "HELLO".
	 */
	private Body body = request -> request.getName().toUpperCase();

	/**
	 * Kept in a field so tests can read its Statistics. It is registered on the container right
	 * after "cont" and writes nothing to the log.
	 */
	private final StatisticsDecorator statistics = new StatisticsDecorator();

	private CommonServiceContainer container;

	private ServiceContainerContext context;

	private ServiceContainerService service;

	@BeforeEach
	void setUp() {
		container = new CommonServiceContainer() {
			@Override
			protected boolean isBindToProtocolSessionDefault() {
				return false;
			}
		};
		context = (ServiceContainerContext) container.createServiceContainerContext();
		container.registerServiceContainerContext(context);
		service = (ServiceContainerService) context.createServiceContainerService();
		service.setService(new RecordingService());
		context.registerServiceContainerService(service);
		// The container-level decorators are registered in the order "cont", then statistics. The
		// expected log below shows container decorators running innermost and service decorators
		// outermost.
		decorate(container, new Recorder("cont"));
		decorate(container, statistics);
		decorate(context, new Recorder("ctx"));
		decorate(service, new Recorder("svc"));
	}

	@AfterEach
	void tearDown() {
		// This runs even when a test has already stopped the container itself.
		container.stop();
	}

	@Test
	void chainRunsFromServiceLevelInwardAndUnwindsInReverse() throws Exception {
		container.start();
		// Init runs from the container level inward to the service, and the service itself comes
		// last.
		assertThat(log).containsExactly("cont init", "ctx init", "svc init", "service init");

		log.clear();
		assertThat(invoke("hello", null)).isEqualTo("HELLO");
		// Before hooks run from the service level in to the container. Then the service runs. Each
		// level then unwinds outward, running its after hook and then its finally hook.
		assertThat(log).containsExactly("svc>", "ctx>", "cont>", "service hello", "<cont", "cont.",
				"<ctx", "ctx.", "<svc", "svc.");

		log.clear();
		container.stop();
		// Destroy runs in the reverse order of init, starting with the service.
		assertThat(log).containsExactly("service destroy", "svc destroy", "ctx destroy",
				"cont destroy");
	}

	@Test
	void failuresSkipAfterHooksAndAreCountedAsErrorOrRetry() throws Exception {
		container.start();
		Statistics stats = statistics.getStatistics();
		log.clear();

		// The same instance is thrown, so isSameAs proves the exception reaches the caller
		// unwrapped.
		IllegalStateException boom = new IllegalStateException("boom");
		body = request -> {
			throw boom;
		};
		assertThatThrownBy(() -> invoke("fail", null)).isSameAs(boom);
		// On failure no after hook runs, but every finally hook still runs, in the same outward
		// order.
		assertThat(log).containsExactly("svc>", "ctx>", "cont>", "service fail", "cont.", "ctx.",
				"svc.");
		assertThat(stats.getTotalErrors()).isEqualTo(1);
		assertThat(stats.getTotalRetries()).isZero();

		// A ServiceRetryException is counted as a retry instead of an error. The error count stays
		// at 1, and the total of 2 counts both failing calls.
		ServiceRetryException busy = new ServiceRetryException("busy");
		body = request -> {
			throw busy;
		};
		assertThatThrownBy(() -> invoke("retry", null)).isSameAs(busy);
		assertThat(stats.getTotalRetries()).isEqualTo(1);
		assertThat(stats.getTotalErrors()).isEqualTo(1);
		assertThat(stats.getTotalCalls()).isEqualTo(2);
	}

	@Test
	void sessionIsCreatedLookedUpAndDisposedThroughTheSessionArgument() throws Exception {
		container.start();
		// The session registry belongs to the context, not to the container.
		ServiceSessionRegistry sessions = context.getServiceContainerSessionRegistry();
		log.clear();

		// "perform" breaks the chain before any configured decorator and returns the session
		IServiceContainerSession session = (IServiceContainerSession) invoke("x", perform("create", null));
		// An empty log shows that none of the three Recorders ran for the create request.
		assertThat(log).isEmpty();
		assertThat(sessions.lookupSession(session.getId())).isSameAs(session);

		body = request -> request.getSession();
		// Passing the session id as the session argument makes the request carry that same session
		// object.
		assertThat(invoke("use", session.getId())).isSameAs(session);
		// Once the call returns, the session is no longer marked active.
		assertThat(session.isActive()).isFalse();

		// The dispose request returns the session it disposed. Its id then resolves to nothing.
		assertThat(invoke("x", perform("dispose", session.getId()))).isSameAs(session);
		assertThat(session.isDisposed()).isTrue();
		assertThat(sessions.basicLookupSession(session.getId())).isNull();
		// A later call with the disposed id fails with a plain ServiceException, not a subclass.
		assertThatThrownBy(() -> invoke("use", session.getId()))
				.isExactlyInstanceOf(ServiceException.class);

		// stopping the container disposes the sessions left
		IServiceContainerSession other = (IServiceContainerSession) invoke("x", perform("create", null));
		// Stopping the container disposes this session even though it was never disposed
		// explicitly.
		container.stop();
		assertThat(other.isDisposed()).isTrue();
		assertThat(sessions.basicLookupSession(other.getId())).isNull();
	}

	@Test
	void sessionExpiresWhenIdleButNotWhileInUse() throws Exception {
		// Sessions expire after 100 ms of idleness.
		container.setSessionExpiration(new ExpireTimeout(100));
		container.start();
		ServiceSessionRegistry sessions = context.getServiceContainerSessionRegistry();
		IServiceContainerSession session = (IServiceContainerSession) invoke("x", perform("create", null));

		// The body sleeps 150 ms, longer than the 100 ms timeout, while the session is in use. The
		// lookup still finds the session, because a session in use does not expire.
		body = request -> {
			sleep(150);
			return sessions.lookupSession(session.getId());
		};
		assertThat(invoke("slow", session.getId())).isSameAs(session);
		// the request touched it on the way out
		assertThat(sessions.lookupSession(session.getId())).isSameAs(session);

		// After 150 ms with no call, more than the 100 ms timeout, the session is gone, disposed
		// and removed from the registry.
		sleep(150);
		assertThat(sessions.lookupSession(session.getId())).isNull();
		assertThat(session.isDisposed()).isTrue();
		assertThat(sessions.basicLookupSession(session.getId())).isNull();
	}

	/**
	 * The session argument is either a session id or a perform map, and is stored under
	 * ARG_SESSION. When it is null, the call runs without a session. The response value is
	 * returned, or the chain's exception propagates.
	 */
	private Object invoke(String name, Object sessionArg) throws ServiceException {
		Args args = Args.create();
		if (sessionArg != null) {
			args.put(ServiceContainerDecoratorSession.ARG_SESSION, sessionArg);
		}
		IServiceContainerServiceRequest request = service.createServiceRequest(name, args, null);
		IServiceResponse response = service.createServiceResponse().getServiceResponse();
		service.getDecoratedService().invoke(request.getServiceRequest(), response);
		return response.getValue();
	}

	/**
	 * For "create" the id is null.
	 */
	private static Args perform(String perform, String id) {
		Args args = Args.create();
		args.put("perform", perform);
		args.put("id", id);
		return args;
	}

	/**
	 * Turns the interruption into an unchecked exception, so Body lambdas can call this without
	 * declaring it.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The host creates the holder, which is then given the decorator and registered. This works
	 * the same for the container, the context and the service.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void decorate(ServiceContainerObject host, IDecorator decorator) {
		IServiceContainerDecorator holder = host.createServiceContainerDecorator();
		holder.setDecorator(decorator);
		host.registerServiceContainerDecorator(holder);
	}

	/**
	 * Logs "name>" before the call, "<name" after it, and "name." in the finally step, so the log
	 * shows where each level ran.
	 */
	private class Recorder extends CommonDecorator {

		private final String name;

		Recorder(String name) {
			this.name = name;
		}

		@Override
		protected IService createService(IService decorated) {
			return new DecoratedService(decorated) {
				@Override
				protected void invokeBefore(IServiceRequest request, IServiceResponse response) {
					log.add(name + ">");
				}

				@Override
				protected IServiceResponse invokeAfter(IServiceRequest request,
						IServiceResponse response) {
					log.add("<" + name);
					return response;
				}

				@Override
				protected void invokeFinally(IServiceRequest request) {
					log.add(name + ".");
				}
			};
		}

		@Override
		public void destroyDecorator() {
			log.add(name + " destroy");
		}

		@Override
		public void initDecorator(IDecoratorConfig config) throws ServiceException {
			// The superclass init runs first, so "name init" is logged only if it succeeds.
			super.initDecorator(config);
			log.add(name + " init");
		}
	}

	/**
	 * Only lifecycle and invoke are logged. The config and attribute methods always return null.
	 */
	private class RecordingService implements IService {

		@Override
		public void destroy() {
			log.add("service destroy");
		}

		@Override
		public Object getAttribute(Object key) {
			return null;
		}

		@Override
		public IServiceConfig getServiceConfig() {
			return null;
		}

		@Override
		public void init(IServiceConfig config) {
			log.add("service init");
		}

		@Override
		public void invoke(IServiceRequest request, IServiceResponse response)
				throws ServiceException {
			log.add("service " + request.getName());
			// If the body throws, no value is set and the exception passes out through the
			// decorators.
			response.setValue(body.run(request));
		}

		@Override
		public Object removeAttribute(Object key) {
			return null;
		}

		@Override
		public Object setAttribute(Object key, Object value) {
			return null;
		}
	}

}

package de.obvara.tools.session;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Provides the session of what is attached to the current thread. Attaches nest; each attach must
 * be matched by one detach on the same thread.
 */
public class ThreadSessionProvider extends SessionProvider {

	private final ThreadLocal<Deque<ISessionSupport>> attached = new ThreadLocal<Deque<ISessionSupport>>();

	public ThreadSessionProvider() {
		super();
	}

	public void attach(ISessionSupport sessionSupport) {
		Deque<ISessionSupport> stack = attached.get();
		if (stack == null) {
			stack = new ArrayDeque<ISessionSupport>();
			attached.set(stack);
		}
		stack.push(sessionSupport);
	}

	/**
	 * Undo the last attach; does nothing if nothing is attached.
	 */
	public void detach() {
		Deque<ISessionSupport> stack = attached.get();
		if (stack == null) {
			return;
		}
		stack.poll();
		if (stack.isEmpty()) {
			attached.remove();
		}
	}

	@Override
	public ISession getSession() {
		Deque<ISessionSupport> stack = attached.get();
		if (stack == null) {
			return null;
		}
		return stack.peek().getSession();
	}

}

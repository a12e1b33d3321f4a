/*
 * Test implementor that dispatches invoke by method name: "hello" logs and returns "hello", the
 * lifecycle names _OnService, _OnDestroy and _OnInit only log their args, and any other name
 * returns null without logging.
 */
package de.obvara.service.functor;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.IInvocationSupport;
import de.obvara.tools.reflect.MethodException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestInvocationSupport implements IInvocationSupport {

	private static final Logger Log = LoggerFactory.getLogger(TestInvocationSupport.class);

	@Override
	public Object invoke(String name, IArgs args) throws MethodException {
		if ("hello".equals(name)) {
			Log.info("call hello with " + args.toString());
			return "hello";
		} else if ("_OnService".equals(name)) {
			Log.info("call onService with " + args.toString());
		} else if ("_OnDestroy".equals(name)) {
			Log.info("call onDestroy with " + args.toString());
		} else if ("_OnInit".equals(name)) {
			Log.info("call onInit with " + args.toString());
		}
		return null;
	}

}

/*
 * Plain test object with public methods taking IArgs, named like the lifecycle names and "hello"
 * that TestInvocationSupport dispatches on; each logs its args, hello returns "hello" and
 * _OnService returns null.
 */
package de.obvara.service.functor;

import de.obvara.tools.functor.IArgs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestPojo {

	private static final Logger Log = LoggerFactory.getLogger(TestPojo.class);

	public void _OnDestroy(IArgs args) {
		Log.info("call onDestroy with " + args.toString());
	}

	public void _OnInit(IArgs args) {
		Log.info("call onInit with " + args.toString());
	}

	public Object _OnService(IArgs args) {
		Log.info("call onService with " + args.toString());
		return null;
	}

	public String hello(IArgs args) {
		Log.info("call hello with " + args.toString());
		return "hello";
	}

}

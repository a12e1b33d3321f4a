/*
 * Creates beans from infoset elements and sorts each into one of two lists: installation
 * instructions and annotated bean components, rejecting anything else. start runs every
 * instruction, then starts the components that implement IStartStop, both in creation order; stop
 * walks the components backwards, so the last started stops first. All three methods synchronize
 * on the container, so creating a bean cannot interleave with starting or stopping.
 */
package de.obvara.tools.bean;

import de.obvara.tools.component.IStartStop;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The standard bean container. A bean component that is no {@link IStartStop} is only kept.
 */
public class BeanContainer implements IBeanContainer {

	private static final Logger Log = LoggerFactory.getLogger(BeanContainer.class);

	private final List<Object> components = new ArrayList<>();

	private final List<IBeanInstallationInstruction> instructions = new ArrayList<>();

	@Override
	public synchronized Object createBean(IElement element, Object context) throws ObjectCreationException {
		Object bean = ElementTools.createObject(element, Object.class, context, Args.create());
		// The instruction test comes first, so a class that is both an instruction and annotated
		// is kept only as an instruction and is never started or stopped.
		if (bean instanceof IBeanInstallationInstruction) {
			instructions.add((IBeanInstallationInstruction) bean);
		} else if (bean.getClass().isAnnotationPresent(BeanComponent.class)) {
			components.add(bean);
		} else {
			throw new ObjectCreationException("'" + bean.getClass().getName() //$NON-NLS-1$
					+ "' is neither a bean component nor an installation instruction"); //$NON-NLS-1$
		}
		return bean;
	}

	@Override
	public synchronized void start() {
		for (IBeanInstallationInstruction instruction : instructions) {
			Log.debug("running installation instruction {}", instruction); //$NON-NLS-1$
			instruction.install();
		}
		for (Object component : components) {
			if (component instanceof IStartStop) {
				Log.debug("starting bean component {} (role {})", component, //$NON-NLS-1$
						component.getClass().getAnnotation(BeanComponent.class).role());
				((IStartStop) component).start();
			}
		}
	}

	@Override
	public synchronized void stop() {
		// Iterating by index from the end reverses the start order, e.g. components A, B, C stop
		// as C, B, A.
		for (int i = components.size() - 1; i >= 0; i--) {
			Object component = components.get(i);
			if (component instanceof IStartStop) {
				Log.debug("stopping bean component {} (role {})", component, //$NON-NLS-1$
						component.getClass().getAnnotation(BeanComponent.class).role());
				((IStartStop) component).stop();
			}
		}
	}
}

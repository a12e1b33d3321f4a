package de.obvara.tools.infoset;

import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An element view of args, reading and writing through to them: a binding holding args is a
 * child element of its name, a binding holding a list is one child element of its name per args
 * in the list, and any other binding is an attribute with the string form of its value. The
 * element's name and text are kept by the adapter.
 */
public class ArgsElementAdapter implements IElement {

	private final IArgs args;

	private String name;

	private String text;

	public ArgsElementAdapter(IArgs args) {
		this(null, args);
	}

	private ArgsElementAdapter(String name, IArgs args) {
		this.name = name;
		this.args = args;
	}

	private static boolean isAttribute(Object value) {
		return value != null && !(value instanceof IArgs) && !(value instanceof List);
	}

	private void addChildren(List<IElement> children, String childName, Object value) {
		if (value instanceof IArgs) {
			children.add(new ArgsElementAdapter(childName, (IArgs) value));
		} else if (value instanceof List) {
			for (Object element : (List<?>) value) {
				if (element instanceof IArgs) {
					children.add(new ArgsElementAdapter(childName, (IArgs) element));
				}
			}
		}
	}

	@Override
	public String attributeValue(String attributeName, String defaultValue) {
		Object value = args.get(attributeName);
		return isAttribute(value) ? String.valueOf(value) : defaultValue;
	}

	@Override
	public IElement element(String elementName) {
		Iterator<IElement> it = elementIterator(elementName);
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Iterator<IElement> elementIterator() {
		List<IElement> children = new ArrayList<>();
		for (IArgs.IBinding binding : args) {
			addChildren(children, binding.getName(), binding.getValue());
		}
		return children.iterator();
	}

	@Override
	public Iterator<IElement> elementIterator(String elementName) {
		List<IElement> children = new ArrayList<>();
		addChildren(children, elementName, args.get(elementName));
		return children.iterator();
	}

	@Override
	public List<String> getAttributeNames() {
		List<String> names = new ArrayList<>();
		for (IArgs.IBinding binding : args) {
			if (binding.getName() != null && isAttribute(binding.getValue())) {
				names.add(binding.getName());
			}
		}
		return names;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getText() {
		return text;
	}

	/**
	 * A child of a name already taken by another child makes the binding a list of both.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public IElement newElementMapped(String elementName) {
		IArgs child = Args.create();
		Object value = args.get(elementName);
		if (value instanceof List) {
			((List<Object>) value).add(child);
		} else if (value instanceof IArgs) {
			List<Object> list = new ArrayList<>();
			list.add(value);
			list.add(child);
			args.put(elementName, list);
		} else {
			args.put(elementName, child);
		}
		return new ArgsElementAdapter(elementName, child);
	}

	@Override
	public void setAttributeValue(String attributeName, String value) {
		if (value == null) {
			args.undefine(attributeName);
		} else {
			args.put(attributeName, value);
		}
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}
}

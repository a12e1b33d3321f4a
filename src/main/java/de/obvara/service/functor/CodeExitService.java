/*
 * Configures a functor-based service whose four lifecycle hooks (init, invoke, error, destroy) are
 * code exits read from and written back to an element tree. Configuration reads a "type" attribute
 * and the four child elements, building each hook through ElementTools; serialization writes the
 * same names back. The per-hook setters create a code exit on demand, remove it when given an
 * empty value, and otherwise update its source or type in place. getType merges the explicit type
 * with the types of all present hooks and returns null when they disagree. Every hook is cast to
 * CodeExit, so any functor placed in these slots must be a CodeExit.
 */
package de.obvara.service.functor;

import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.string.StringTools;

public class CodeExitService extends FunctorService {

    private String type;

    public CodeExitService() {
        super();
    }

    public CodeExitService(IFactory factory) {
        super(factory);
    }

    @Override
    public void configure(IElement element) throws ConfigurationException {
        // The base configuration runs first, before the type attribute and hooks of this class are
        // read.
        super.configure(element);
        setType(element.attributeValue("type", null));
        IElement functorElement;
        try {
            // Hooks are built in the order init, invoke, error, destroy, each owned by getOwner()
            // and evaluated in the service's context.
            functorElement = element.element("init");
            setInitFunctor(ElementTools.createFunctor(getOwner(), functorElement,
                    null, getContext()));
            functorElement = element.element("invoke");
            setInvokeFunctor(ElementTools.createFunctor(getOwner(), functorElement,
                    null, getContext()));
            functorElement = element.element("error");
            setErrorFunctor(ElementTools.createFunctor(getOwner(), functorElement,
                    null, getContext()));
            functorElement = element.element("destroy");
            setDestroyFunctor(ElementTools.createFunctor(getOwner(), functorElement,
                    null, getContext()));
        } catch (Exception e) {
            // Any failure while building any hook surfaces as one ConfigurationException; hooks
            // built before the failure stay set.
            throw new ConfigurationException(e);
        }
    }

    @Override
    public String getLabel() {
        // Uses the invoke hook's source as the label when that hook exists, otherwise the
        // inherited label.
        if (getInvokeFunctor() != null) {
            return ((CodeExit) getInvokeFunctor()).getSource();
        }
        return super.getLabel();
    }

    /**
     * Owner handed to every code exit this class builds; subclasses can override it to supply
     * another owner.
     */
    protected Object getOwner() {
        return this;
    }

    /**
     * Starts from the explicit type and checks the hooks in the order init, invoke, error,
     * destroy: a present hook fills in the type when none is known yet, and any mismatch returns
     * null. For example, with no explicit type, init typed "x" and invoke typed "x", the result is
     * "x"; if invoke were typed "y" instead, the result is null. A hook whose own type is null
     * also counts as a mismatch once a type is known.
     */
    public String getType() {
        String resultType = type;
        if (getInitFunctor() != null) {
            if (resultType == null) {
                resultType = ((CodeExit) getInitFunctor()).getType();
            } else if (!resultType.equals(((CodeExit) getInitFunctor()).getType())) {
                // types not compatible
                return null;
            }
        }
        if (getInvokeFunctor() != null) {
            if (resultType == null) {
                resultType = ((CodeExit) getInvokeFunctor()).getType();
            } else if (!resultType.equals(((CodeExit) getInvokeFunctor()).getType())) {
                // types not compatible
                return null;
            }
        }
        if (getErrorFunctor() != null) {
            if (resultType == null) {
                resultType = ((CodeExit) getErrorFunctor()).getType();
            } else if (!resultType.equals(((CodeExit) getErrorFunctor()).getType())) {
                // types not compatible
                return null;
            }
        }
        if (getDestroyFunctor() != null) {
            if (resultType == null) {
                resultType = ((CodeExit) getDestroyFunctor()).getType();
            } else if (!resultType.equals(((CodeExit) getDestroyFunctor()).getType())) {
                // types not compatible
                return null;
            }
        }
        return resultType;
    }

    @Override
    public void serialize(IElement element) throws ElementSerializationException {
        super.serialize(element);
        // The merged type is written, so conflicting hook types produce a null type attribute.
        element.setAttributeValue("type", getType());
        // Hooks are written in the order init, error, destroy, invoke; absent hooks are skipped.
        CodeExit codeExit = (CodeExit) getInitFunctor();
        if (codeExit != null) {
            codeExit.serialize(element, "init");
        }
        codeExit = (CodeExit) getErrorFunctor();
        if (codeExit != null) {
            codeExit.serialize(element, "error");
        }
        codeExit = (CodeExit) getDestroyFunctor();
        if (codeExit != null) {
            codeExit.serialize(element, "destroy");
        }
        codeExit = (CodeExit) getInvokeFunctor();
        if (codeExit != null) {
            codeExit.serialize(element, "invoke");
        }
    }

    /**
     * @param source
     *            The source to set.
     */
    public void setDestroyFunctorSource(String source) {
        // An empty source removes the destroy hook entirely, including its type.
        if (StringTools.isEmpty(source)) {
            setDestroyFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getDestroyFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // A new hook takes the merged type computed before it is attached, so it matches the
            // types already in use.
            tempCodeExit.setType(getType());
            setDestroyFunctor(tempCodeExit);
        }
        // An existing hook keeps its type; only its source changes.
        tempCodeExit.setSource(source);
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setDestroyFunctorType(String type) {
        // An empty type removes the destroy hook entirely, including its source.
        if (StringTools.isEmpty(type)) {
            setDestroyFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getDestroyFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // don't default to original type
            setDestroyFunctor(tempCodeExit);
        }
        // Overwrites the hook's type even if that makes getType return null for disagreeing hooks.
        tempCodeExit.setType(type);
    }

    /**
     * @param source
     *            The source to set.
     */
    public void setErrorFunctorSource(String source) {
        // An empty source removes the error hook entirely, including its type.
        if (StringTools.isEmpty(source)) {
            setErrorFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getErrorFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // The new hook inherits the merged type of the hooks already present.
            tempCodeExit.setType(getType());
            setErrorFunctor(tempCodeExit);
        }
        tempCodeExit.setSource(source);
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setErrorFunctorType(String type) {
        // An empty type removes the error hook together with its source.
        if (StringTools.isEmpty(type)) {
            setErrorFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getErrorFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // don't default to original type
            setErrorFunctor(tempCodeExit);
        }
        // The given type replaces whatever type the hook had.
        tempCodeExit.setType(type);
    }

    /**
     * @param source
     *            The source to set.
     */
    public void setInitFunctorSource(String source) {
        // An empty source removes the init hook entirely, including its type.
        if (StringTools.isEmpty(source)) {
            setInitFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getInitFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // The new hook inherits the merged type of the hooks already present.
            tempCodeExit.setType(getType());
            setInitFunctor(tempCodeExit);
        }
        tempCodeExit.setSource(source);
    }

    /**
     * Creates the init hook on demand without a source, or removes it when the type is empty, then
     * sets the given type.
     */
    public void setInitFunctorType(String type) {
        if (StringTools.isEmpty(type)) {
            setInitFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getInitFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // don't default to original type
            setInitFunctor(tempCodeExit);
        }
        tempCodeExit.setType(type);
    }

    /**
     * @param source
     *            The source to set.
     */
    public void setInvokeFunctorSource(String source) {
        // An empty source removes the invoke hook entirely, including its type.
        if (StringTools.isEmpty(source)) {
            setInvokeFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getInvokeFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // The new hook inherits the merged type of the hooks already present.
            tempCodeExit.setType(getType());
            setInvokeFunctor(tempCodeExit);
        }
        tempCodeExit.setSource(source);
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setInvokeFunctorType(String type) {
        // An empty type removes the invoke hook together with its source.
        if (StringTools.isEmpty(type)) {
            setInvokeFunctor(null);
            return;
        }
        CodeExit tempCodeExit = (CodeExit) getInvokeFunctor();
        if (tempCodeExit == null) {
            tempCodeExit = new CodeExit(getOwner());
            // don't default to original type
            setInvokeFunctor(tempCodeExit);
        }
        // The given type replaces whatever type the hook had.
        tempCodeExit.setType(type);
    }

    /**
     * @param type
     *            The type to set.
     */
    public void setType(String type) {
        // Only the explicit type is stored here; existing hooks keep their own types, and getType
        // reports null if they now disagree.
        this.type = type;
    }
}

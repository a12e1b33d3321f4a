/*
 * Carries out a code exit by treating its source as a service URI and executing that service with
 * the functor call's arguments.
 */
package de.obvara.service.functor;

import de.obvara.service.api.ServiceException;
import de.obvara.service.common.ServiceTools;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.codeexit.CommonCodeExitHandler;
import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorInternalException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctorCall;

public class CallInCodeExitHandler extends CommonCodeExitHandler {

    public Object perform(CodeExit codeExit, IFunctorCall call)
            throws FunctorException {
        // Validates the code exit's source before it is read as a URI string.
        checkCodeExitSource(codeExit);
        String uriString = codeExit.getSource();
        IArgs args = call.getArgs();
        try {
            // The call's arguments are passed straight through; the third argument is null.
            return ServiceTools.execute(uriString, args, null);
        } catch (ServiceException e) {
            // A service failure is wrapped so that callers see it as a functor failure.
            throw new FunctorInternalException(e);
        }
    }
}

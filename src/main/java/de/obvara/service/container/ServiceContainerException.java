/*
 * Unchecked exception for service container failures, usable without the calling code declaring
 * it.
 */
package de.obvara.service.container;

@SuppressWarnings("serial")
public class ServiceContainerException extends RuntimeException {

    public ServiceContainerException() {
        super();
    }

    public ServiceContainerException(String message) {
        super(message);
    }

    public ServiceContainerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes its message from the cause instead of the cause's toString form.
     */
    public ServiceContainerException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

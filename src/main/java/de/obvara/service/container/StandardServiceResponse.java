/*
 * Holds the single result value of a service call and acts as both the container-side and the
 * API-side response object.
 */
package de.obvara.service.container;

import de.obvara.service.api.IServiceResponse;

public class StandardServiceResponse implements
        IServiceContainerServiceResponse, IServiceResponse {

    /**
     * Null until setValue is called.
     */
    private Object value;

    protected StandardServiceResponse() {
        super();
    }

    @Override
    public IServiceResponse getServiceResponse() {
        // Returns this same instance, so container and API code share one value.
        return this;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object result) {
        this.value = result;
    }

}

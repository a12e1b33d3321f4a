package de.obvara.uls.http;

/**
 * Property names of the HTTP listener, which implements this interface. It adds none to those of
 * the TCP listener ("port", "traceInput").
 */
public interface CPropertyNames {

}

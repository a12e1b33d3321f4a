/*
 * Shared attribute names that configure reads and serialize writes in CommonServiceContainer, so
 * the container's configuration element uses the same keys in both directions.
 */
package de.obvara.service.container;

/**
 * Attribute names
 */
public interface CPropertyNames {
	static final String NAME_AUTOSTART = "autostart";

	static final String NAME_ZEROCONF = "zeroconf";

	static final String NAME_ZEROCONFTYPE = "zeroconfType";

	static final String NAME_ZEROCONFTARGET = "zeroconfTarget";

	/**
	 * Key under which the session expiry predicate is read by ExpirationPredicate.create and
	 * written back by serialize.
	 */
	static final String NAME_SESSIONEXPIRE = "sessionExpire";

	static final String NAME_ID = "id";

	static final String NAME_BASEDIR = "basedir";

	static final String NAME_PARAMETER = "parameter";

	static final String NAME_NAME = "name";

	static final String NAME_VALUE = "value";

	static final String NAME_DECORATOR = "decorator";

	static final String NAME_PROTOCOLSERVLET = "protocolServlet";

}

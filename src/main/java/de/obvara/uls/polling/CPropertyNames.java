/*
 * Names of the configuration attributes for polling listeners, with a DEFAULT_ value for most of
 * them; uriPrefix, poolSize and retryCount have names only.
 */
package de.obvara.uls.polling;

public interface CPropertyNames {
	public static final String NAME_MONITORDELAY = "monitorDelay";

	public static final String NAME_TESTDELAY = "testDelay";

	public static final String NAME_REPROCESSONSTART = "reprocessOnStart";

	public static final String NAME_OUTPUTDIR = "outputDir";

	public static final String NAME_ERRORDIR = "errorDir";

	public static final String NAME_ERRORFILENAME = "errorFilename";

	public static final String NAME_OUTPUTFILENAME = "outputFilename";

	public static final String NAME_TEMPDIR = "tempDir";

	public static final String NAME_DELETEAFTER = "deleteAfter";

	public static final String NAME_DELETEIMMEDIATELY = "deleteImmediately";

	public static final String NAME_URIPREFIX = "uriPrefix";

	public static final String NAME_POOLSIZE = "poolSize";

	public static final String NAME_RETRYCOUNT = "retryCount";

	/**
	 * A null default leaves the directory unset.
	 */
	public static final String DEFAULT_OUTPUTDIR = null;

	public static final String DEFAULT_ERRORDIR = null;

	/**
	 * Both file name defaults use the same template. It joins the event's RELATIVEPATH and
	 * INPUTFILENAME with a unique-millis stamp and a dot, and each of those two is marked
	 * ?collision.
	 */
	public static final String DEFAULT_ERRORFILENAME = "${event.RELATIVEPATH}${time.uniquemillis:?collision}${\".\":?collision}${event.INPUTFILENAME}";

	public static final String DEFAULT_OUTPUTFILENAME = "${event.RELATIVEPATH}${time.uniquemillis:?collision}${\".\":?collision}${event.INPUTFILENAME}";

	public static final String DEFAULT_TEMPDIR = "temp";

	public static final int DEFAULT_MONITORDELAY = 10;

	public static final int DEFAULT_TESTDELAY = 1;

	public static final boolean DEFAULT_REPROCESSONSTART = true;

	public static final int DEFAULT_DELETEAFTER = 0;

	public static final boolean DEFAULT_DELETEIMMEDIATELY = false;
}

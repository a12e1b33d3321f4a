package de.obvara.fsm.kernel;

/**
 * A collection of literals used to name properties of the services 'FolderMonitor'.
 * 
 */
public interface CPropertyNames {

	/**
	 * The default value for {@link #NAME_ATTACHMENTEXTENSION}.
	 */
	public static final String DEFAULT_ATTACHMENTEXTENSION = null;

	/**
	 * The default value for {@link #NAME_DELETEAFTER}.
	 */
	public static final int DEFAULT_DELETEAFTER = 0;

	/**
	 * The default value for {@link #NAME_DELETEIMMEDIATELY}.
	 */
	public static final boolean DEFAULT_DELETEIMMEDIATELY = false;

	/**
	 * The default value for {@link #NAME_DELETESUBDIRECTORIES}.
	 */
	public static final boolean DEFAULT_DELETESUBDIRECTORIES = false;

	/**
	 * The default value for {@link #NAME_ERRORDIR}.
	 */
	public static final String DEFAULT_ERRORDIR = "error";

	/**
	 * The default value for {@link #NAME_ERRORFILENAME}.
	 */
	public static final String DEFAULT_ERRORFILENAME = "${event.params.RELATIVEPATH}${file.name}";

	/**
	 * The default value for {@link #NAME_ERRORFILENAMECOLLISION}.
	 */
	public static final String DEFAULT_ERRORFILENAMECOLLISION = "${event.params.RELATIVEPATH}${file.basename}.${time.uniquemillis:d}.${file.extension}";

	/**
	 * The default value for {@link #NAME_MONITORDELAY}.
	 */
	public static final int DEFAULT_MONITORDELAY = 10;

	/**
	 * The default value for {@link #NAME_MONITORDIR}.
	 */
	public static final String DEFAULT_MONITORDIR = "input";

	/**
	 * The default value for {@link #NAME_MONITOREXTENSION}.
	 */
	public static final String DEFAULT_MONITOREXTENSION = null;

	/**
	 * The default value for {@link #NAME_MONITORPATTERN}.
	 */
	public static final String DEFAULT_MONITORPATTERN = null;

	/**
	 * The default value for {@link #NAME_PACKETMARKER}.
	 */
	public static final String DEFAULT_PACKETMARKER = null;

	/**
	 * The default value for {@link #NAME_OUTPUTDIR}.
	 */
	public static final String DEFAULT_OUTPUTDIR = "output";

	/**
	 * The default value for {@link #NAME_OUTPUTMARKER}.
	 */
	public static final String DEFAULT_OUTPUTMARKER = null;

	/**
	 * The default value for {@link #NAME_OUTPUTFILENAME}.
	 */
	public static final String DEFAULT_OUTPUTFILENAME = "${event.params.RELATIVEPATH}${file.name}";

	/**
	 * The default value for {@link #NAME_OUTPUTFILENAMECOLLISION}.
	 */
	public static final String DEFAULT_OUTPUTFILENAMECOLLISION = "${event.params.RELATIVEPATH}${file.basename}.${time.uniquemillis:d}.${file.extension}";

	/**
	 * The default value for {@link #NAME_REPROCESSONSTART}.
	 */
	public static final boolean DEFAULT_REPROCESSONSTART = true;

	/**
	 * The default value for {@link #NAME_RESPONSEFILENAME}.
	 */
	public static final String DEFAULT_RESPONSEFILENAME = null;

	/**
	 * The default value for {@link #NAME_RESPONSEFILENAMECOLLISION}.
	 */
	public static final String DEFAULT_RESPONSEFILENAMECOLLISION = null;

	/**
	 * The default value for {@link #NAME_RETRYDELAY}.
	 */
	public static final int DEFAULT_RETRYDELAY = 5000;

	/**
	 * The default value for {@link #NAME_KEEPLASTMODIFIED}.
	 */
	public static final boolean DEFAULT_KEEPLASTMODIFIED = false;

	/**
	 * The default value for {@link #NAME_SCANSUBDIR}.
	 */
	public static final boolean DEFAULT_SCANSUBDIR = false;

	/**
	 * The default value for {@link #NAME_TEMPDIR}.
	 */
	public static final String DEFAULT_TEMPDIR = null;

	/**
	 * The default value for {@link #NAME_TESTDELAY}.
	 */
	public static final int DEFAULT_TESTDELAY = 100;

	/**
	 * The name of the 'AttachmentExtension' property.
	 * <p>
	 * It is a comma separated list of extensions ("arw,txt") that indicate attachments for the file with "basefile".
	 * <p>
	 * So a master file "basefile.pdf" having "attachmentExtension=arw" results in "basefile.arw" being an attachment.
	 */
	public static final String NAME_ATTACHMENTEXTENSION = "attachmentExtension";
	/**
	 * The name of the 'DeleteAfter' property that specify the number of seconds to wait after completing a stage until
	 * the previous ones are deleted.
	 */
	public static final String NAME_DELETEAFTER = "deleteAfter";

	/**
	 * The name of the 'DeleteImmediately' property that specify if the files in the pipeline should be deleted
	 * immediately after processing.
	 * <p>
	 * Defaults to "false".
	 * 
	 */
	public static final String NAME_DELETEIMMEDIATELY = "deleteImmediately";

	/**
	 * The name of the 'DeleteSubdirectories' property that specify if the files in the pipeline should be deleted
	 * recursively.
	 */
	public static final String NAME_DELETESUBDIRECTORIES = "deleteSubdirectories";

	/**
	 * The name of the 'ErrorDir' property defining the directory to put inputs that failed processing.
	 * <p>
	 * Defaults to "error".
	 */
	public static final String NAME_ERRORDIR = "errorDir";

	/**
	 * The name of the 'ErrorFileName' property defining the name of the inputfile used to save files that failed
	 * processing.
	 * <p>
	 * Defaults to the name of the inputfile.
	 */
	public static final String NAME_ERRORFILENAME = "errorFilename";

	/**
	 * The name of the 'ErrorFileNameCollision' property defining the name of the inputfile used to save files that
	 * failed processing.
	 * <p>
	 * Defaults to a unified filename in the form "areafilename.timestamp.ext".
	 */
	public static final String NAME_ERRORFILENAMECOLLISION = "errorFilenameCollision";

	/**
	 * The name of the 'MonitorDelay' property defining the length of time to wait between searching for new files.
	 * <p>
	 * Search delay is ignored if the handler was called using search results.
	 * <p>
	 * Defaults to 10.
	 */
	public static final String NAME_MONITORDELAY = "monitorDelay";

	/**
	 * The name of the 'MonitorDir' property defining the directory searched for new files.
	 * <p>
	 * The directory can be either absolute or relative to the owning service's service directory.
	 */
	public static final String NAME_MONITORDIR = "monitorDir";

	/**
	 * The name of the 'LockMonitorDir' property.
	 */
	public static final String NAME_LOCKMONITORDIR = "lockMonitorDir";

	/**
	 * The name of the 'MonitorExtension' property defining the list of extension (separated by the platforms
	 * pathSeparator char) that define the master files the monitor searches for. All other files are considered to be
	 * "attachments".
	 */
	public static final String NAME_MONITOREXTENSION = "monitorExtension";

	/**
	 * The name of the 'MonitorPattern' property defining the list of RE that define the allowed "secondary files".
	 * <p>
	 * Default is null, it disables filtering
	 */
	public static final String NAME_MONITORPATTERN = "monitorPattern";

	/**
	 * The name of the property excluding files using a pattern.
	 * 
	 */
	public static final String NAME_MONITOREXCLUDEPATTERN = "monitorExcludePattern";

	/**
	 * The name of the property that defines if files should be only processed if a transparent file exists or not. If
	 * set to "false" an transparent will be created for each file found (pristine check).
	 * 
	 */
	public static final String NAME_TRANSPARENTFILES = "transparentFiles";
	
	/**
	 * The name of the 'TransparentExtension' property.
	 */
	public static final String NAME_TRANSPARENTEXTENSION = "transparentExtension";

	/**
	 * The name of the property configuring a pattern for attachments.Will resolve to "{directory}/{basename}.{Pattern}"
	 * 
	 */
	public static final String NAME_TRANSPARENTPATTERN = "transparentPattern";

	/**
	 * The name of the marker that is used to control the dynamic processing.
	 * <p>
	 * The marker is a java script expression resolving on markers found on the packet descriptor.
	 */
	public static final String NAME_MONITORMARKER = "monitorMarker";

	/**
	 * The name of the property that controls whether to process files grouped in a packet file.
	 */
	public static final String NAME_PACKETMARKER = "packetMarker";

	/**
	 * The name of the 'PacketGlobalErrorHandling' property. Unlike most names here, no DEFAULT_
	 * constant is defined for it.
	 */
	public static final String NAME_PACKETGLOBALERRORHANDLING = "packetGlobalErrorHandling";

	/**
	 * The name of the property controlling the name of the log file
	 */
	public static final String NAME_PACKETLOGFILE = "packetLogFile";

	/**
	 * The name of the 'DiscardInput' property. No DEFAULT_ constant is defined for it.
	 */
	public static final String NAME_DISCARDINPUT = "discardInput";

	/**
	 * The name of the 'OutputDir' property defining the directory to put fully processed inputs.
	 * <p>
	 * Defaults to "output".
	 */
	public static final String NAME_OUTPUTDIR = "outputDir";

	/**
	 * The name of the 'OutputFilename' property defining the name of the inputfile used to save processed files.
	 * <p>
	 * Defaults to the name of the inputfile.
	 */
	public static final String NAME_OUTPUTFILENAME = "outputFilename";

	/**
	 * The name of the 'OutputMarker' property.
	 */
	public static final String NAME_OUTPUTMARKER = "outputMarker";

	/**
	 * The name of the 'OutputFilenameCollision' property defining the name of the inputfile used to save processed
	 * files.
	 * <p>
	 * Defaults to a unified filename in the form "basename.timestamp.ext".
	 */
	public static final String NAME_OUTPUTFILENAMECOLLISION = "outputFilenameCollision";

	/**
	 * The name of the 'ReprocessOnStart' property defining if inputs found on data directory are reprocessed. If true,
	 * the service checks for old, never processed inputs on the directories data directory.
	 * <p>
	 * Defaults to "true".
	 * 
	 */
	public static final String NAME_REPROCESSONSTART = "reprocessOnStart";


	/**
	 * The name of the 'ResponseFilename' property defining the name of the file used to save response producable(s).
	 */
	public static final String NAME_RESPONSEFILENAME = "responseFilename";

	/**
	 * The name of the 'ResponseFilenameCollision' property defining the name of the file used to save response
	 * producable(s).
	 */
	public static final String NAME_RESPONSEFILENAMECOLLISION = "responseFilenameCollision";


	/**
	 * The name of the property that controls how long to wait after attaching the logger before a retry is started if
	 * the retry code is returned. In milliseconds.
	 */
	public static final String NAME_RETRYDELAY = "retryDelay";

	/**
	 * The name of the 'ScanSubdir' property specifying whether subdirs should be parsed recursively.
	 * 
	 */
	public static final String NAME_SCANSUBDIR = "scanSubDir";

	/**
	 * The name of the 'TempDir' property.
	 * <p>
	 * It specifies the directory used for intermediate processing. This is especially useful if input and output
	 * directory are the same directory. In this case you could place all intermediate files in the temporary directory
	 * and the result in output directory
	 */
	public static final String NAME_TEMPDIR = "tempDir";

	/**
	 * The name of the 'TestDelay' property defining the delay used to wait between the consecutive file size checks.
	 * <p>
	 * Defaults to 100.
	 */
	public static final String NAME_TESTDELAY = "testDelay";

	/**
	 * The name of the 'KeepLastModified' property specifying whether last modified of pickuped files should be
	 * maintained until processor state
	 */
	public static final String NAME_KEEPLASTMODIFIED = "keepLastModified";


}

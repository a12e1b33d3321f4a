/*
 * Adapts an FSMListener into a service container whose settings can be read and changed as named
 * properties, and FSMServiceContainerFactory builds a new one on each basicCreateInstance call.
 * createListener builds the listener with two defaults, getListener narrows the inherited
 * ULSListener back to FSMListener, and every getter and setter goes through that narrowed
 * accessor. The container keeps no copy of any setting, so a value read here comes from whatever
 * listener getListener returns at that moment.
 */
package de.obvara.service.uls.fsm;

import de.obvara.fsm.kernel.FSMListener;
import de.obvara.service.uls.common.ULSServiceContainer;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.uls.kernel.ULSListener;

/**
 * Service container driven by an FSMListener. Every property lives in the listener. Each setter
 * reads the old value, writes it through, and then fires triggerChanged. The directory events use
 * errorDir, monitorDir, outputDir, rootDir and tempDir, without the "Name" suffix the getters
 * have.
 */
public class FSMServiceContainer extends ULSServiceContainer {

	public FSMServiceContainer() {
		super();
	}

	@Override
	protected ULSListener createListener() throws ObjectCreationException {
		// Defaults for this container are scanning subdirectories and deleting immediately.
		// setScanSubDir and setDeleteImmediately can change both later.
		FSMListener result = new FSMListener();
		// Both defaults go straight onto the new listener rather than through this container's
		// setters, so setting them raises no triggerChanged events.
		result.setScanSubDir(true);
		result.setDeleteImmediately(true);
		return result;
	}

	/**
	 * Each getter calls getListener on every call and caches nothing, so after a setter runs, the
	 * next read returns the value the listener now holds.
	 */
	public String getAttachmentExtension() {
		return getListener().getAttachmentExtension();
	}

	public int getDeleteAfter() {
		return getListener().getDeleteAfter();
	}

	public String getErrorDirName() {
		return getListener().getErrorDirName();
	}

	public String getErrorFileName() {
		return getListener().getErrorFileName();
	}

	public String getErrorFileNameCollision() {
		return getListener().getErrorFileNameCollision();
	}

	/**
	 * This cast holds only while createListener returns an FSMListener. A subclass that overrides
	 * createListener must keep that.
	 */
	@Override
	public FSMListener getListener() {
		// If the superclass returns a ULSListener of another type, this throws ClassCastException
		// and every getter and setter here fails with it. A null listener passes the cast and
		// fails only when a property is used.
		return (FSMListener) super.getListener();
	}

	public int getMonitorDelay() {
		return getListener().getMonitorDelay();
	}

	public String getMonitorDirName() {
		return getListener().getMonitorDirName();
	}

	public String getMonitorExtension() {
		return getListener().getMonitorExtension();
	}

	public String getMonitorPattern() {
		return getListener().getMonitorPattern();
	}

	public String getOutputDirName() {
		return getListener().getOutputDirName();
	}

	public String getOutputFileName() {
		return getListener().getOutputFileName();
	}

	public String getOutputFileNameCollision() {
		return getListener().getOutputFileNameCollision();
	}

	public String getOutputMarker() {
		return getListener().getOutputMarker();
	}

	public String getPacketLogFileName() {
		return getListener().getPacketLogFileName();
	}

	public String getPacketMarker() {
		return getListener().getPacketMarker();
	}

	public int getRetryDelay() {
		return getListener().getRetryDelay();
	}

	public String getRootDirName() {
		return getListener().getRootDirName();
	}

	public String getTempDirName() {
		return getListener().getTempDirName();
	}

	public int getTestDelay() {
		return getListener().getTestDelay();
	}

	public String getTransparentExtension() {
		return getListener().getTransparentExtension();
	}

	public String getTransparentPattern() {
		return getListener().getTransparentPattern();
	}

	/**
	 * For this container the default is true.
	 */
	protected boolean isBindToProtocolSessionDefault() {
		// The value is fixed and ignores the listener, so changing properties through the setters
		// does not affect it.
		return true;
	}

	public boolean isDeleteImmediately() {
		return getListener().isDeleteImmediately();
	}

	public boolean isDeleteSubdirectories() {
		return getListener().isDeleteSubdirectories();
	}

	public boolean isDiscardInput() {
		return getListener().isDiscardInput();
	}

	public boolean isKeepLastModified() {
		return getListener().isKeepLastModified();
	}

	public boolean isLockMonitorDir() {
		return getListener().isLockMonitorDir();
	}

	public boolean isPacketGlobalErrorHandling() {
		return getListener().isPacketGlobalErrorHandling();
	}

	public boolean isScanSubDir() {
		return getListener().isScanSubDir();
	}

	public boolean isTransparentFiles() {
		return getListener().isTransparentFiles();
	}

	public void setAttachmentExtension(String extension) {
		// The old value must be read before the listener is written. Reading it afterwards would
		// report the new value as both old and new.
		Object oldValue = getAttachmentExtension();
		getListener().setAttachmentExtension(extension);
		// The event fires even when the new extension equals the old one, because this setter does
		// not compare them. Null is passed on as it came.
		triggerChanged("attachmentExtension", oldValue, extension);
	}

	/**
	 * The value is a number of hours, as the parameter name says.
	 */
	public void setDeleteAfter(int hours) {
		// The int is boxed into an Integer for oldValue. Changing from 24 to 48 hours reports the
		// name deleteAfter with old 24 and new 48.
		Object oldValue = getDeleteAfter();
		getListener().setDeleteAfter(hours);
		triggerChanged("deleteAfter", oldValue, hours);
	}

	/**
	 * The listener starts with true, as set in createListener.
	 */
	public void setDeleteImmediately(boolean immediate) {
		// On a fresh container, setDeleteImmediately(false) reports old true, set by
		// createListener, and new false.
		Object oldValue = isDeleteImmediately();
		getListener().setDeleteImmediately(immediate);
		triggerChanged("deleteImmediately", oldValue, immediate);
	}

	public void setDeleteSubdirectories(boolean deleteSubdirectories) {
		Object oldValue = isDeleteSubdirectories();
		getListener().setDeleteSubdirectories(deleteSubdirectories);
		triggerChanged("deleteSubdirectories", oldValue, deleteSubdirectories);
	}

	public void setDiscardInput(boolean discardInput) {
		Object oldValue = isDiscardInput();
		getListener().setDiscardInput(discardInput);
		triggerChanged("discardInput", oldValue, discardInput);
	}

	/**
	 * The event name is "errorDir", while the getter is getErrorDirName.
	 */
	public void setErrorDir(String errorDir) {
		Object oldValue = getErrorDirName();
		// The path string reaches the listener unchecked. This container does not test whether the
		// directory exists or differs from the other directories.
		getListener().setErrorDirName(errorDir);
		triggerChanged("errorDir", oldValue, errorDir);
	}

	public void setErrorFileName(String errorFileName) {
		Object oldValue = getErrorFileName();
		getListener().setErrorFileName(errorFileName);
		triggerChanged("errorFileName", oldValue, errorFileName);
	}

	public void setErrorFileNameCollision(String errorFileName) {
		Object oldValue = getErrorFileNameCollision();
		// Despite the parameter name, the value goes to the collision property, which is separate
		// from the one set by setErrorFileName, and the event carries the name
		// errorFileNameCollision.
		getListener().setErrorFileNameCollision(errorFileName);
		triggerChanged("errorFileNameCollision", oldValue, errorFileName);
	}

	public void setKeepLastModified(boolean flag) {
		Object oldValue = isKeepLastModified();
		getListener().setKeepLastModified(flag);
		triggerChanged("keepLastModified", oldValue, flag);
	}

	public void setLockMonitorDir(boolean flag) {
		Object oldValue = isLockMonitorDir();
		getListener().setLockMonitorDir(flag);
		triggerChanged("lockMonitorDir", oldValue, flag);
	}

	/**
	 * The value is in seconds, as the parameter name says; the retry and test delays are in
	 * milliseconds.
	 */
	public void setMonitorDelay(int seconds) {
		// As with the other delay setters, the int reaches the listener as given, and there is no
		// conversion between seconds and milliseconds here.
		Object oldValue = getMonitorDelay();
		getListener().setMonitorDelay(seconds);
		triggerChanged("monitorDelay", oldValue, seconds);
	}

	public void setMonitorDir(String monitorDir) {
		Object oldValue = getMonitorDirName();
		getListener().setMonitorDirName(monitorDir);
		triggerChanged("monitorDir", oldValue, monitorDir);
	}

	public void setMonitorExtension(String extension) {
		Object oldValue = getMonitorExtension();
		getListener().setMonitorExtension(extension);
		triggerChanged("monitorExtension", oldValue, extension);
	}

	public void setMonitorPattern(String pattern) {
		Object oldValue = getMonitorPattern();
		getListener().setMonitorPattern(pattern);
		triggerChanged("monitorPattern", oldValue, pattern);
	}

	public void setOutputDir(String outputDir) {
		Object oldValue = getOutputDirName();
		getListener().setOutputDirName(outputDir);
		triggerChanged("outputDir", oldValue, outputDir);
	}

	public void setOutputFileName(String outputFileName) {
		Object oldValue = getOutputFileName();
		getListener().setOutputFileName(outputFileName);
		triggerChanged("outputFileName", oldValue, outputFileName);
	}

	public void setOutputFileNameCollision(String outputFileName) {
		Object oldValue = getOutputFileNameCollision();
		// As with the error collision setter, this writes only the collision property and leaves
		// the value set by setOutputFileName untouched.
		getListener().setOutputFileNameCollision(outputFileName);
		triggerChanged("outputFileNameCollision", oldValue, outputFileName);
	}

	public void setOutputMarker(String marker) {
		Object oldValue = getOutputMarker();
		getListener().setOutputMarker(marker);
		triggerChanged("outputMarker", oldValue, marker);
	}

	public void setPacketGlobalErrorHandling(boolean flag) {
		Object oldValue = isPacketGlobalErrorHandling();
		getListener().setPacketGlobalErrorHandling(flag);
		triggerChanged("packetGlobalErrorHandling", oldValue, flag);
	}

	public void setPacketLogFileName(String fileName) {
		Object oldValue = getPacketLogFileName();
		getListener().setPacketLogFileName(fileName);
		triggerChanged("packetLogFileName", oldValue, fileName);
	}

	public void setPacketMarker(String marker) {
		Object oldValue = getPacketMarker();
		getListener().setPacketMarker(marker);
		triggerChanged("packetMarker", oldValue, marker);
	}

	public void setRetryDelay(int milli) {
		// No range check happens here, so zero or negative milliseconds pass to the listener and
		// into the event unchanged.
		Object oldValue = getRetryDelay();
		getListener().setRetryDelay(milli);
		triggerChanged("retryDelay", oldValue, milli);
	}

	public void setRootDir(String rootDir) {
		Object oldValue = getRootDirName();
		// Only the root property is written and only a rootDir event fires. This setter does not
		// touch the other directory properties.
		getListener().setRootDirName(rootDir);
		triggerChanged("rootDir", oldValue, rootDir);
	}

	/**
	 * The listener starts with true, as set in createListener.
	 */
	public void setScanSubDir(boolean flag) {
		Object oldValue = isScanSubDir();
		getListener().setScanSubDir(flag);
		triggerChanged("scanSubDir", oldValue, flag);
	}

	public void setTempDir(String tempDir) {
		Object oldValue = getTempDirName();
		getListener().setTempDirName(tempDir);
		triggerChanged("tempDir", oldValue, tempDir);
	}

	public void setTestDelay(int milli) {
		Object oldValue = getTestDelay();
		getListener().setTestDelay(milli);
		triggerChanged("testDelay", oldValue, milli);
	}

	public void setTransparentExtension(String extension) {
		Object oldValue = getTransparentExtension();
		getListener().setTransparentExtension(extension);
		triggerChanged("transparentExtension", oldValue, extension);
	}

	public void setTransparentFiles(boolean flag) {
		Object oldValue = isTransparentFiles();
		// Only this flag changes. transparentExtension and transparentPattern keep their values
		// and fire no event of their own.
		getListener().setTransparentFiles(flag);
		triggerChanged("transparentFiles", oldValue, flag);
	}

	public void setTransparentPattern(String pattern) {
		Object oldValue = getTransparentPattern();
		// The pattern goes to the listener as given, and this setter does no syntax check of its
		// own.
		getListener().setTransparentPattern(pattern);
		triggerChanged("transparentPattern", oldValue, pattern);
	}

}

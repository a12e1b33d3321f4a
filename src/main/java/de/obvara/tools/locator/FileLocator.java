/*
 * Implements each locator operation directly on one file fixed at construction; each call to a
 * stream getter opens a new stream, which the caller closes.
 */
package de.obvara.tools.locator;

import de.obvara.tools.file.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A locator for a file.
 */
public class FileLocator implements ILocator {

	private final File file;

	public FileLocator(File file) {
		this.file = file;
	}

	public FileLocator(String path) {
		this(new File(path));
	}

	@Override
	public void delete() throws IOException {
		FileTools.delete(file);
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public long getLength() {
		// File.length gives 0 for a missing file, as the locator contract asks.
		return file.length();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// FileOutputStream truncates an existing file, so writing replaces its old content.
		return new FileOutputStream(file);
	}

	@Override
	public String getPath() {
		return file.getPath();
	}
}

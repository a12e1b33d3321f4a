package de.obvara.tools.http.httpcomponents;

import java.io.File;

import org.apache.http.entity.ContentType;

/**
 * An httpcore file entity that tells its file, so the file name can be offered to the client.
 */
public class FileEntity extends org.apache.http.entity.FileEntity {

	public FileEntity(File file, ContentType contentType) {
		super(file, contentType);
	}

	public File getFile() {
		return file;
	}
}

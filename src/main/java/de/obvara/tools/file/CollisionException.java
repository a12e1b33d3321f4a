package de.obvara.tools.file;

import java.io.IOException;

/**
 * A file would be overwritten by a move that was asked to detect collisions.
 */
public class CollisionException extends IOException {

	private static final long serialVersionUID = 1L;

	public CollisionException(String message) {
		super(message);
	}
}

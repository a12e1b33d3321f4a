package de.obvara.tools.file;

import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class FileTools {

	/**
	 * A lock taken on a directory with {@link FileTools#lock(File)}.
	 */
	public static class Lock {

		private final File file;

		private final RandomAccessFile raf;

		private final FileLock fileLock;

		private Lock(File file, RandomAccessFile raf, FileLock fileLock) {
			this.file = file;
			this.raf = raf;
			this.fileLock = fileLock;
		}

		/**
		 * Releases the lock and removes the lock file.
		 */
		public void release() {
			try {
				fileLock.release();
			} catch (IOException e) {
				// the channel is closed below anyway
			}
			try {
				raf.close();
			} catch (IOException e) {
				// nothing left to do
			}
			file.delete();
			synchronized (Held) {
				Held.remove(file);
			}
		}
	}

	/**
	 * The file in a directory that holds the directory's lock.
	 */
	private static final String LOCK_FILE_NAME = "directory.lock"; //$NON-NLS-1$

	/**
	 * The lock files held by this process. They are not opened again while held, because closing
	 * another channel on a file may drop the process's lock on it.
	 */
	private static final Set<File> Held = new HashSet<File>();

	/**
	 * Makes sure dir is a directory: a missing one is created if create is set, and it must be
	 * readable (read) and writable (write).
	 */
	public static void checkDirectory(File dir, boolean create, boolean read, boolean write)
			throws IOException {
		if (!dir.exists()) {
			if (!create) {
				throw new IOException("directory '" + dir.getPath() + "' does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Files.createDirectories(dir.toPath());
		}
		if (!dir.isDirectory()) {
			throw new IOException("'" + dir.getPath() + "' is not a directory"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (read && !dir.canRead()) {
			throw new IOException("directory '" + dir.getPath() + "' is not readable"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (write && !dir.canWrite()) {
			throw new IOException("directory '" + dir.getPath() + "' is not writable"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Makes sure the directory named dirName is a directory, as {@link #checkDirectory(File,
	 * boolean, boolean, boolean)} does.
	 */
	public static void checkDirectory(String dirName, boolean create, boolean read, boolean write)
			throws IOException {
		checkDirectory(new File(dirName), create, read, write);
	}

	/**
	 * Creates dir and its missing parents; an existing directory is kept.
	 *
	 * @throws IOException
	 *             if dir is not a directory afterwards
	 */
	public static void mkdirs(File dir) throws IOException {
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("can't create directory '" + dir.getPath() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Creates file (and its parent directories) as an empty file; an existing file is truncated.
	 */
	public static void createEmptyFile(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		new FileOutputStream(file).close();
	}

	/**
	 * A new empty file in the temp directory of the shared file environment (or the system's temp
	 * directory), its name made from name with a unique part before the extension.
	 */
	public static File createTempFile(String name) throws IOException {
		IFileEnvironment environment = FileEnvironment.get();
		File dir = null;
		if (environment != null && environment.getTempDir() != null) {
			dir = environment.getTempDir();
			Files.createDirectories(dir.toPath());
		}
		String prefix = name;
		String suffix = null;
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			prefix = name.substring(0, index);
			suffix = name.substring(index);
		}
		return File.createTempFile(prefix, suffix, dir);
	}

	/**
	 * Deletes file if it exists.
	 */
	public static void delete(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Deletes the files in dir that were last modified more than timeToLive milliseconds ago. With
	 * recursive, subdirectories are cleaned as well and removed when they are left empty and had
	 * not been modified within timeToLive. Files that can't be deleted are skipped.
	 */
	public static void deleteAfter(File dir, long timeToLive, boolean recursive) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long limit = System.currentTimeMillis() - timeToLive;
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					// taken before the cleanup below changes it
					long modified = file.lastModified();
					deleteAfter(file, timeToLive, true);
					String[] rest = file.list();
					if (rest != null && rest.length == 0 && modified < limit) {
						file.delete();
					}
				}
			} else if (file.lastModified() < limit) {
				file.delete();
			}
		}
	}

	/**
	 * The name of file without its extension ("a.tar.gz" gives "a.tar", ".profile" and "a" are
	 * kept whole).
	 */
	public static String getBaseName(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index <= 0) {
			return name;
		}
		return name.substring(0, index);
	}

	/**
	 * The extension of file without the dot, "" if it has none (see {@link #getBaseName(File)}).
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index <= 0) {
			return ""; //$NON-NLS-1$
		}
		return name.substring(index + 1);
	}

	/**
	 * True if dir is locked with {@link #lock(File)}, by this or another process.
	 */
	public static boolean isLocked(File dir) {
		File file = new File(dir, LOCK_FILE_NAME).getAbsoluteFile();
		synchronized (Held) {
			if (Held.contains(file)) {
				return true;
			}
		}
		if (!file.exists()) {
			return false;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) { //$NON-NLS-1$
			FileChannel channel = raf.getChannel();
			FileLock fileLock;
			try {
				fileLock = channel.tryLock();
			} catch (OverlappingFileLockException e) {
				// held within this process
				return true;
			}
			if (fileLock == null) {
				return true;
			}
			// a lock file left behind without a holder
			fileLock.release();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Locks dir by holding a lock on the file "directory.lock" in it until the lock is released.
	 *
	 * @throws IllegalStateException
	 *             if the directory is locked already
	 * @throws UncheckedIOException
	 *             if the lock file can't be written
	 */
	public static Lock lock(File dir) {
		File file = new File(dir, LOCK_FILE_NAME).getAbsoluteFile();
		synchronized (Held) {
			if (Held.contains(file)) {
				throw new IllegalStateException("directory '" + dir.getPath() + "' is locked"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return basicLock(dir, file);
		}
	}

	private static Lock basicLock(File dir, File file) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw"); //$NON-NLS-1$
			FileLock fileLock;
			try {
				fileLock = raf.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				fileLock = null;
			}
			if (fileLock == null) {
				raf.close();
				throw new IllegalStateException("directory '" + dir.getPath() + "' is locked"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Held.add(file);
			return new Lock(file, raf, fileLock);
		} catch (IOException e) {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ignore) {
					// the first failure is reported
				}
			}
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * path resolved against base: an empty path gives base, an absolute path is taken as it is.
	 */
	public static File resolvePath(File base, String path) {
		if (path == null || path.isEmpty()) {
			return base;
		}
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(base, path);
	}

	/**
	 * path without leading and trailing whitespace; null stays null.
	 */
	public static String trimPath(String path) {
		if (path == null) {
			return null;
		}
		return path.trim();
	}

	private FileTools() {
	}
}

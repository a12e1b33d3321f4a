package de.obvara.tools.file;

import de.obvara.tools.attachment.Attachment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attachment files of a master file. With attachment extensions "arw,txt", the attachments of
 * "basefile.pdf" are "basefile.arw" and "basefile.txt" in the same directory. Names are compared
 * ignoring case.
 */
public class FileAttachmentTools {

	private static final Logger Log = LoggerFactory.getLogger(FileAttachmentTools.class);

	/**
	 * The attachment files of master found in files, in the order of the extensions.
	 */
	public static List<File> createAttachments(File master, File[] files, String extensions) {
		List<File> result = new ArrayList<File>();
		for (String extension : splitExtensions(extensions)) {
			File file = find(files, FileTools.getBaseName(master) + "." + extension); //$NON-NLS-1$
			if (file != null) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Deletes the files of attachments (those attached as a File); a file that can't be deleted is
	 * logged and skipped.
	 */
	public static void deleteAttachments(List<Attachment> attachments) {
		for (Attachment attachment : attachments) {
			if (!(attachment.getAttached() instanceof File)) {
				continue;
			}
			File file = (File) attachment.getAttached();
			try {
				FileTools.delete(file);
			} catch (IOException e) {
				Log.warn("deleting attachment '" + file.getPath() + "' failed (" + e + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * True if files holds an attachment of master for every extension; always true without
	 * extensions.
	 */
	public static boolean existsAttachments(File master, File[] files, String extensions) {
		for (String extension : splitExtensions(extensions)) {
			if (find(files, FileTools.getBaseName(master) + "." + extension) == null) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	/**
	 * True if the extension of file is one of the attachment extensions; always false without
	 * extensions.
	 */
	public static boolean isAttachment(File file, String extensions) {
		String extension = FileTools.getExtension(file);
		for (String attachmentExtension : splitExtensions(extensions)) {
			if (attachmentExtension.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves (or, without deleteSource, copies) the files of attachments (those attached as a File)
	 * from beside work to beside target, see {@link #getTarget(File, File, File)}. Existing files
	 * are overwritten. The attachments themselves are left unchanged.
	 */
	public static void moveAttachments(File work, List<Attachment> attachments, File target, boolean deleteSource)
			throws IOException {
		for (Attachment attachment : attachments) {
			if (!(attachment.getAttached() instanceof File)) {
				continue;
			}
			File file = (File) attachment.getAttached();
			if (!file.exists()) {
				continue;
			}
			transfer(file, getTarget(work, file, target), deleteSource);
		}
	}

	/**
	 * Where the file that goes with master goes when master goes to masterTarget: to the same
	 * place relative to masterTarget's directory as it had relative to master's directory. A name
	 * that starts with master's base name and a '.' takes the base name of masterTarget instead,
	 * so "a.arw" of "a.pdf" goes with "a.1.pdf" as "a.1.arw".
	 */
	static File getTarget(File master, File file, File masterTarget) {
		File dir = masterTarget.getParentFile();
		File sourceDir = master.getAbsoluteFile().getParentFile();
		File parent = file.getAbsoluteFile().getParentFile();
		if (sourceDir != null && parent != null) {
			String relative = sourceDir.toPath().relativize(parent.toPath()).toString();
			if (!relative.isEmpty() && !relative.startsWith("..")) { //$NON-NLS-1$
				dir = new File(dir, relative);
			}
		}
		String name = file.getName();
		String baseName = FileTools.getBaseName(master);
		if (name.startsWith(baseName + ".")) { //$NON-NLS-1$
			name = FileTools.getBaseName(masterTarget) + name.substring(baseName.length());
		}
		return new File(dir, name);
	}

	/**
	 * Moves (deleteSource) or copies file to target, replacing an existing target and creating
	 * missing directories.
	 */
	static void transfer(File file, File target, boolean deleteSource) throws IOException {
		if (file.getAbsoluteFile().equals(target.getAbsoluteFile())) {
			return;
		}
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		if (deleteSource) {
			Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static File find(File[] files, String name) {
		for (File file : files) {
			if (file.getName().equalsIgnoreCase(name)) {
				return file;
			}
		}
		return null;
	}

	private static List<String> splitExtensions(String extensions) {
		List<String> result = new ArrayList<String>();
		if (extensions == null) {
			return result;
		}
		for (String extension : extensions.split(",")) { //$NON-NLS-1$
			extension = extension.trim();
			if (!extension.isEmpty()) {
				result.add(extension);
			}
		}
		return result;
	}

	private FileAttachmentTools() {
	}
}

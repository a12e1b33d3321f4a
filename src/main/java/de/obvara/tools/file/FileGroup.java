package de.obvara.tools.file;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.functor.Args;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A master file and the attachments that go with it, found below a root directory.
 */
public class FileGroup {

	private File root;

	private File master;

	private final List<Attachment> attachments = new ArrayList<Attachment>();

	public FileGroup(File root, File master) {
		this.root = root;
		this.master = master;
	}

	/**
	 * Deletes the master and the attachment files.
	 */
	public void delete() throws IOException {
		FileTools.delete(master);
		for (Attachment attachment : attachments) {
			if (attachment.getAttached() instanceof File) {
				FileTools.delete((File) attachment.getAttached());
			}
		}
	}

	/**
	 * The attachments (the live list).
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public File getMaster() {
		return master;
	}

	public File getRoot() {
		return root;
	}

	/**
	 * Moves (deleteSource) or copies the group to targetDir. The master's new name is template,
	 * evaluated with "file" naming the master ("${file.name}", "${file.basename}",
	 * "${file.extension}") and every other tag resolved by evaluator; a relative result lies below
	 * targetDir. The attachment files follow the master, see
	 * {@link FileAttachmentTools#moveAttachments(File, List, File, boolean)}. Files that no longer
	 * exist are skipped.
	 * <p>
	 * Afterwards targetDir is the root, the master is the moved file, and each moved attachment is
	 * replaced in the list by a new attachment for the moved file (the old one still names the
	 * old file). With deleteSubdirs, the source directories below the old root that the move left
	 * empty are deleted.
	 *
	 * @throws CollisionException
	 *             with collisionDetect, if a target file exists already; nothing is moved then.
	 *             Without collisionDetect existing files are overwritten.
	 */
	public void move(File targetDir, String template, IStringEvaluator evaluator, boolean deleteSource,
			boolean deleteSubdirs, boolean collisionDetect) throws IOException {
		File masterTarget = FileTools.resolvePath(targetDir, FileTools.trimPath(evaluate(template, evaluator)));
		List<File> sources = new ArrayList<File>();
		List<File> targets = new ArrayList<File>();
		if (master.exists()) {
			sources.add(master);
			targets.add(masterTarget);
		}
		for (Attachment attachment : attachments) {
			if (attachment.getAttached() instanceof File && ((File) attachment.getAttached()).exists()) {
				File file = (File) attachment.getAttached();
				sources.add(file);
				targets.add(FileAttachmentTools.getTarget(master, file, masterTarget));
			}
		}
		if (collisionDetect) {
			for (int i = 0; i < targets.size(); i++) {
				File target = targets.get(i);
				if (target.exists() && !target.getAbsoluteFile().equals(sources.get(i).getAbsoluteFile())) {
					throw new CollisionException("file '" + target.getPath() + "' exists"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		for (int i = 0; i < sources.size(); i++) {
			FileAttachmentTools.transfer(sources.get(i), targets.get(i), deleteSource);
		}

		File oldRoot = root;
		if (sources.contains(master)) {
			master = masterTarget;
		}
		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);
			int index = sources.indexOf(attachment.getAttached());
			if (index >= 0) {
				attachments.set(i, attachment.relocate(targets.get(index)));
			}
		}
		root = targetDir;
		if (deleteSource && deleteSubdirs) {
			for (File source : sources) {
				deleteEmptyDirs(source.getAbsoluteFile().getParentFile(), oldRoot.getAbsoluteFile());
			}
		}
	}

	/**
	 * Deletes dir and its parents while they are empty and below root.
	 */
	private void deleteEmptyDirs(File dir, File root) {
		while (dir != null && !dir.equals(root) && dir.toPath().startsWith(root.toPath())) {
			if (!dir.delete()) {
				return;
			}
			dir = dir.getParentFile();
		}
	}

	private String evaluate(String template, IStringEvaluator evaluator) throws IOException {
		IStringEvaluator resolver = MapResolver.createStrict().put("file", new FilenameResolver(master)); //$NON-NLS-1$
		try {
			return String.valueOf(TaggedStringEvaluator.decorate(resolver, evaluator).evaluate(template, Args.create()));
		} catch (EvaluationException e) {
			throw new IOException("can't evaluate '" + template + "' (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}

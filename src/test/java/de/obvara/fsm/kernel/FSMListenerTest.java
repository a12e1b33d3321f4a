/*
 * Builds a ULS servlet container by hand for each test, with one servlet mapped to every path that
 * records each file's name and content in handled and throws for names starting with "bad". An
 * FSMListener configured from a monitor element is attached to it. Before each test the shared
 * file environment is replaced so that every call on it returns the temp root, and in, out, err
 * and temp are resolved below it. Each test writes input files, calls start() with extra settings
 * given as name and value pairs, and polls with await() until the folders settle; tearDown() stops
 * the container.
 */
package de.obvara.fsm.kernel;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;
import de.obvara.uls.container.ULSServletConfig;
import de.obvara.uls.container.ULSServletContainer;
import de.obvara.uls.container.ULSServletContext;
import de.obvara.uls.container.ULSServletMap;
import de.obvara.uls.kernel.ULSListener;

import jakarta.servlet.GenericServlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;

/**
 * The folder monitor as the program runs it: an FSMListener configured from an element, in a ULS
 * servlet container whose servlet records each file it is handed (and fails on names starting
 * with "bad"), polling temp folders every second.
 */
class FSMListenerTest {

	/**
	 * JUnit gives each test a fresh folder.
	 */
	@TempDir
	File root;

	/** file names handed to the servlet, with the content it read */
	private final Map<String, String> handled = new ConcurrentHashMap<>();

	private ULSServletContainer container;

	private FSMListener listener;

	@BeforeEach
	void setUp() {
		// the program's environment (001 FileEnvironmentInitializer): every directory is root
		FileEnvironment.setShared((IFileEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFileEnvironment.class }, (proxy, method, args) -> root));
	}

	@AfterEach
	void tearDown() {
		container.stop();
	}

	@Test
	void takesFilesByExtensionPatternAndExcludeAndMovesTransparentFilesUnprocessed() throws Exception {
		write("in/scan1.pdf", "s1");
		write("in/SCAN2.TIF", "s2");
		write("in/other.pdf", "o");
		write("in/scan-draft.pdf", "d");
		write("in/scan3.doc", "s3");
		write("in/scan4.txt", "t");
		// ".pdf; .tif" matches regardless of case, so SCAN2.TIF is taken; scan* skips other.pdf,
		// *draft* skips scan-draft.pdf, and scan3.doc has no listed extension; scan4.txt is
		// transparent and is moved to out without reaching the servlet.
		start("monitorExtension", ".pdf; .tif", "monitorPattern", "scan*", "monitorExcludePattern", "*draft*",
				"transparentFiles", "true", "transparentExtension", ".txt");

		// The out count alone is not enough, so idle() also waits until the root packet is empty
		// before the checks.
		await(() -> files("out").size() == 3 && idle());
		assertThat(handled).containsOnlyKeys("scan1.pdf", "SCAN2.TIF");
		assertThat(files("out")).containsExactlyInAnyOrder("scan1.pdf", "SCAN2.TIF", "scan4.txt");
		assertThat(files("in")).containsExactlyInAnyOrder("other.pdf", "scan-draft.pdf", "scan3.doc");
	}

	@Test
	void waitsUntilAFileStopsChanging() throws Exception {
		File file = write("in/growing.pdf", "0");
		// Appends one digit every 100 ms for about 0.9 seconds; testDelay 300 is longer than that
		// gap, so the file is taken only after it stops changing and the servlet reads all ten
		// digits.
		Thread writer = new Thread(() -> {
			try {
				for (int i = 1; i < 10; i++) {
					Thread.sleep(100);
					Files.writeString(file.toPath(), String.valueOf(i), StandardOpenOption.APPEND);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		// The listener starts after the writer, while the file is still growing.
		start("testDelay", "300");

		await(() -> files("out").contains("growing.pdf"));
		writer.join();
		assertThat(handled).containsEntry("growing.pdf", "0123456789");
	}

	@Test
	void aMarkerOpensAPacketOfTheFilesBesideIt() throws Exception {
		write("in/ready/a.pdf", "a");
		write("in/ready/job.mrk", "");
		write("in/waiting/c.pdf", "c");
		// The marker regex matches job.mrk, and scanSubDir makes the subfolders part of the scan;
		// ready has a marker so its packet leaves, while waiting has none so c.pdf stays.
		start("packetMarker", ".*\\.mrk", "scanSubDir", "true");

		// An empty packet list means the ready packet has finished.
		await(() -> files("out/ready").size() == 2 && listener.getPackets().isEmpty());
		// the marker itself travels with the packet but is not handed to the servlet
		assertThat(files("out/ready")).containsExactlyInAnyOrder("a.pdf", "job.mrk");
		assertThat(handled).containsOnlyKeys("a.pdf");
		assertThat(files("in/waiting")).containsExactly("c.pdf");

		// A marker in waiting releases c.pdf on the next poll, and the marker travels along.
		write("in/waiting/go.mrk", "");
		await(() -> files("out/waiting").size() == 2);
		assertThat(handled).containsOnlyKeys("a.pdf", "c.pdf");
	}

	@Test
	void eachPacketLogHoldsItsOwnPacketOnly() throws Exception {
		write("in/a/a.pdf", "a");
		write("in/a/a.mrk", "");
		write("in/b/b.pdf", "b");
		write("in/b/b.mrk", "");
		start("packetMarker", ".*\\.mrk", "scanSubDir", "true", "packetLogFile", "packet.log");

		await(() -> files("out/a").size() == 3 && files("out/b").size() == 3 && listener.getPackets().isEmpty());
		// Each subfolder's packet writes its own packet.log into its out folder, and neither log
		// may mention the other packet.
		assertThat(read("out/a/packet.log")).contains("created at \"a").doesNotContain("created at \"b");
		assertThat(read("out/b/packet.log")).contains("created at \"b").doesNotContain("created at \"a");
		// No appender may remain on the FSMPacket logger once the packets have ended.
		assertThat(((Logger) LoggerFactory.getLogger(FSMPacket.class)).iteratorForAppenders()).isExhausted();
	}

	@Test
	void namesOutputAndErrorFilesAndFallsBackToTheCollisionTemplate() throws Exception {
		write("out/x.pdf", "old");
		write("in/x.pdf", "new");
		write("in/sub/y.pdf", "y");
		write("in/bad.pdf", "b");
		start("scanSubDir", "true", "outputFilenameCollision",
				"${event.params.RELATIVEPATH}${file.basename}-2.${file.extension}");

		await(() -> files("out").size() == 3 && files("err").size() == 1 && idle());
		assertThat(read("out/x.pdf")).isEqualTo("old");
		assertThat(read("out/x-2.pdf")).isEqualTo("new");
		assertThat(read("out/sub/y.pdf")).isEqualTo("y");
		assertThat(read("err/bad.pdf")).isEqualTo("b");
		// Only the emptied sub folder is left in in.
		assertThat(files("in")).containsExactly("sub");
	}

	@Test
	void attachmentsWaitForAndTravelWithTheirMaster() throws Exception {
		write("out/doc.pdf", "old");
		write("in/doc.pdf", "d");
		write("in/doc.xml", "dx");
		write("in/lone.pdf", "l");
		// doc.xml shares its base name with doc.pdf, so it goes with its master to doc-2.xml
		// without reaching the servlet; lone.pdf stays in in, unhandled, until lone.xml is
		// written.
		start("attachmentExtension", "xml", "outputFilenameCollision", "${file.basename}-2.${file.extension}");

		await(() -> files("out").size() == 3 && idle());
		assertThat(handled).containsOnlyKeys("doc.pdf");
		assertThat(read("out/doc-2.pdf")).isEqualTo("d");
		assertThat(read("out/doc-2.xml")).isEqualTo("dx");
		assertThat(files("in")).containsExactly("lone.pdf");

		write("in/lone.xml", "lx");
		await(() -> files("out").size() == 5);
		assertThat(read("out/lone.xml")).isEqualTo("lx");
		assertThat(handled).containsOnlyKeys("doc.pdf", "lone.pdf");
	}

	@Test
	void cleansTheTempFolderAgainWhenReleasedAfterAHalt() throws Exception {
		// The file is written while the listener is halted and back-dated by two hours, so it
		// counts as old for deleteAfter 1 and only the cleanup after release() can remove it.
		start("tempDir", "temp", "deleteAfter", "1");
		listener.halt();
		File old = write("temp/old.pdf", "o");
		old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		listener.release();
		await(() -> !old.exists());
	}

	@Test
	void stopsWhileAPacketCleansUp() throws Exception {
		start();
		FSMPacket packet = listener.packetCreate(new File(root, "in"), "", null);
		Thread cleaner = new Thread(packet::markBuildDone);
		// Reflection reaches ULSListener's private lock field.
		Field lock = ULSListener.class.getDeclaredField("lock");
		lock.setAccessible(true);
		// the listener's lock is held, as by a stop, while the packet's cleanup reaches the listener
		synchronized (lock.get(listener)) {
			cleaner.start();
			// BLOCKED shows the cleanup thread is waiting on the lock held here, so the stop runs
			// while the packet's cleanup wants the listener, and the two must not deadlock.
			await(() -> cleaner.getState() == Thread.State.BLOCKED);
			container.stop();
		}
		cleaner.join();
		// Once the lock is released the cleanup completes: the packet is terminated and removed
		// from the listener.
		assertThat(packet.isTerminated()).isTrue();
		assertThat(listener.getPackets()).isEmpty();
	}

	private void start(String... settings) throws Exception {
		container = new ULSServletContainer();
		ULSServletContext context = container.createServletContext(root, "");
		ULSServletConfig config = context.createServletConfig();
		config.setServlet(new GenericServlet() {
			@Override
			public void service(ServletRequest request, ServletResponse response)
					throws ServletException, IOException {
				// The listener hands the file over as a request attribute; its content is recorded
				// before the "bad" check, so failed files appear in handled too.
				File file = (File) request.getAttribute("de.obvara.servlet.request.file");
				handled.put(file.getName(), Files.readString(file.toPath()));
				if (file.getName().startsWith("bad")) {
					throw new ServletException("bad file");
				}
			}
		});
		config.setServletName("recorder");
		context.addServletConfig(config);
		ULSServletMap map = context.createServletMap();
		map.setPattern("/*");
		map.setServletConfig(config);
		context.addServletMap(map);
		container.addServletContext(context);

		listener = new FSMListener();
		container.setListener(listener);
		listener.setRootDirName(root.getPath());
		IElement element = ElementFactory.get().createElement("monitor");
		element.setAttributeValue("monitorDir", "in");
		element.setAttributeValue("outputDir", "out");
		element.setAttributeValue("errorDir", "err");
		element.setAttributeValue("monitorDelay", "1");
		element.setAttributeValue("testDelay", "50");
		// These defaults apply to every test, and the settings are set after them so a test can
		// override any of them.
		element.setAttributeValue("deleteImmediately", "true");
		// settings alternates names and values, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2) {
			element.setAttributeValue(settings[i], settings[i + 1]);
		}
		listener.configure(element);
		container.start();
	}

	private boolean idle() {
		// No packet under the root packet means nothing is in progress.
		return listener.getRootPacket().size() == 0;
	}

	private File write(String path, String content) throws IOException {
		File file = new File(root, path);
		// mkdirs creates missing parent folders such as in/ready.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	private String read(String path) throws IOException {
		return Files.readString(new File(root, path).toPath());
	}

	private List<String> files(String path) {
		String[] names = new File(root, path).list();
		// list() gives null for a folder that does not exist yet, so await conditions can run
		// before out is created.
		return names == null ? List.of() : List.of(names);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 10 seconds, checking every 50 ms, and fails with "waiting for the monitor"
		// once the time is up.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertThat(System.currentTimeMillis()).as("waiting for the monitor").isLessThan(end);
			Thread.sleep(50);
		}
	}
}

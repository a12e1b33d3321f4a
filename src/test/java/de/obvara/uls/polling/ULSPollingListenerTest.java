/*
 * Tests ULSPollingListener through a subclass whose basicMonitor returns whatever the field polled
 * holds, so each test chooses what a poll finds. Events create their work file in the temporary
 * folder, and setHandler installs an IHandler that runs a lambda for each event. The listener is
 * configured from a 'monitor' element with output folder 'out' and file name 'done.txt'. One test
 * calls doMonitor directly, one runs a single event, and one starts the listener and waits for a
 * retry.
 */
package de.obvara.uls.polling;

import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;
import de.obvara.uls.kernel.IHandler;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSRequest;
import de.obvara.uls.kernel.ULSResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A polling listener whose poll returns the events the test lists. Each event works on a file of
 * that name in the root folder; the output goes to "out" as "done.txt".
 */
class ULSPollingListenerTest {

	@TempDir
	File root;

	/**
	 * volatile so a value written by the test thread is seen by whichever thread calls
	 * basicMonitor.
	 */
	private volatile List<ULSPollingEvent> polled = List.of();

	private ULSPollingListener listener;

	@BeforeEach
	void setUp() throws Exception {
		FileEnvironment.setShared((IFileEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IFileEnvironment.class }, (proxy, method, args) -> root));
		listener = new ULSPollingListener() {
			@Override
			protected Collection<ULSPollingEvent> basicMonitor() {
				return polled;
			}

			@Override
			protected String getMonitorLabel() {
				return "test";
			}
		};
		IElement element = ElementFactory.get().createElement("monitor");
		element.setAttributeValue("outputDir", "out");
		element.setAttributeValue("outputFilename", "done.txt");
		listener.configure(element);
	}

	@Test
	void aFileInWorkHoldsBackNoFileListedAfterIt() throws Exception {
		polled = List.of(new Event("a.txt"));
		// The first poll puts a.txt into work; the second lists a.txt again and then b.txt, which
		// must still become active.
		listener.doMonitor();
		polled = List.of(new Event("a.txt"), new Event("b.txt"));
		listener.doMonitor();
		assertThat(listener.activeContains(new Event("b.txt"))).isTrue();
	}

	@Test
	void theResultOfAProcessedFileGoesToTheOutputFolder() throws Exception {
		setHandler(event -> {
			File result = new File(root, "a.res");
			Files.writeString(result.toPath(), "result");
			// The attachment made from 'a.res' lands as 'out/done.res': the configured base name
			// 'done' with the result file's extension.
			AttachmentTools.addAttachments(List.of(new Attachment("result", result)));
		});
		// Runs the event on the test thread, without starting the listener.
		new Event("a.txt").run();
		assertThat(new File(root, "out/done.res")).hasContent("result");
	}

	@Test
	void anEventAnsweredWithStatus503RunsAgain() throws Exception {
		List<Integer> attempts = new CopyOnWriteArrayList<>();
		setHandler(event -> {
			attempts.add(event.getAttempt());
			if (attempts.size() == 1) {
				// Status 503 is set only on the first attempt; the listener then runs the same
				// event again as attempt 2.
				event.setStatus(503);
			}
		});
		polled = List.of(new Event("a.txt"));
		listener.start();
		try {
			// Waits up to five seconds for the second attempt, checking every 50 ms.
			long end = System.currentTimeMillis() + 5000;
			while (attempts.size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		} finally {
			// Stopped in finally so the listener stops even when the wait times out.
			listener.stop();
		}
		assertThat(attempts).containsExactly(1, 2);
	}

	private interface Handling {
		void handle(ULSEvent event) throws Exception;
	}

	private void setHandler(Handling handling) {
		listener.setHandler(new IHandler() {
			@Override
			public String getId() {
				return "test";
			}

			@Override
			public void handleEvent(ULSEvent event) throws Exception {
				handling.handle(event);
			}
		});
	}

	private class Event extends ULSPollingEvent {

		Event(String name) {
			super(listener, name);
		}

		@Override
		protected File createWorkFile() throws IOException {
			// The event's input is its name, used as the file name under root.
			File file = new File(root, (String) getInput());
			Files.writeString(file.toPath(), "input");
			return file;
		}

		@Override
		protected ULSRequest createRequest() {
			return new ULSRequest(this);
		}

		@Override
		protected ULSResponse createResponse() {
			return new ULSResponse(this);
		}
	}
}

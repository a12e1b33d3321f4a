/*
 * Runs the real Main on a free port with no license file on the class path and checks that the
 * start fails with an IllegalStateException whose message, and the captured log, say that no valid
 * license was found.
 */
package de.obvara.cloudsuite.gears.fsm.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class MainLicenseTest {

	@Test
	void startEndsInTheLicenseRefusal(CapturedOutput output) {
		assertThatThrownBy(() -> new Main().run(new String[] { "--server.port=0" }))
				.isInstanceOf(IllegalStateException.class)
				.hasMessageContaining("No valid license found")
				.hasMessageContaining("no license file at classpath:license.lic");
		assertThat(output).contains("No valid license found");
	}
}

/*
 * Handler for length-prefixed framing. Each request starts with a four-byte big-endian length and
 * a flag byte, and each response gets the same two-field prefix before its body.
 */
package de.obvara.uls.tcp.basic;

import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.http.HttpRequestHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RFC3161ProtocolHandler implements ITCPProtocolHandler {

	@Override
	public ULSServletRequest createRequest(TCPEvent event) {
		return new DefaultTCPServletRequest(event) {

			@Override
			protected void readPreamble(InputStream in, HttpRequestHeader header)
					throws IOException {
				DataInputStream din = new DataInputStream(in);
				// The length counts the flag byte plus the body, so a value below 1 cannot hold
				// the flag.
				int length = din.readInt();
				if (length < 1) {
					throw new IOException("expected 1 flag byte");
				}
				byte flags = din.readByte();
				flags &= 0x0ff;
				if (flags != 0) {
					throw new IOException("unsupported message type: " + flags);
				}
				// Example: a prefix length of 101 leaves a 100-byte body after the flag byte.
				int contentLength = length - 1;
				header.putIntHeader("content-length", contentLength);
				header.putHeader("Content-Type", "application/timestamp-query");
			}
		};
	}

	@Override
	public ULSServletResponse createResponse(TCPEvent event) {
		return new DefaultTCPServletResponse(event) {

			@Override
			protected void basicWritePreamble(OutputStream os)
					throws IOException {
				DataOutputStream dos = new DataOutputStream(os);
				// Example: a 200-byte body is announced as 201, which counts the flag byte written
				// next.
				int length = ((int) getContentLength()) + 1;
				int flags = 5;
				dos.writeInt(length);
				dos.writeByte(flags);
			}
		};
	}

}

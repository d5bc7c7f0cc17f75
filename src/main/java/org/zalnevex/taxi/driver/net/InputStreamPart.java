/*
 * Streams an upload into a multipart request from an InputStream, and reports the caller's
 * declared length, file name and binary transfer encoding to the multipart builder.
 */
package org.zalnevex.taxi.driver.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamPart extends org.apache.http.entity.mime.content.AbstractContentBody {
	private final long contentLength;
	private final InputStream inputStream;
	private final String fileName;

	public InputStreamPart(InputStream inputStream, long contentLength,
						   org.apache.http.entity.ContentType contentType, String fileName) {
		super(contentType);
		org.apache.http.util.Args.notNull(inputStream, "Input stream");
		this.inputStream = inputStream;
		this.contentLength = contentLength;
		this.fileName = fileName;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		org.apache.http.util.Args.notNull(outputStream, "Output stream");
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}
	}

	@Override
	public String getFilename() {
		return fileName;
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public long getContentLength() {
		return contentLength;
	}
}

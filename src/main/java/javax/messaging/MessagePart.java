/*
 * Each part owns a private byte array filled once at construction, either by draining a stream or
 * by copying a slice of an array, and not changed afterwards. The getters hand out a copy, a fresh
 * stream over the stored bytes, the length, or the metadata strings exactly as given.
 */
package javax.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android version of javax.messaging.MessagePart: a part of a message, its content held as bytes
 * with its MIME type, content id, location and encoding.
 */
public class MessagePart
{
	private byte[] content;
	private String mimeType, contentId, contentLocation, encoding;

	/**
	 * The stream is read to its end.
	 */
	public MessagePart(InputStream stream, String mimeType, String contentId, String contentLocation, String encoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads up to 4096 bytes per call and appends exactly n of them, so a short last read adds
		// no stale buffer bytes; the stream is not closed here.
		for (int n; (n = stream.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		content = out.toByteArray();
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.encoding = encoding;
	}
	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId, String contentLocation, String encoding) {
		content = new byte[length];
		// Copies the slice, so later changes to the caller's array do not reach the part; an
		// offset plus length past the array end throws.
		System.arraycopy(contents, offset, content, 0, length);
		this.mimeType = mimeType;
		this.contentId = contentId;
		this.contentLocation = contentLocation;
		this.encoding = encoding;
	}
	public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String encoding) {
		this(contents, 0, contents.length, mimeType, contentId, contentLocation, encoding);
	}
	public byte[] getContent2() {
		return content.clone();
	}
	public InputStream getContentAsStream2() {
		return new ByteArrayInputStream(content);
	}
	public String getContentID2() {
		return contentId;
	}
	public String getContentLocation2() {
		return contentLocation;
	}
	public String getEncoding2() {
		return encoding;
	}
	public int getLength2() {
		return content.length;
	}
	public String getMIMEType2() {
		return mimeType;
	}
}

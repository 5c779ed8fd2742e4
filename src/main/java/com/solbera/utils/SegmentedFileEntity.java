/*
 * Presents one byte range of a file as an Apache HttpClient entity. The constructor fixes the
 * start and length, and getContentLength clamps the range at the end of the file. getContent and
 * writeTo each open the file anew, skip to the start and deliver exactly that many bytes, so the
 * entity can report itself repeatable.
 */
package com.solbera.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class SegmentedFileEntity extends AbstractHttpEntity implements Cloneable {
	protected final static int READ_BUFFER_SIZE = 4096;
	protected final 	File file;
	protected 			long segmentStart;
	protected			long segmentLength;
	
	public SegmentedFileEntity( File file, String contentType, long segmentStart, long segmentLength ) {
		super();
		
		if ( file == null )
			throw new IllegalArgumentException("File may not be null");
		
		this.segmentStart = segmentStart;
		this.segmentLength = segmentLength;

		// The start must index an existing byte, from 0 to length-1, so an empty file always
		// throws. The length is not checked here; it is clamped later.
		if( ( segmentStart < 0 ) || ( segmentStart > file.length() - 1 ) ) {
			throw new IllegalArgumentException("Segment start out of bounds");
		}

		this.file = file;
		
		setContentType(contentType);
	}
	
	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		long actualLength;

		// Example: a 10,000-byte file with start 8,192 and length 4,096 reports 1,808 bytes.
		if ( segmentStart + segmentLength > file.length() ) {
			// Segment too large, stop at the end of the file
			actualLength = file.length() - segmentStart;
		} else {
			// Segment fits to file size
			actualLength = segmentLength;
		}

		return actualLength;
	}

	/**
	 * This streams only the segment bytes, the same bytes that writeTo sends.
	 */
	public InputStream getContent() throws IOException {
		final long length = getContentLength();
		FileInputStream instream = new FileInputStream( file );

		instream.skip(segmentStart);

		return new FilterInputStream( instream ) {
			private long remaining = length;

			public int read() throws IOException {
				if ( remaining <= 0 )
					return -1;
				int b = super.read();
				if ( b != -1 )
					remaining--;
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if ( len == 0 )
					return 0;
				if ( remaining <= 0 )
					return -1;
				// Never asks the file for more than remaining, so no read crosses the end of the
				// segment.
				int l = super.read(b, off, (int) Math.min(len, remaining));
				if ( l != -1 )
					remaining -= l;
				return l;
			}

			public long skip(long n) throws IOException {
				long s = super.skip(Math.min(n, remaining));
				remaining -= s;
				return s;
			}

			public int available() throws IOException {
				return (int) Math.min(super.available(), remaining);
			}
		};
	}

	public void writeTo(OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		int totalBytesRead = 0;
		FileInputStream instream = new FileInputStream( file );

		instream.skip(segmentStart);

		try {
			byte[] tmp = new byte[READ_BUFFER_SIZE];

			// Example: with length 5,000 and a 4,096-byte buffer, the first pass writes 4,096
			// bytes and the second at most 904. Reaching end of file before the content length,
			// for instance if the file shrinks, throws RuntimeException.
			while ( totalBytesRead < getContentLength() ) {
				int l = instream.read(tmp);

				if (l == -1)
					throw new RuntimeException("Failed to read bytes for segment");

				int bytesToWrite;
				
				if ( totalBytesRead + l <= segmentLength ) {
					// We can write everything read into this buffer
					bytesToWrite = l;
				} else {
					// We can write the last bytes from this buffer
					bytesToWrite = (int) ( segmentLength - totalBytesRead );
				}

				totalBytesRead += l;
				
				outstream.write(tmp, 0, bytesToWrite);
			}
			
			outstream.flush();
		} finally {
			instream.close();
		}
	}

	/**
	 * False because the content comes from a file that can be read again, not a one-shot stream.
	 */
	public boolean isStreaming() {
		return false;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

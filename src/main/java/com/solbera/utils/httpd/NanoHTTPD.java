/*
 * Serves HTTP requests on 127.0.0.1. The constructor binds the socket and starts the accept loop,
 * and each accepted socket is passed to handle(). handle() parses the request line, the query
 * string, the headers and, for a POST, the body, then calls serve() and writes the reply through
 * sendResponse(). The socket is closed in every case once handling ends. Response bodies are
 * streamed from an InputStream, which is closed after sending. stop() closes the server socket,
 * which makes accept throw and ends the loop; connection threads that are already running finish
 * on their own.
 */
package com.solbera.utils.httpd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Small embedded HTTP/1.0 server. It listens on the loopback interface; a daemon thread accepts
 * connections and each connection is handled on its own thread, one request per connection.
 * Subclasses override serve(); header names reach it lower-cased, and the query string (and an
 * url-encoded POST body) are decoded into parms. Without an override, files below wwwroot are
 * served.
 */
public class NanoHTTPD {

	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_HTML = "text/html";
	public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final File wwwroot;

	/**
	 * Opens the port and starts accepting; throws IOException when the port cannot be bound.
	 */
	public NanoHTTPD(int port, File wwwroot) throws IOException {
		this.wwwroot = wwwroot;
		// Up to 50 pending connections can queue; binding to the loopback address accepts clients
		// on this device only.
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread connection = new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						});
						// As daemon threads, connection handlers do not keep the VM alive.
						connection.setDaemon(true);
						connection.start();
					}
				} catch (IOException ioe) {
					// The socket was closed by stop().
				}
			}
		}, "NanoHTTPD-" + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Closes the server socket, which ends the accept thread.
	 */
	public void stop() {
		try {
			serverSocket.close();
			// join waits until the accept loop has seen the closed socket and exited; an
			// IOException from close is ignored.
			acceptThread.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Default handler: GET of a file below wwwroot.
	 */
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		// Any URI containing "..", such as "/a/../b", is refused before it is joined to wwwroot;
		// with no wwwroot, every request is refused.
		if (wwwroot == null || uri.contains("..")) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "403 Forbidden");
		}
		File file = new File(wwwroot, uri);
		if (!file.isFile()) {
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "404 Not Found");
		}
		try {
			// sendResponse closes the file stream once it has been copied to the client.
			Response response = new Response(HTTP_OK, MIME_DEFAULT_BINARY, new FileInputStream(file));
			response.addHeader("Content-Length", String.valueOf(file.length()));
			return response;
		} catch (IOException e) {
			return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "500 Internal Server Error");
		}
	}

	/**
	 * An HTTP response: status line text, mime type, body and extra headers.
	 */
	public class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();

		/**
		 * Unlike the text constructor, this one adds no Content-Length; the caller adds it when
		 * the length is known.
		 */
		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/**
		 * The text is sent UTF-8 encoded, with its Content-Length.
		 */
		public Response(String status, String mimeType, String txt) {
			this.status = status;
			this.mimeType = mimeType;
			byte[] bytes;
			try {
				bytes = txt.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// This falls back to the platform default charset.
				bytes = txt.getBytes();
			}
			this.data = new ByteArrayInputStream(bytes);
			addHeader("Content-Length", String.valueOf(bytes.length));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	private void handle(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			// ISO-8859-1 maps each byte to one char, so Content-Length can count chars.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String requestLine = reader.readLine();
			if (requestLine == null) {
				return;
			}
			StringTokenizer st = new StringTokenizer(requestLine);
			// Only the method and the URI are required, so "GET /x" with no HTTP version is
			// accepted.
			if (st.countTokens() < 2) {
				sendResponse(socket, new Response(HTTP_BADREQUEST, MIME_PLAINTEXT, "400 Bad Request"));
				return;
			}
			String method = st.nextToken().toUpperCase(Locale.US);
			String uri = st.nextToken();

			Properties parms = new Properties();
			// The query is split off before the path is decoded, so an encoded %3F stays part of
			// the path.
			int query = uri.indexOf('?');
			if (query >= 0) {
				decodeParms(uri.substring(query + 1), parms);
				uri = uri.substring(0, query);
			}
			uri = URLDecoder.decode(uri, "UTF-8");

			Properties header = new Properties();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					// Names are trimmed and lower-cased; a repeated header keeps its last value,
					// and lines with no colon, or with the colon first, are skipped.
					header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}

			if ("POST".equals(method)) {
				int length = 0;
				try {
					// A missing or non-numeric Content-Length gives 0, so no body is read.
					length = Integer.parseInt(header.getProperty("content-length", "0"));
				} catch (NumberFormatException e) {
				}
				char[] body = new char[length];
				int read = 0;
				// The loop reads until it has length chars or the stream ends; if a client
				// declares 10 and sends 6, only those 6 chars are decoded.
				while (read < length) {
					int n = reader.read(body, read, length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				String contentType = header.getProperty("content-type", "");
				if (contentType.startsWith("application/x-www-form-urlencoded")) {
					decodeParms(new String(body, 0, read), parms);
				}
			}

			// The files argument is always an empty Properties.
			Response response = serve(uri, method, header, parms, new Properties());
			if (response == null) {
				// A null from serve() is answered with a 500 response.
				response = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "500 Internal Server Error");
			}
			sendResponse(socket, response);
		} catch (IOException e) {
			// The client went away; nothing to answer.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void decodeParms(String query, Properties parms) throws UnsupportedEncodingException {
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			if (eq >= 0) {
				// Keys are trimmed but values are not, and later duplicates win: "a=1&b&a=2" gives
				// a=2 and b="".
				parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").trim(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} else {
				parms.put(URLDecoder.decode(pair, "UTF-8").trim(), "");
			}
		}
	}

	private static void sendResponse(Socket socket, Response response) throws IOException {
		// A new formatter is built on each call, so concurrent connection threads never share one
		// SimpleDateFormat instance.
		SimpleDateFormat gmtFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.0 ").append(response.status).append("\r\n");
		if (response.mimeType != null) {
			head.append("Content-Type: ").append(response.mimeType).append("\r\n");
		}
		// A Date is added only if the response has no "Date" header (the key is case-sensitive);
		// otherwise the loop below writes the response's own.
		if (response.header.getProperty("Date") == null) {
			head.append("Date: ").append(gmtFormat.format(new Date())).append("\r\n");
		}
		Enumeration<?> names = response.header.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			head.append(name).append(": ").append(response.header.getProperty(name)).append("\r\n");
		}
		// The socket is closed after this one response, so the client is told not to reuse the
		// connection.
		head.append("Connection: close\r\n\r\n");

		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes("UTF-8"));
		if (response.data != null) {
			try {
				byte[] buffer = new byte[4096];
				int n;
				// The data is copied in 4 KB chunks until read reports the end of the stream.
				while ((n = response.data.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				response.data.close();
			}
		}
		out.flush();
	}
}

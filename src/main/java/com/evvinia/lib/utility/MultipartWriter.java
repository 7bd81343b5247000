/*
 * Builds a multipart/form-data POST request body by hand. The constructor configures the
 * connection and opens its output stream; addFormField and addFilePart each write one part headed
 * by the boundary, and finish writes the closing delimiter and closes the stream, after which the
 * caller reads the response from connection.
 */
package com.evvinia.lib.utility;

import app.cache.StorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data POST body on a connection. After finish() the response is read
 * from connection.
 */
public class MultipartWriter {

    /**
     * Multipart headers and delimiters are separated by CRLF, not by a bare new line.
     */
    private static final String LINE = "\r\n";
    private final String boundary;
    private final OutputStream output;
    private final PrintWriter writer;
    public HttpURLConnection connection;

    /** chunkSize above 0 streams the body in chunks of that size; 0 buffers it. */
    public MultipartWriter(HttpURLConnection connection, int chunkSize) throws IOException {
        this.connection = connection;
        boundary = "----form" + Long.toHexString(System.currentTimeMillis());
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        // Chunked mode sends the body as it is written instead of buffering all of it to learn its
        // length.
        if (chunkSize > 0) connection.setChunkedStreamingMode(chunkSize);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, and request properties can no longer be set after
        // that, so every header is set first.
        output = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE);
        writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE);
        writer.append(LINE);
        writer.append(value == null ? "" : value).append(LINE);
        writer.flush();
    }

    public void addFilePart(String fieldName, StorageFile file) throws IOException {
        String fileName = file.getName();
        String type = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append(LINE);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE);
        writer.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE);
        writer.append("Content-Transfer-Encoding: binary").append(LINE);
        writer.append(LINE);
        // Text still buffered in the writer must reach the stream before the raw file bytes go
        // straight to output, or the part header would land after the data.
        writer.flush();
        InputStream input = file.openInputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            input.close();
        }
        writer.append(LINE);
        writer.flush();
    }

    // ends the body and closes the request stream
    public void finish() throws IOException {
        // The final delimiter is the boundary with "--" on both sides.
        writer.append("--").append(boundary).append("--").append(LINE);
        writer.flush();
        writer.close();
    }
}

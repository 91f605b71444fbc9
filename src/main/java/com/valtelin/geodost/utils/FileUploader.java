/*
 * Streams one local or picked file to a URL as a multipart/form-data POST, preceded by one text
 * part per form field. The constructor only stores the request. send chooses where to read the
 * file from, then writes the fields, the file part and the closing boundary in that order, and
 * only then reads the status. The input stream and the connection are released in every outcome.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one file with form fields as a single multipart/form-data POST.
 */
public class FileUploader {
	private String url, fileField, fileName, mimeType, filePath;
	private Hashtable<String, String> params;

	public FileUploader(String url, Hashtable<String, String> params, String fileField, String fileName, String mimeType, String filePath) {
		this.url = url;
		this.params = params;
		this.fileField = fileField;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.filePath = filePath;
	}

	/**
	 * The file is read from filePath when that names a file, else from the content URI of the
	 * picker's result, else by its name from the cache where Utils.cacheStoreThumb keeps camera
	 * pictures (Upload gives no path when external storage is not mounted). Any answer but 200
	 * throws.
	 */
	public void send(Context context, Intent data) throws IOException {
		// The sources are tried in the order described above and the first that resolves is used,
		// so a filePath that no longer names a file falls through to the picker's URI.
		InputStream file;
		if (!Utils.isStringEmpty(filePath) && new File(filePath).isFile())
			file = new FileInputStream(filePath);
		else if (data != null && data.getData() != null)
			file = context.getContentResolver().openInputStream(data.getData());
		else if (new File(Utils.getExternalCache(context), fileName).isFile())
			file = new FileInputStream(new File(Utils.getExternalCache(context), fileName));
		else
			throw new FileNotFoundException("No file for " + fileName);

		// A random UUID as the boundary makes it very unlikely to occur inside the field values or
		// the file's bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Chunked mode with the default chunk size streams the body instead of buffering the
			// whole file to learn its length.
			conn.setChunkedStreamingMode(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.writeBytes("--" + boundary + "\r\n");
				// Each field is a part of its own: a delimiter line, a header, a blank line, the
				// value in UTF-8, then a line end.
				out.writeBytes("Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n");
				out.write(param.getValue().getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n");
			out.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");
			byte[] buffer = new byte[8192];
			for (int n; (n = file.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// The closing delimiter carries two trailing dashes, and the CRLF before it ends the
			// file's bytes.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			// Closing the body sends it, and only after that does getResponseCode wait for the
			// server's answer.
			out.close();
			int status = conn.getResponseCode();
			if (status != 200)
				throw new IOException("Upload failed with status " + status);
		} finally {
			// This also runs when the status check throws, so a failed upload leaves no open file
			// or connection.
			file.close();
			conn.disconnect();
		}
	}
}

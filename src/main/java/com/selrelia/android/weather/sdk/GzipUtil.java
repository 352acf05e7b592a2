/*
 * Compression helpers in two formats. deflateString and inflateToString use Deflater and Inflater
 * with their default zlib-wrapped format on UTF-8 text. gzipCompress and gzipDecompress wrap byte
 * arrays in in-memory streams and hand them to compressStream and decompressStream, which copy
 * data in BUFFER_SIZE chunks through the gzip stream classes.
 */
package com.selrelia.android.weather.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class GzipUtil {
	/**
	 * Chunk size for each deflate call and for each stream read or write.
	 */
	public static final int BUFFER_SIZE = 1024;

	/**
	 * Returns null for null or empty input. The result holds the complete deflate stream for the
	 * UTF-8 input, however long that stream is.
	 */
	public static byte[] deflateString(final String str) {
		if (null == str || str.length() <= 0) {
			return null;
		}

		byte[] output = null;
		try {
			output = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] dataOutput = new byte[BUFFER_SIZE];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(output.length);
		Deflater compresser = new Deflater();

		compresser.setInput(output);
		// finish() must come before the loop so that deflate emits all remaining data and
		// finished() eventually turns true.
		compresser.finish();
		while (!compresser.finished()) {
			int count = compresser.deflate(dataOutput);
			bos.write(dataOutput, 0, count);
		}
		// Releases the Deflater's native memory; the returned array is already complete.
		compresser.end();
		return bos.toByteArray();
	}

	public static byte[] gzipCompress(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		compressStream(bais, baos);

		// The bytes are captured before closing, and closing a ByteArrayOutputStream does not
		// discard them.
		byte[] output = baos.toByteArray();
		baos.flush();
		baos.close();
		bais.close();
		return output;
	}

	public static byte[] gzipDecompress(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decompressStream(bais, baos);
		byte[] output = baos.toByteArray();
		baos.flush();
		baos.close();
		bais.close();
		return output;
	}

	public static void compressStream(InputStream is, OutputStream os)
			throws Exception {

		// Closing the gzip stream also closes os, so the caller's output stream is no longer
		// usable afterwards; is is left open.
		os.flush();

		GZIPOutputStream gos = new GZIPOutputStream(os);

		int count;
		byte data[] = new byte[BUFFER_SIZE];
		while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
			gos.write(data, 0, count);
		}

		gos.flush();
		// close writes the gzip trailer; without it the output could not be decompressed.
		gos.close();
	}

	public static void decompressStream(InputStream is, OutputStream os)
			throws Exception {

		GZIPInputStream gis = new GZIPInputStream(is);

		int count;
		byte data[] = new byte[BUFFER_SIZE];
		while ((count = gis.read(data, 0, BUFFER_SIZE)) != -1) {
			os.write(data, 0, count);
		}
		// Closing the gzip stream also closes is; os is left open for the caller.
		gis.close();
	}

	public static String inflateToString(byte[] input) {

		// Returns null for null or empty input. Otherwise it makes a single inflate call into a
		// buffer the length of the input and decodes the bytes produced as UTF-8.
		byte[] output = new byte[input != null ? input.length : 0];
		if (input == null || output.length == 0) {
			return null;
		}

		Inflater decompresser = null;
		try {
			decompresser = new Inflater();
			decompresser.setInput(input, 0, input.length);
			int resultLength = decompresser.inflate(output);
			decompresser.end();
			return new String(output, 0, resultLength, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Assembles the 44-byte RIFF/WAVE header that goes in front of PCM audio data. Callers set the
 * public fields, then toByteArray writes the RIFF, fmt and data chunk headers in that order, with
 * every number little-endian. No field is derived from another, so riffSize, byteRate, blockAlign
 * and dataSize are written exactly as set.
 */
package qiku.xtime.logic.voice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavHeader {
	
	public final char[] RIFF_ID = {'R','I','F','F'};
	public char[] WAVE_ID = {'W','A','V','E'};
	public char[] FMT_ID = {'f','m','t',' '};
	public char[] DATA_ID = {'d','a','t','a'};
	public int riffSize;
	public int fmtSize;
	public short audioFormat;
	public short channelCount;
	public int sampleRate;
	public int byteRate;
	public short blockAlign;
	public short bitsPerSample;
	public int dataSize;
	
	public byte[] toByteArray() throws IOException  {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeChars(out, RIFF_ID);
		writeInt(out,riffSize);
		writeChars(out, WAVE_ID);
		
		writeChars(out, FMT_ID);
		writeInt(out, fmtSize);
		writeShort(out, audioFormat);
		writeShort(out, channelCount);
		writeInt(out, sampleRate);
		writeInt(out, byteRate);
		writeShort(out, blockAlign);
		writeShort(out, bitsPerSample);
		
		writeChars(out, DATA_ID);
		writeInt(out, dataSize);
		
		out.flush();
		byte[] header = out.toByteArray();
		out.close();
		return header;
	}
	
	private void writeShort(ByteArrayOutputStream out, int i) throws IOException {
		byte[] bytes = new byte[2];
		// Arithmetic shifts pick out single bytes, low byte first: for 0x1234, bytes[0] is 0x34
		// and bytes[1] is 0x12.
		bytes[1] = (byte)(i << 16 >> 24);
		bytes[0] = (byte)(i << 24 >> 24);
		out.write(bytes);
	}
	
	private void writeInt(ByteArrayOutputStream out, int i) throws IOException {
		byte[] bytes = new byte[4];
		bytes[3] = (byte)(i >> 24);
		bytes[2] = (byte)(i << 8 >> 24);
		bytes[1] = (byte)(i << 16 >> 24);
		bytes[0] = (byte)(i << 24 >> 24);
		out.write(bytes);
	}
	
	private void writeChars(ByteArrayOutputStream out, char[] chars) {
		// Only the low 8 bits of each char are written, which is enough for the ASCII chunk ids.
		for (int i = 0; i < chars.length; i++)
			out.write(chars[i]);
	}

}

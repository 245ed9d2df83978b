package model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the character encoding of a text file.
 */
public class CharsetToolkit {

	/**
	 * Feeds the file to the detector, bufferLength bytes at a time, until it is sure or the file
	 * ends. Where it finds nothing (plain ASCII, say) or names a charset this platform lacks, the
	 * platform default is used.
	 */
	public static Charset guessEncoding(File file, int bufferLength) throws IOException {
		UniversalDetector detector = new UniversalDetector(null);
		byte[] buffer = new byte[bufferLength];
		InputStream in = new FileInputStream(file);
		try {
			int read;
			while ((read = in.read(buffer)) > 0 && !detector.isDone()) {
				detector.handleData(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		detector.dataEnd();
		String encoding = detector.getDetectedCharset();
		if (encoding != null && Charset.isSupported(encoding)) {
			return Charset.forName(encoding);
		}
		return Charset.defaultCharset();
	}
}

package ixsalin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class StringUtils {

	/** the stack trace of t, as text */
	public static String convertToString(Throwable t) {
		StringWriter s = new StringWriter();
		t.printStackTrace(new PrintWriter(s));
		return s.toString();
	}

	/** words are separated by white space */
	public static int countWords(String text) {
		return new StringTokenizer(text).countTokens();
	}
}

/*
 * Shared constants: empty arrays, single-byte control and whitespace sequences, and platform
 * values read from system properties once, when the class loads.
 */
package GaldeTor;

public class SystemInfo
{ 
	/**
	 * EmptyBytes
	 */
	public static final byte[] EMPTY_BYTES = new byte[] {};
	
	/**
	 * EmptyChars
	 */
	public static final char[] EMPTY_CHARS = new char[] {};
	
	/**
	 *  CarriageReturn --> \r
	 */
	public static final byte[] CR = new byte[] { 0x0d };
	
	/**
	 *  LineFeed --> \n
	 */
	public static final byte[] LF = new byte[] { 0x0a };
	
	/**
	 *  공백
	 */
	public static final byte[] SPACE = new byte[] { 0x20 };
	
	/**
	 *  탭
	 */
	public static final byte[] TAB = new byte[] { 0x09 };
	
	/**
	 *  CrLf
	 */
	public static final byte[] CRLF = new byte[] { 0x0d, 0x0a };
	
	/**
	 *  \r\n\r\n
	 */
	public static final byte[] CRLF_TWICE = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a };
		
	/**
	 *  파일 분리자 ( "/" or "\" )
	 */
	public static final String FILE_SEPARATOR = java.io.File.separator;

	/**
	 *  라인 분리자
	 */
	public static final String LINE_SEPARATOR = lineSeparator();
	/**
	 * Relies on LINE_SEPARATOR already being set, which holds because static fields are
	 * initialised in declaration order.
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = ByteUtil.toBytes(LINE_SEPARATOR);
	
	/**
	 *  JAVA 버젼명
	 */
	public static final String JAVA_VERSION_NAME = javaVersionName();
	
	/**
	 *  라인 분리자 (로컬 플랫폼)
	 */
	public static String lineSeparator()
	{
		// Falls back to CRLF when the property is missing.
		String value = System.getProperty("line.separator", "\r\n");
		return value;
	}
	
	/**
	 *  JAVA 버젼명
	 */
	public static String javaVersionName()
	{ 
		String value = System.getProperty("java.version", "1.1");
		int index = value.indexOf(".");
		// Only a leading "1." is dropped, up to the first dot: "1.8.0_292" gives "JDK8.0_292",
		// "17.0.2" gives "JDK17.0.2", and the default "1.1" gives "JDK1".
		value = "JDK" + (value.startsWith("1.") ? value.substring(index + 1) : value);
		return value;
	}
}

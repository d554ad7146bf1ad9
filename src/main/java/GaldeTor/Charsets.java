/*
 * Holds the charsets the codecs use and maps a SQL Server collation's locale id to a Java charset.
 * fromId picks a Windows code page from the id's primary language, turns that number into a Java
 * charset name, and falls back to windows-1252 when the platform lacks it.
 */
package GaldeTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets of the codecs.
 */
public class Charsets {
	/** BSON strings and names are UTF-8. */
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/** TDS text: names, SQL and NVARCHAR values. */
	public static final Charset UTF_16LE = StandardCharsets.UTF_16LE;

	public static final Charset ASCII = StandardCharsets.US_ASCII;

	/** Windows code page of each primary language of a Windows locale id (LCID); others use 1252. */
	private static final int[][] LCID_CODE_PAGES = {
		{0x05, 1250}, {0x0E, 1250}, {0x15, 1250}, {0x18, 1250}, {0x1A, 1250}, {0x1B, 1250}, {0x1C, 1250}, {0x24, 1250},
		{0x02, 1251}, {0x19, 1251}, {0x22, 1251}, {0x23, 1251}, {0x2F, 1251}, {0x3F, 1251}, {0x44, 1251},
		{0x08, 1253}, {0x1F, 1254}, {0x2C, 1254}, {0x43, 1254}, {0x0D, 1255}, {0x01, 1256}, {0x20, 1256}, {0x29, 1256},
		{0x25, 1257}, {0x26, 1257}, {0x27, 1257}, {0x2A, 1258}, {0x1E, 874}, {0x11, 932}, {0x12, 949},
	};

	/** The Windows charset of the language of a SQL Server collation's locale id. */
	public static Charset fromId(int lcid) {
		// The low 10 bits of an LCID are its primary language: 0x0419 gives 0x19, which the table
		// maps to 1251, so windows-1251.
		int language = lcid & 0x3FF;
		int codePage = 1252;
		if (language == 0x04) {
			// Chinese: Taiwan and Hong Kong use Big5, the others GBK
			codePage = (lcid & 0xFFFF) == 0x0404 || (lcid & 0xFFFF) == 0x0C04 ? 950 : 936;
		}
		// No language appears twice and Chinese is absent, so at most one entry matches and the
		// Chinese choice stands.
		for (int[] entry : LCID_CODE_PAGES) {
			if (entry[0] == language) {
				codePage = entry[1];
			}
		}
		// 932 and 936 take their Java names, 1250 and up windows-N, the rest x-windows-N, e.g. 950
		// gives x-windows-950.
		String name = codePage == 932 ? "windows-31j" : codePage == 936 ? "GBK" : codePage >= 1250 ? "windows-" + codePage
				: "x-windows-" + codePage;
		return Charset.isSupported(name) ? Charset.forName(name) : Charset.forName("windows-1252");
	}
}

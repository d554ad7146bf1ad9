/*
 * Interactive license installer. It works out where the license file goes and asks for name, email
 * and product key. It checks a non-trial key locally, then downloads license data from the license
 * server into that file, or into a writer set beforehand. The response is checked, and the result
 * is verified through checkMachineKey; if verification fails, the file is deleted.
 * setResponseReader must be called before install, because the prompts and the final key press
 * read from it.
 */
package cdata.jdbc.mongodb;

import GaldeTor.Messages;
import GaldeTor.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class mongodb2017LicenseInstaller extends LicenseManager {

	private BufferedReader responseReader = null;
	private Writer licenseWriter = null;

	public void setResponseReader(Reader reader) {
		responseReader = new BufferedReader(reader);
	}

	public void setLicenseWriter(Writer writer) {
		licenseWriter = writer;
	}
	
	/**
	 * Returns the path of the license file, placed next to the driver jar
	 * or at the root of the class folder.
	 */
	public String getLicenseFile() {
		String n = mongodb2017LicenseInstaller.class.getName().replace('.', '/');
		String className = mongodb2017LicenseInstaller.class.getResource("/" + n + ".class").getFile();

		int i = 0;
		// Removes the file: prefix that the file part of a jar resource URL carries, as in
		// file:/opt/x.jar!/pkg/Cls.class.
		if (className.startsWith("file:")) {
			i = 5;
		}

		// Inside a jar, the part before the ! is kept and the jar name is swapped for the license
		// name, so file:/opt/cdata.jdbc.mongodb.jar!/... becomes /opt/cdata.jdbc.mongodb.lic;
		// replaceAll treats the dots as regex wildcards.
		int bang = className.indexOf("!");
		if (bang > -1) {
			className = className.substring(i, bang).replaceAll("cdata.jdbc.mongodb.jar", "cdata.jdbc.mongodb.lic");
		} else {
			// In a class folder, the class path suffix is replaced, so
			// /build/classes/cdata/jdbc/mongodb/mongodb2017LicenseInstaller.class becomes
			// /build/classes/cdata.jdbc.mongodb.lic.
			className = className.substring(i).replaceAll("/" + n + ".class", "/" + "cdata.jdbc.mongodb.lic");
		}

		// Percent escapes in the URL path, such as %20, are turned back into characters so that
		// the File names a real path.
		return URLDecoder.decode(className);
	}
	
	public void install() {
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {

			String url = null;
			File outputFile = null;
			// Any failure locating the class resource ends the install here with a message, before
			// the user is prompted.
			try {
				outputFile = new File(getLicenseFile());
			} catch (Exception e) {
				System.out.println(Messages.format("Could not find {0}.jdbc.{1}.jar.", new Object[]{"Acme", "mongodb"}));
				return;
			}
			
			String p = "DGRCV";
			try {
				String nodeid = LicenseManager.LIC_GETNODEID();
				
				// The request URL grows as the user answers: product code and node id first, then
				// name and email, then either a trial flag or the key with the xset action.
				url = "http://lic.acme.example/lic/?" + "prod=" + p + buildParam("nodeid", nodeid);
				
				System.out.println("Please enter your name and email address:");
				String name = promptInput("Name");
				String email = promptInput("Email Address");

				System.out.println();			
				System.out.println("Please enter your Product Key:");
				System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
				String pk = promptInput("Product Key");
				url += buildParam("name", name);
				url += buildParam("email", email);

				// TRIAL in any letter case skips every local key check.
				if (pk.equalsIgnoreCase("TRIAL")) {
					url += buildParam("a", "itrial");
				} else {
					url += buildParam("sno", pk);

					String typeAhead = "";
					byte[] nodeid2 = (typeAhead + (char)0).getBytes();

					String typeAhead1 = "Crb1h12rqyalaz4u";
					// The array is one byte longer than the text, so it ends in a 0, and it is
					// transformed in place using two characters of the product code.
					byte[] nodePassword = new byte[typeAhead1.length() + 1];
					for (int i4 = 0; i4 < typeAhead1.length(); i4++) {
						nodePassword[i4] = (byte)typeAhead1.charAt(i4);
					}
					unmaskBytes(nodePassword, (byte)p.charAt(2), (byte)p.charAt(4));

					// The key gets a 0 terminator and is transformed in place, and pk is rebuilt
					// from the transformed bytes.
					byte[] firstKey = (pk + (char)0).getBytes();
					decodeBytes(firstKey, 0);
					pk = new String(firstKey);

					String trialKeyStart = "SURBV";
					byte[] trialKeyStartBytes = new byte[trialKeyStart.length() + 1];
					for (int i4 = 0; i4 < trialKeyStart.length(); i4++) {
						trialKeyStartBytes[i4] = (byte)trialKeyStart.charAt(i4);
					}
					decodeBytes(trialKeyStartBytes, 0);
					// trim also drops the trailing 0 byte, along with any other control characters
					// at the ends.
					trialKeyStart = new String(trialKeyStartBytes).trim();

					byte[] keyBytes = null;

					if (nodeid2[0] != 0 || firstKey[0] != 88) {
						keyBytes = firstKey;
					} else {
						// Keys shorter than 25 bytes, terminator included, are rejected before the
						// slicing below.
						if (firstKey.length < 25) {
							throw Messages.createException("LicenseException", "You must enter a valid Product Key in order to continue.",
								new Object[0]);
						}

						// Splits the key. For a 30-byte array ending in two zero bytes, q is 2.
						// Bytes 22 to 27 become the node id, and keyBytes gets 22 bytes: bytes 1
						// to 21, then a 0.
						nodeid2 = new byte[6 + 1];
						int q = 0;
						for (int j = firstKey.length - 1; j >= 0 && firstKey[j] == 0; j--) {
							q++;
						}

						int len = firstKey.length;
						System.arraycopy(firstKey, len-q-6, nodeid2, 0, 6);

						keyBytes = new byte[len - q - 6];
						keyBytes[len - q - 6 - 1] = 0;

						System.arraycopy(firstKey, 1, keyBytes, 0, len - q - 6 - 1);

						// pk drops its first character, to match keyBytes, which skips byte 0.
						if (pk.length() >= 1) {
							pk = pk.substring(1);
						}
					}

					boolean isTrial = false;
					// A key that contains the trial marker anywhere skips signature verification
					// but is still sent with the xset action.
					if (pk.indexOf(trialKeyStart) > -1) {
						isTrial = true;
					}

					byte[] publicKey = null;
					byte[] nodeidArray = null;
					int code = 0;

					if (!isTrial) {
						publicKey = keyBytes;
						nodeidArray = nodeid2;
						// A nonzero result is shown as a letter counted from A, so 1 gives B and 2
						// gives C.
						code = LIC_VERSIG(publicKey, new byte[0],
								nodeidArray, nodePassword);
						if (code != 0) {
							throw Messages.createException("LicenseException", "Invalid product key [code: {0} nodeid: {1}].",
								new Object[] {new Character((char) ('A' + code)), nodeid});
						}
					}

					url += buildParam("a", "xset");
				}
			} catch (Exception e) {
				// Input and validation failures end the install before any download, so no license
				// file is opened.
				System.out.println(Messages.format("Error validating user input: {0}", new Object[] {e.getMessage()}));
				System.out.println(Messages.format("Contact {0} for further help.", new Object[] {"support@acme.example"}));
				return;
			}

			try {
				System.out.println();
				System.out.println("Downloading license data...");
				
				// setup=true goes only on the download request; the URL printed for manual
				// activation lacks it.
				URL licenseUrl = new URL(url + buildParam("setup", "true"));
				reader = new BufferedReader(new InputStreamReader(licenseUrl.openStream()));
				if (licenseWriter != null) {
					writer = new PrintWriter(licenseWriter);
				} else {
					// The file is created or truncated only after the server stream has opened.
					writer = new PrintWriter(new FileWriter(outputFile));
				}

				String line = null;
				StringBuffer buffer = null;
				buffer = new StringBuffer();

				// Each line is written out as it arrives and also collected with a CRLF in front,
				// so the buffer starts with a line break.
				while ((line = reader.readLine()) != null) {
					writer.println(line);
					buffer.append("\r\n");
					buffer.append(line);
				}

				System.out.println("Verifying license data...");

				// anything other than a registry export is an error response: a code line followed by the message
				if (buffer.length() > 0 && buffer.indexOf("REGEDIT4") == -1) {
					int i;
					// Skips leading whitespace, then the first line and the breaks after it; the
					// rest becomes the error message. For "\r\n500\r\nBad key", the message is
					// "Bad key".
					for (i = 0; buffer.charAt(i) == '\r' || buffer.charAt(i) == '\n' || buffer.charAt(i) == '\t' ||
					buffer.charAt(i) == ' '; i++) {
						;
					}

					int j = i;
					while (buffer.charAt(j) != '\r' && buffer.charAt(j) != '\n') j++;

					while (buffer.charAt(j) == '\r' || buffer.charAt(j) == '\n') j++;
					String responseString = buffer.substring(j);

					throw new Exception(responseString);
				}
			} catch (Exception e) {
				// Network errors, write errors and server error texts all end up here and print
				// the manual activation URL.
				System.out.println(Messages.format("Error downloading license: {0}", new Object[] {e.getMessage()}));
				System.out.println(Messages.localize("\r\nPlease try to activate manually by going to:")); 
				System.out.println(url);
				System.out.println(Messages.format("Contact {0} for further help.", new Object[] {"support@acme.example"}));
				return;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
					}
				}
				// The writer is flushed and closed before the verification step below runs.
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			}

			int[] errorNumber = new int[1];
			String[] motd = new String[1];
			int[] ttl = new int[1];
			try {
				LicenseManager.checkMachineKey(0, null, errorNumber, motd, false, ttl);
				System.out.println(Messages.localize("License installation succeeded."));
				return;
			} catch (Exception x) {
				// The first slot of errorNumber is shown as a letter counted from A, so 0 gives A.
				char errorChar = (char)('A' + errorNumber[0]);
				System.out.println(Messages.formatWith("License verification failed [code: {0}]. Please try again.",
				                         new Character(errorChar)));
				System.out.println(Messages.format("Contact {0} for further help.",
				                         new Object[] {"support@acme.example"}));
				// Verification failure deletes the computed license path, even when the data went
				// to a writer set through setLicenseWriter.
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}
		}  finally {
			try {
				System.out.println();
				System.out.println("Press any key to exit...");
				// Waits for one key press on every path, early returns included; if responseReader
				// was never set, this throws a NullPointerException, which is not caught.
				responseReader.read();
			} catch (IOException ex) {
			}
		}
	}


	private String promptInput(String prompt) throws IOException {
		System.out.print(prompt + ": ");
		// Returns null once input ends; a null then fails later in the validation step, which
		// reports it as a validation error.
		return responseReader.readLine();
	}

	private String buildParam(String key, String value) throws IOException {
		// Values are URL-encoded as UTF-8, so spaces or an & in a name cannot break the query
		// string.
		return "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
	}

}

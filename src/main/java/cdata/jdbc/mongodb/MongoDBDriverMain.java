/*
 * Command-line entry point. The parsed options are checked in a fixed order: node id, build,
 * version, then license. The first one that matches runs alone and returns. If none matches, the
 * console runs with the parsed options. Any exception prints its message and exits with status -1.
 */
package cdata.jdbc.mongodb;

import GaldeTor.DriverConsole;
import GaldeTor.CommandLineOptions;
import GaldeTor.CommandLineParser;
import GaldeTor.LicenseManager;

import java.io.InputStreamReader;

public class MongoDBDriverMain {
  public static void main(String[] args) {
    try {
      CommandLineOptions options = CommandLineParser.parse(args);
      if (options.has(CommandLineParser.NODE_ID)) {
        // If the host name lookup fails, this initial value is used to compute the node id, and
        // the error is printed after the result.
        String machineKey = "00000000";
        Exception keyException = null;
        try {
          machineKey = LicenseManager.LIC_GETHOSTNAME();
        } catch (Exception ex) {
          keyException = ex;
        }
        String nodeId = LicenseManager.LIC_GETNODEID(machineKey);
        System.out.println("Hostname: " + machineKey + "\t" + "NodeId: " + nodeId);
        if (keyException != null) {
          System.out.println("Error getting hostname: " + keyException.getMessage());
        }
        return;
      }
      if (options.has(CommandLineParser.BUILD)) {
        System.out.println(6432);
        return;
      }
      if (options.has(CommandLineParser.VERSION)) {
        System.out.println("\r\nAcme JDBC Driver for MongoDB 2017"
          + " (Build: " + 17 + "." + 0 + "." + 6432 + ".0)\r\n" 
          + "Copyright (c) 2017 Acme Software, Inc. - All rights reserved.");
        return;
      }
      if (options.has(CommandLineParser.LICENSE)) {
        mongodb2017LicenseInstaller installer = new mongodb2017LicenseInstaller();
        // The installer reads its prompts and final key press from standard input.
        installer.setResponseReader(new InputStreamReader(System.in));
        installer.install();
        return;
      }
      CommandLineParser.run(new DriverConsole(), options, "Acme JDBC Driver For MongoDB 2017");
    } catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
      System.exit(-1);
    }
  }
}

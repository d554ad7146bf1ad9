package GaldeTor;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Launcher of the Kerberos KDC for tests, standing in for the network's KDC: Apache Kerby's
 * SimpleKdcServer (realm EXAMPLE.COM, host localhost) on a free 127.0.0.1 TCP port. It writes
 * its krb5.conf into its work dir (getWorkDir()).
 */
public class KdcLauncher {

  /** Starts a KDC in a new temporary work dir; the caller stops it. */
  public static SimpleKdcServer start() throws Exception {
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(Files.createTempDirectory("kdc").toFile());
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm("EXAMPLE.COM");
    // Only TCP on a random port, whereas a network KDC also answers UDP, usually on 88.
    kdc.setAllowUdp(false);
    try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      kdc.setKdcTcpPort(free.getLocalPort());
    }
    kdc.init();
    kdc.start();
    return kdc;
  }
}

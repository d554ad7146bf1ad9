package GaldeTor;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.bson.RawBsonDocument;

/**
 * Stands in for a MongoDB server (3.x to 5.0) where mongo-java-server cannot: it answers OP_GET_MORE
 * and SCRAM-SHA-1 logins. On 127.0.0.1, one connection: commands on $cmd get one reply document
 * (isMaster/buildinfo; saslStart/saslContinue for the user "user" with the password "pencil",
 * checked with BouncyCastle); any other OP_QUERY gets the documents {n: 1}, {n: 2} and cursor 7;
 * each OP_GET_MORE the next two documents, up to {n: total}, then cursor 0. Replies carry the
 * server's own ids (1001, 1002, ...) and the request's id as responseTo, as a real server does.
 */
public class GetMoreStandIn implements AutoCloseable {
  private final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
  private final int total;
  private int serverId = 1000;
  private int sent;

  public GetMoreStandIn(int total) throws IOException {
    this.total = total;
    Thread thread = new Thread(this::serve, "GetMoreStandIn");
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  private void serve() {
    try (Socket s = socket.accept()) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true) {
        byte[] header = new byte[16];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        byte[] body = new byte[h.getInt(0) - 16];
        in.readFully(body);
        String ns = new String(body, 4, indexOf(body, 4) - 4, "UTF-8");
        if (h.getInt(12) == 2004 && ns.endsWith(".$cmd")) {
          int at = indexOf(body, 4) + 9;
          reply(out, h.getInt(4), 0, command(new RawBsonDocument(body, at, body.length - at)));
        } else if (h.getInt(12) == 2004) {
          sent = 0;
          reply(out, h.getInt(4), 7, next(), next());
        } else {
          String a = next();
          reply(out, h.getInt(4), sent < total ? 7 : 0, sent < total ? new String[] { a, next() } : new String[] { a });
        }
      }
    } catch (IOException ex) {
      // the client closed the connection
    }
  }

  private String clientFirst;
  private String serverFirst;
  private byte[] salted;
  private int step;

  private String command(RawBsonDocument c) {
    if (c.containsKey("saslStart")) {
      clientFirst = new String(c.getBinary("payload").getData(), US_ASCII).substring(3);
      serverFirst = clientFirst.substring(clientFirst.indexOf(",r=") + 1) + "srv,s=AQID,i=4096";
      byte[] digest = new byte[16];
      MD5Digest md5 = new MD5Digest();
      md5.update("user:mongo:pencil".getBytes(US_ASCII), 0, 17);
      md5.doFinal(digest, 0);
      PKCS5S2ParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator(new SHA1Digest());
      pbkdf2.init(Hex.toHexString(digest).getBytes(US_ASCII), new byte[] { 1, 2, 3 }, 4096);
      salted = ((KeyParameter) pbkdf2.generateDerivedParameters(160)).getKey();
      step = 1;
      return sasl(serverFirst, false);
    } else if (c.containsKey("saslContinue") && step == 1) {
      String last = new String(c.getBinary("payload").getData(), US_ASCII);
      String message = clientFirst + "," + serverFirst + "," + last.substring(0, last.indexOf(",p="));
      byte[] clientKey = hmac(salted, "Client Key");
      byte[] stored = new byte[20];
      SHA1Digest sha1 = new SHA1Digest();
      sha1.update(clientKey, 0, 20);
      sha1.doFinal(stored, 0);
      byte[] proof = hmac(stored, message);
      for (int i = 0; i < 20; i++) {
        proof[i] ^= clientKey[i];
      }
      step = 2;
      return !Arrays.equals(proof, Base64.getDecoder().decode(last.substring(last.indexOf(",p=") + 3)))
          ? "{ok: 0.0, errmsg: 'Authentication failed.'}"
          : sasl("v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), message)), false);
    } else if (c.containsKey("saslContinue")) {
      return sasl("", true);
    }
    return "{ok: 1.0, maxWireVersion: 6, version: '4.0.0'}";
  }

  private static byte[] hmac(byte[] key, String text) {
    HMac mac = new HMac(new SHA1Digest());
    mac.init(new KeyParameter(key));
    byte[] data = text.getBytes(US_ASCII);
    mac.update(data, 0, data.length);
    byte[] out = new byte[20];
    mac.doFinal(out, 0);
    return out;
  }

  private static String sasl(String payload, boolean done) {
    return "{ok: 1.0, conversationId: 1, done: " + done + ", payload: {$binary: {base64: '" + Base64.getEncoder().encodeToString(payload.getBytes(US_ASCII)) + "', subType: '00'}}}";
  }

  private String next() {
    return "{n: " + (++sent) + "}";
  }

  private static int indexOf(byte[] data, int from) {
    while (data[from] != 0) {
      from++;
    }
    return from;
  }

  private void reply(OutputStream out, int responseTo, long cursorId, String... documents) throws IOException {
    byte[][] docs = new byte[documents.length][];
    int length = 36;
    for (int i = 0; i < docs.length; i++) {
      ByteBuffer b = RawBsonDocument.parse(documents[i]).getByteBuffer().asNIO();
      docs[i] = new byte[b.remaining()];
      b.get(docs[i]);
      length += docs[i].length;
    }
    ByteBuffer r = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    r.putInt(length).putInt(++serverId).putInt(responseTo).putInt(1).putInt(0).putLong(cursorId).putInt(0).putInt(docs.length);
    for (byte[] d : docs) {
      r.put(d);
    }
    out.write(r.array());
    out.flush();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}

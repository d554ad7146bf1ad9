package GaldeTor;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bson.*;
import org.bson.codecs.BsonDocumentCodec;

/**
 * Stands in for a MongoDB server (3.x to 5.0) in front of mongo-java-server (as MongoServerLauncher
 * starts it), which speaks neither OP_GET_MORE nor the logins. On 127.0.0.1, each client gets its
 * own connection to mongo-java-server: an OP_QUERY find becomes a find command (filter or $query,
 * $orderby, projection, skip, numberToReturn as batchSize), each OP_GET_MORE a getMore command on
 * that cursor, both answered as OP_REPLY with the server's cursor id; other commands are relayed as
 * they are. Batches hold at most batchSize documents (0: as the server sends them). The logins
 * (SCRAM-SHA-1, MONGODB-CR, PLAIN) are checked here against the user and password it is given.
 *
 * Usage: GetMoreStandIn port mongoPort user password [batchSize]
 */
public class GetMoreStandIn implements AutoCloseable {
  private final ServerSocket socket;
  private final int mongoPort;
  private final String user;
  private final String password;
  private final int batchSize;

  public GetMoreStandIn(int port, int mongoPort, String user, String password, int batchSize) throws IOException {
    this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.mongoPort = mongoPort;
    this.user = user;
    this.password = password;
    this.batchSize = batchSize;
    Thread thread = new Thread(this::accept, "GetMoreStandIn");
    thread.setDaemon(true);
    thread.start();
  }

  public static void main(String[] args) throws Exception {
    GetMoreStandIn standIn = new GetMoreStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3],
        args.length > 4 ? Integer.parseInt(args[4]) : 0);
    System.out.println("MongoDB stand-in listening on 127.0.0.1:" + standIn.getPort() + ", relaying to port " + args[1]);
    Thread.currentThread().join();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  private void accept() {
    try {
      while (true) {
        Socket client = socket.accept();
        Thread thread = new Thread(() -> new Session().serve(client), "GetMoreStandIn client");
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException ex) {
      // the stand-in was closed
    }
  }

  private static byte[] read(InputStream in) throws IOException {
    DataInputStream data = new DataInputStream(in);
    byte[] length = new byte[4];
    data.readFully(length);
    byte[] message = Arrays.copyOf(length, ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt());
    data.readFully(message, 4, message.length - 4);
    return message;
  }

  private static byte[] bytes(BsonDocument doc) {
    ByteBuffer b = new RawBsonDocument(doc, new BsonDocumentCodec()).getByteBuffer().asNIO();
    return Arrays.copyOfRange(b.array(), b.arrayOffset(), b.arrayOffset() + b.remaining());
  }

  private static String md5(String text) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
  }

  private static byte[] hmac(byte[] key, String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    return mac.doFinal(text.getBytes(UTF_8));
  }

  /** One client connection, with its own connection to mongo-java-server and login state. */
  private final class Session {
    private InputStream mongoIn;
    private OutputStream mongoOut;
    private int serverId;
    private String nonce;
    private String clientFirst;
    private String serverFirst;
    private byte[] salted;

    void serve(Socket client) {
      try (Socket c = client; Socket mongo = new Socket("127.0.0.1", mongoPort)) {
        mongoIn = mongo.getInputStream();
        mongoOut = mongo.getOutputStream();
        OutputStream out = c.getOutputStream();
        while (true) {
          byte[] message = read(c.getInputStream());
          ByteBuffer m = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
          int end = 20;
          while (message[end] != 0) {
            end++;
          }
          String ns = new String(message, 20, end - 20, UTF_8);
          String db = ns.substring(0, ns.indexOf('.'));
          String collection = ns.substring(db.length() + 1);
          int numberToReturn = m.getInt(end + (m.getInt(12) == 2004 ? 5 : 1));
          // Only OP_GET_MORE is told apart here: every other opcode, OP_MSG included, is parsed as
          // OP_QUERY, whereas MongoDB 3.6 and later also accept OP_MSG.
          if (m.getInt(12) == 2005) {
            BsonDocument more = new BsonDocument("getMore", new BsonInt64(m.getLong(end + 5))).append("collection", new BsonString(collection));
            relay(out, m.getInt(4), db, batch(more, numberToReturn), "nextBatch", numberToReturn);
            continue;
          }
          BsonDocument query = new RawBsonDocument(message, end + 9, m.getInt(end + 9));
          int fields = end + 9 + m.getInt(end + 9);
          // Logins are answered the same way for any database in the namespace, and finds are
          // relayed whether or not a login succeeded. A MongoDB server with access control on
          // looks the user up in its authentication database and refuses reads that are not
          // authenticated.
          BsonDocument answer = collection.equals("$cmd") ? login(query) : null;
          if (answer != null) {
            reply(out, m.getInt(4), 0, new BsonArray(Arrays.asList(answer)));
          } else if (collection.equals("$cmd")) {
            mongoOut.write(message);
            out.write(read(mongoIn));
          } else {
            // The OP_QUERY flags, such as tailable or slaveOk, are never read here, while a
            // MongoDB server honours them.
            BsonDocument find = new BsonDocument("find", new BsonString(collection))
                .append("filter", query.containsKey("$query") ? query.get("$query") : query).append("skip", new BsonInt32(m.getInt(end + 1)));
            if (query.containsKey("$orderby")) {
              find.append("sort", query.get("$orderby"));
            }
            if (fields < message.length) {
              find.append("projection", new RawBsonDocument(message, fields, m.getInt(fields)));
            }
            relay(out, m.getInt(4), db, batch(find, numberToReturn), "firstBatch", numberToReturn);
          }
        }
      } catch (Exception ex) {
        // the client or mongo-java-server closed the connection
      }
    }

    /** numberToReturn as batchSize: -n is one batch of n; 0 or more than batchSize is batchSize. */
    private BsonDocument batch(BsonDocument command, int numberToReturn) {
      int size = numberToReturn < 0 ? -numberToReturn
          : batchSize > 0 && (numberToReturn == 0 || numberToReturn > batchSize) ? batchSize : numberToReturn;
      return size == 0 ? command : command.append("batchSize", new BsonInt32(size));
    }

    /**
     * Runs the cursor command on mongo-java-server and answers its batch as an OP_REPLY with the
     * cursor's id (0 after one batch of -n).
     */
    private void relay(OutputStream out, int responseTo, String db, BsonDocument command, String batch, int numberToReturn)
        throws IOException {
      byte[] ns = (db + ".$cmd\0").getBytes(UTF_8);
      byte[] doc = bytes(command);
      ByteBuffer q = ByteBuffer.allocate(28 + ns.length + doc.length).order(ByteOrder.LITTLE_ENDIAN);
      q.putInt(q.capacity()).putInt(++serverId).putInt(0).putInt(2004).putInt(0).put(ns).putInt(0).putInt(-1).put(doc);
      mongoOut.write(q.array());
      byte[] reply = read(mongoIn);
      BsonDocument cursor = new RawBsonDocument(reply, 36, reply.length - 36).getDocument("cursor");
      reply(out, responseTo, numberToReturn < 0 ? 0 : cursor.getNumber("id").longValue(), cursor.getArray(batch));
    }

    /**
     * The answer to a login command (getnonce, authenticate, saslStart, saslContinue), checked
     * against the user and password; null for any other command.
     */
    private BsonDocument login(BsonDocument c) throws Exception {
      BsonDocument ok = new BsonDocument("ok", new BsonDouble(1));
      BsonDocument failed = new BsonDocument("ok", new BsonDouble(0)).append("errmsg", new BsonString("Authentication failed"));
      String digest = md5(user + ":mongo:" + password);
      if (c.containsKey("getnonce")) {
        nonce = random(8);
        return ok.append("nonce", new BsonString(nonce));
      } else if (c.containsKey("authenticate")) {
        return user.equals(c.getString("user").getValue()) && c.getString("key").getValue().equals(md5(nonce + user + digest)) ? ok : failed;
      } else if (!c.containsKey("saslStart") && !c.containsKey("saslContinue")) {
        return null;
      }
      String payload = new String(c.getBinary("payload").getData(), UTF_8);
      if (c.containsKey("saslStart") && c.getString("mechanism").getValue().equals("PLAIN")) {
        return payload.substring(payload.indexOf('\0')).equals("\0" + user + "\0" + password) ? sasl(ok, "", true) : failed;
      } else if (c.containsKey("saslStart")) {
        // SCRAM-SHA-1 (RFC 5802), the password being the hex MD5 of "user:mongo:password"
        clientFirst = payload.substring(payload.indexOf(",,") + 2);
        if (!clientFirst.startsWith("n=" + user.replace("=", "=3D").replace(",", "=2C") + ",r=")) {
          return failed;
        }
        nonce = clientFirst.substring(clientFirst.indexOf(",r=") + 3) + random(12);
        String salt = random(12);
        // Each login gets a fresh salt and 4096 iterations, whereas a MongoDB server sends the
        // salt and iteration count stored with the user, 10000 by default.
        serverFirst = "r=" + nonce + ",s=" + salt + ",i=4096";
        salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec(digest.toCharArray(), Base64.getDecoder().decode(salt), 4096, 160)).getEncoded();
        return sasl(ok, serverFirst, false);
      } else if (serverFirst == null) {
        // the last step, after a proof that held
        return salted != null ? sasl(ok, "", true) : failed;
      }
      String message = clientFirst + "," + serverFirst + "," + payload.substring(0, Math.max(0, payload.indexOf(",p=")));
      byte[] clientKey = hmac(salted, "Client Key");
      byte[] proof = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), message);
      for (int i = 0; i < proof.length; i++) {
        proof[i] ^= clientKey[i];
      }
      serverFirst = null;
      if (!payload.startsWith("c=biws,r=" + nonce + ",p=") || !Arrays.equals(proof, Base64.getDecoder().decode(payload.substring(payload.indexOf(",p=") + 3)))) {
        salted = null;
        return failed;
      }
      return sasl(ok, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), message)), false);
    }

    private String random(int bytes) {
      byte[] data = new byte[bytes];
      new SecureRandom().nextBytes(data);
      return Base64.getEncoder().encodeToString(data);
    }

    private BsonDocument sasl(BsonDocument ok, String payload, boolean done) {
      return ok.append("conversationId", new BsonInt32(1)).append("done", BsonBoolean.valueOf(done))
          .append("payload", new BsonBinary(payload.getBytes(UTF_8)));
    }

    private void reply(OutputStream out, int responseTo, long cursorId, BsonArray documents) throws IOException {
      byte[][] docs = new byte[documents.size()][];
      int length = 36;
      for (int i = 0; i < docs.length; i++) {
        docs[i] = bytes(documents.get(i).asDocument());
        length += docs[i].length;
      }
      ByteBuffer r = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
      // The response flags are always 0 here, whereas a MongoDB server sets AwaitCapable in its
      // OP_REPLY.
      r.putInt(length).putInt(++serverId).putInt(responseTo).putInt(1).putInt(0).putLong(cursorId).putInt(0).putInt(docs.length);
      for (byte[] d : docs) {
        r.put(d);
      }
      out.write(r.array());
      out.flush();
    }
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}

package GaldeTor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;

/**
 * Launcher of the MongoDB host for runs and tests: mongo-java-server (in memory) on 127.0.0.1,
 * loaded with documents from JSON of the form {"db": {"collection": [{...}, ...]}} (MongoDB
 * extended JSON, e.g. {"$oid": ...} and {"$date": ...}).
 *
 * Usage: MongoServerLauncher port [documents.json]
 */
public class MongoServerLauncher {

  public static void main(String[] args) throws Exception {
    String json = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
    MongoServer server = start(Integer.parseInt(args[0]), json);
    System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    Thread.currentThread().join();
  }

  /**
   * Starts a server on 127.0.0.1 (port 0 picks a free one) holding the documents of json (may
   * be null).
   */
  public static MongoServer start(int port, String json) {
    // Documents live only in memory and are lost when the server stops, unlike a MongoDB host,
    // which keeps them on disk.
    MongoBackend backend = new MemoryBackend();
    if (json != null) {
      load(backend, json);
    }
    MongoServer server = new MongoServer(backend);
    server.bind("127.0.0.1", port);
    return server;
  }

  public static void load(MongoBackend backend, String json) {
    org.bson.Document dbs = org.bson.Document.parse(json);
    for (Map.Entry<String, Object> db : dbs.entrySet()) {
      for (Map.Entry<String, Object> coll : ((org.bson.Document) db.getValue()).entrySet()) {
        List<Document> docs = new ArrayList<Document>();
        for (Object d : (List<?>) coll.getValue()) {
          Document doc = (Document) convert(d);
          if (!doc.containsKey("_id")) {
            doc.put("_id", new ObjectId());
          }
          docs.add(doc);
        }
        MongoDatabase database = backend.resolveDatabase(db.getKey());
        MongoCollection<?> collection = database.resolveCollection(coll.getKey(), false);
        if (collection == null) {
          collection = database.createCollectionOrThrowIfExists(coll.getKey());
        }
        collection.insertDocuments(docs, true);
      }
    }
  }

  private static Object convert(Object v) {
    if (v instanceof Map) {
      Document d = new Document();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        d.put((String) e.getKey(), convert(e.getValue()));
      }
      return d;
    }
    if (v instanceof List) {
      List<Object> list = new ArrayList<Object>();
      for (Object o : (List<?>) v) {
        list.add(convert(o));
      }
      return list;
    }
    if (v instanceof org.bson.types.ObjectId) {
      return new ObjectId(((org.bson.types.ObjectId) v).toByteArray());
    }
    if (v instanceof Date) {
      return ((Date) v).toInstant();
    }
    return v;
  }
}

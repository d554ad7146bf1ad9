/*
 * Exercises the driver's SQL engine against an in-process mongo-java-server that holds three
 * people documents. One connection is opened through DriverManager for the whole class, and both
 * it and the server are closed in AfterAll. Statements come from the connection's class factory,
 * and rows flattens each result set into text for comparison. The tests cover per-row functions,
 * user functions, folding a constant WHERE before pushdown, subqueries in FROM, and the
 * CreateSchema procedure with its metadata.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import GaldeTor.ConstantExpression;
import GaldeTor.MongoServerLauncher;
import GaldeTor.Predicate;
import GaldeTor.PreEvalRewriter;
import GaldeTor.QueryParameter;
import GaldeTor.QuerySession;
import GaldeTor.SelectQuery;
import GaldeTor.SqlStatement;
import GaldeTor.UserFunction;
import de.bwaldvogel.mongo.MongoServer;

/** The SQL engine through the driver, behind the licence check, on an in-process server. */
class SqlEngineTest {
  static MongoServer server;
  static MongoDBConnection conn;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port, which is read back for the URL. The data is ann 31,
    // bob 40 and cy 25, each with one date, and every expected row below depends on it.
    server = MongoServerLauncher.start(0, "{test: {people: ["
        + "{name: 'ann', age: 31, d: {$date: '2017-01-03T00:00:00Z'}},"
        + "{name: 'bob', age: 40, d: {$date: '2016-12-01T00:00:00Z'}},"
        + "{name: 'cy', age: 25, d: {$date: '2017-02-01T00:00:00Z'}}]}}");
    // Loading the class runs its static initialisation before DriverManager resolves the
    // jdbc:mongodb URL.
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
    conn = (MongoDBConnection) DriverManager.getConnection("jdbc:mongodb:Server=127.0.0.1;Port="
        + server.getLocalAddress().getPort() + ";Database=test");
  }

  @AfterAll
  static void stop() throws Exception {
    conn.close();
    server.shutdownNow();
  }

  static PreparedStatement prepare(String sql, Object... values) throws SQLException {
    PreparedStatement ps = conn.createClassFactory().createPreparedStatement(sql, conn);
    // Values bind to parameters 1, 2, ... in the order they are given.
    for (int i = 0; i < values.length; i++) {
      ps.setObject(i + 1, values[i]);
    }
    return ps;
  }

  /**
   * Columns are joined by commas and each row ends with a semicolon, so two rows of name and age
   * give "bob,40;ann,31;". A SQL null prints as null, and the result set is closed after reading.
   */
  static String rows(ResultSet rs) throws SQLException {
    StringBuilder sb = new StringBuilder();
    while (rs.next()) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        sb.append(rs.getString(i)).append(i == rs.getMetaData().getColumnCount() ? ";" : ",");
      }
    }
    rs.close();
    return sb.toString();
  }

  @Test
  void functionsInTheSelectListRunOnEachRow() throws Exception {
    // The filter age > 30 keeps bob 40 and ann 31. POWER squares these to 1600.0 and 961.0, which
    // are ordered by the alias p descending. QUOTENAME wraps each name in brackets, and PATINDEX
    // of %y% gives 0 because neither name holds a y.
    ResultSet rs = prepare("SELECT name, POWER(age, ?) AS p, QUOTENAME(name, ?) q, PATINDEX(?, name) FROM people"
        + " WHERE age > ? ORDER BY p DESC", 2, "[", "%y%", 30).executeQuery();
    assertEquals("p", rs.getMetaData().getColumnLabel(2));
    assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
    assertEquals("bob,1600.0,[bob],0;ann,961.0,[ann],0;", rows(rs));
    // A call over a column in WHERE is tested on each row.
    assertEquals("bob;", rows(prepare("SELECT name FROM people WHERE POWER(age, 2) > ?", 1000).executeQuery()));
    // DATEADD works in local time on the stored instant.
    Timestamp dayBefore = Timestamp.valueOf(Timestamp.from(java.time.Instant.parse("2017-02-01T00:00:00Z")).toLocalDateTime().minusDays(1));
    assertEquals("cy," + dayBefore + ";", rows(prepare("SELECT name, DATEADD('day', ?, d) FROM people WHERE age < ?", -1, 30).executeQuery()));
    Statement st = conn.createClassFactory().createStatement(conn);
    // A wrong count of arguments and an unknown name are errors of the statement.
    assertThrows(SQLException.class, () -> st.executeQuery("SELECT POWER(age) FROM people"));
    // The message must name the unknown function.
    SQLException unknown = assertThrows(SQLException.class, () -> st.executeQuery("SELECT NOSUCH(age) FROM people"));
    assertTrue(unknown.getMessage().contains("NOSUCH"), unknown.getMessage());
  }

  @Test
  void userFunctionsAreCalledByName() throws Exception {
    // The function is registered on the connection class rather than on conn. SQL calls it as
    // INITIAL, so the name matches regardless of case, and a null argument yields null. Ordered by
    // name, ann, bob and cy give A;B;C;.
    MongoDBConnection.registerFunction(new UserFunction() {
      public String getName() {
        return "Initial";
      }

      public Object evaluate(Object[] args) {
        return args[0] == null ? null : args[0].toString().substring(0, 1).toUpperCase();
      }
    });
    assertEquals("A;B;C;", rows(prepare("SELECT INITIAL(name) FROM people ORDER BY name").executeQuery()));
  }

  @Test
  void constantWhereIsFoldedOnceAndPushedDown() throws Exception {
    // The second ? is a text date; shifted by -1 day it must fold to 2017-01-01 00:00:00.
    String sql = "SELECT name FROM people WHERE d > DATEADD('day', ?, ?) ORDER BY name";
    SelectQuery q = SqlStatement.parse(sql).getSelect();
    // Parameters are named "1" and "2" after their positions. rewriteCriteria replaces the DATEADD
    // call in q's WHERE with a ConstantExpression before anything runs, and the next lines read
    // that constant back.
    new PreEvalRewriter(new QuerySession(Arrays.asList(new QueryParameter("1", Types.INTEGER, -1),
        new QueryParameter("2", Types.VARCHAR, "2017-01-02")))).rewriteCriteria(q);
    Object folded = ((ConstantExpression) ((Predicate) q.getCriteria()).getRight()).getValue();
    assertEquals(Timestamp.valueOf("2017-01-01 00:00:00"), folded);
    // Against 2017-01-01, ann (2017-01-03) and cy (2017-02-01) pass and bob (2016-12-01) does not.
    // In the next query, POWER(5, 2) folds to 25, so age > 25 keeps ann and bob but not cy.
    assertEquals("ann;cy;", rows(prepare(sql, -1, "2017-01-02").executeQuery()));
    // A call on the left is folded and turned round.
    assertEquals("ann;bob;", rows(prepare("SELECT name FROM people WHERE POWER(5, 2) < age ORDER BY name").executeQuery()));
  }

  @Test
  void subqueryInFromServesTheOuterQuery() throws Exception {
    // The inner query renames name and age to n and x, and age > 20 keeps all three rows. The
    // outer x > 26 drops cy, and LIMIT 2 then keeps both remaining rows, ordered by their square.
    ResultSet rs = prepare("SELECT n, POWER(x, 2) sq FROM (SELECT name n, age x FROM people WHERE age > 20) AS t"
        + " WHERE x > ? ORDER BY sq DESC LIMIT 2", 26).executeQuery();
    assertEquals("bob,1600.0;ann,961.0;", rows(rs));
    // LIKE on the rows matches as the pattern sent to the server does: anchored, ignoring case.
    assertEquals("bob;", rows(prepare("SELECT n FROM (SELECT name n FROM people) t WHERE n LIKE ?", "B%").executeQuery()));
    // NOT LIKE 'b%' removes bob and leaves ann and cy.
    assertEquals("ann;cy;", rows(prepare("SELECT n FROM (SELECT name n FROM people) t WHERE n NOT LIKE 'b%' ORDER BY n").executeQuery()));
    // z is not a column of t, so the statement fails.
    assertThrows(SQLException.class, () -> prepare("SELECT z FROM (SELECT name FROM people) t").executeQuery());
  }

  @Test
  void callableStatementRunsCreateSchema(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("people.rsd");
    // Arguments are given by name, including a bracketed attribute name, and Result is registered
    // below as an output parameter.
    CallableStatement cs = conn.createClassFactory().createCallableStatement("EXECUTE CreateSchema TableName = ?, FileName = ?, [rsdattr:desc] = ?, Result = ?", conn);
    cs.setString(1, "people");
    cs.setString(2, file.toString());
    cs.setString(3, "People & pets");
    cs.registerOutParameter(4, Types.VARCHAR);
    // The Result output comes back both as the single row and through getString(4).
    assertEquals("success;", rows(cs.executeQuery()));
    assertEquals("success", cs.getString(4));
    String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    // The description is XML-escaped, and age is typed integer from the values that are stored.
    assertTrue(xml.contains("<rsb:info title=\"people\" desc=\"People &amp; pets\">") && xml.contains("<attr name=\"age\" xs:type=\"integer\""), xml);
    // The positional form sets the inputs in the order the op describes them.
    CallableStatement call = conn.createClassFactory().createCallableStatement("{call CreateSchema(?, ?)}", conn);
    ParameterMetaData md = call.getParameterMetaData();
    // The positional call exposes two inputs, the second of which is FileName; the first is
    // checked as IN and VARCHAR.
    assertEquals(2, md.getParameterCount());
    assertEquals("FileName", ((MongoDBCallableParameterMetaData) md).getParameterName(2));
    assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(1));
    assertEquals(Types.VARCHAR, md.getParameterType(1));
    call.setString(1, "nosuch");
    call.setString(2, file.toString());
    // A table that does not exist makes execution fail.
    assertThrows(SQLException.class, call::executeQuery);
    // An unknown procedure fails as soon as its metadata is asked for.
    assertThrows(SQLException.class, () -> conn.createClassFactory().createCallableStatement("{call NoSuch(?)}", conn).getParameterMetaData());
    // The metadata lists the procedures prepareCall serves, with the op's description.
    assertEquals(conn.getCatalog() + ",null,CreateSchema,null,null,null,Creates a schema file for the specified table.,2,CreateSchema;",
        rows(conn.getMetaData().getProcedures(null, null, "Create%")));
    // In getProcedures, the three reserved columns are null and 2 is procedureReturnsResult. In
    // getProcedureColumns, the column type 4 is procedureColumnOut, 12 is Types.VARCHAR, nullable
    // is 1 and the ordinal position is 8; the pattern R% matches only Result.
    assertEquals(conn.getCatalog() + ",null,CreateSchema,Result,4,12,VARCHAR,null,null,null,null,1,Returns Success or Failure.,null,null,null,null,8,YES,CreateSchema;",
        rows(conn.getMetaData().getProcedureColumns(null, null, "CreateSchema", "R%")));
  }
}

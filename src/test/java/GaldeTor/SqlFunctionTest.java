/*
 * Calls SQL functions through FunctionRegistry by name. The cases show that lookup ignores case,
 * that numbers and datetimes may arrive as strings or typed values, and that null data arguments
 * yield null. They also show the message each malformed call produces.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

/** The SQL functions, found by name in FunctionRegistry and called with argument arrays. */
class SqlFunctionTest {

  private static Object call(String name, Object... args) throws Exception {
    return FunctionRegistry.call(name, args);
  }

  /**
   * Returns only the OpException message, so tests can match a fragment of it.
   */
  private static String error(String name, Object... args) {
    return assertThrows(OpException.class, () -> FunctionRegistry.call(name, args)).getMessage();
  }

  @Test
  void dateAdd() throws Exception {
    assertEquals(Timestamp.valueOf("2017-02-01 00:00:00"), call("DATEADD", "day", 1L, "2017-01-31"));
    // "qq" is a quarter, so a count of "2" adds six months; the count may also be a string.
    assertEquals(Timestamp.valueOf("2017-07-31 10:00:00"), call("dateadd", "qq", "2", Timestamp.valueOf("2017-01-31 10:00:00")));
    // a fourth argument is the output format (DateAddFormatter)
    assertEquals("2017/02/28", call("DATEADD", "month", "1", "2017-01-31 10:00:00", "yyyy/MM/dd"));
    assertTrue(error("DATEADD", "fortnight", 1, "2017-01-31").contains("Invalid date part string [fortnight]"));
    assertTrue(error("DATEADD", "day", 1, "not a date").contains("not a valid datetime"));
    assertTrue(error("DATEADD", "day", 1).contains("Three or four parameters are required."));
  }

  @Test
  void nullArguments() throws Exception {
    // A null among the data arguments gives null rather than an error, for every function listed.
    assertNull(call("DATEADD", "day", 1, null));
    assertNull(call("JSON_MAX", (Object) null));
    assertNull(call("PATINDEX", "%a%", null));
    assertNull(call("QUOTENAME", (Object) null));
    assertNull(call("POWER", null, 2));
  }

  @Test
  void jsonMax() throws Exception {
    assertEquals(-1.5, call("JSON_MAX", "{\"a\": {\"b\": [-3, -1.5, -7]}}", "$.a.b"));
    // "$[*].v" skips the element that has only w, so its 20 is not considered and the maximum is
    // 9.
    assertEquals(9.0, call("JSON_MAX", "[{\"v\": 2}, {\"v\": 9}, {\"w\": 20}]", "$[*].v"));
    // An empty array has no maximum and gives null.
    assertNull(call("JSON_MAX", "[]"));
    assertTrue(error("JSON_MAX", "[1, \"x\"]").contains("The value x is not a numeric."));
    assertTrue(error("JSON_MAX", "[1, 2").contains("not valid at position 5"));
  }

  @Test
  void piAndPower() throws Exception {
    assertEquals(Math.PI, call("PI"));
    // A Long and a numeric string both work as numbers; the result is a double.
    assertEquals(8.0, call("POWER", 2L, "3"));
    assertEquals(0.25, call("power", "-0.5", 2.0));
    assertTrue(error("POWER", "two", 3).contains("[two] is not a valid number"));
  }

  @Test
  void patIndex() throws Exception {
    assertEquals(3, call("PATINDEX", "%ll%", "hello"));
    // metacharacters are literal, '_' is exactly one character, no '%' matches the whole text
    assertEquals(0, call("PATINDEX", "%a.c%", "abc"));
    assertEquals(2, call("PATINDEX", "%(%", "a(b"));
    // '_' takes exactly one character, and "abccd" has two between b and d.
    assertEquals(0, call("PATINDEX", "%b_d%", "abccd"));
    assertEquals(2, call("PATINDEX", "%b_d%", "abcd"));
    // Without '%' the pattern must cover the whole text, so "ab" fails on "abc" while "%bc"
    // matches its end from position 2.
    assertEquals(1, call("PATINDEX", "abc", "abc"));
    assertEquals(0, call("PATINDEX", "ab", "abc"));
    assertEquals(2, call("PATINDEX", "%bc", "abc"));
    assertTrue(error("PATINDEX", "%a%").contains("Two parameters are required."));
  }

  @Test
  void quoteName() throws Exception {
    // The default delimiter is a bracket pair, and a closing bracket inside is doubled.
    assertEquals("[a]]b]", call("QUOTENAME", "a]b"));
    assertEquals("'it''s'", call("QUOTENAME", "it's", "'"));
    // '(' is used unchanged on both sides, unlike '[' which closes with ']'.
    assertEquals("(ab(", call("QUOTENAME", "ab", "("));
    assertTrue(error("QUOTENAME", "a", "[", "x").contains("You must set two parameters."));
  }
}

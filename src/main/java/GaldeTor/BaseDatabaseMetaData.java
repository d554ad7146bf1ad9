/*
 * Answers JDBC metadata calls for a read-only connection. Each result-set method builds an
 * in-memory Rows table whose columns are named as JDBC expects. It fills that table from the
 * session's provider, through provider(), which checks that the connection is open, or from
 * ProcedureCall's op list. It filters names with matches() and hands the table to the connection's
 * class factory to become a ResultSet. A catalog other than the connection's own gives an empty
 * result, not an error, and provider failures are rethrown as SQLException through error().
 * Capability questions return fixed values, and calls the driver does not serve throw
 * SQLFeatureNotSupportedException.
 */
package GaldeTor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the driver's database metadata. Catalogs, schemas (MongoDB databases), tables
 * (collections), columns and primary keys come from the session's data provider and are answered
 * as result sets; the rest are the driver's constants. The subclass names the product and its
 * versions.
 */
public abstract class BaseDatabaseMetaData implements DatabaseMetaData {
  /**
   * Supplies the catalog, URL, session and class factory that every method here reads.
   */
  protected BaseConnection connection;

  public BaseDatabaseMetaData(BaseConnection connection) {
    this.connection = connection;
  }

  /**
   * The error of a JDBC method the driver does not support, naming the calling method.
   */
  protected static SQLFeatureNotSupportedException unsupported() {
    // StackWalker's first frame is unsupported() itself, so skip(1) lands on its caller: a call
    // from getTypeInfo yields the message "getTypeInfo is not supported.".
    return new SQLFeatureNotSupportedException(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get().getMethodName()) + " is not supported.");
  }

  /**
   * Rows held in memory, answered as a QueryResult.
   */
  static class Rows implements QueryResult {
    private final ColumnSchema[] columns;
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Cursor index, -1 before the first next(), so getValue is valid only after next() returned
     * true; with two rows next() returns true, true, then false as row reaches 2.
     */
    private int row = -1;

    /**
     * Columns given as name and java.sql.Types code, alternately.
     */
    Rows(Object... spec) {
      // An odd-length spec loses its last entry, because the integer division rounds down.
      columns = new ColumnSchema[spec.length / 2];
      for (int i = 0; i < columns.length; i++) {
        String name = (String) spec[2 * i];
        int type = (Integer) spec[2 * i + 1];
        // Columns differ only in index, name and type: VARCHAR gets 255 in both size slots and
        // every other type 10, the given name fills the name slots, and the remaining flags are
        // the same for every column.
        columns[i] = new ColumnSchema(i, name, null, null, null, null, name, name, type, type == Types.VARCHAR ? 255 : 10,
            type == Types.VARCHAR ? 255 : 10, 0, null, false, true, false, true, false, false, true, null, null, null);
      }
    }

    void add(Object... values) {
      // The values are kept as given, one per column in spec order; their count is not checked
      // against the columns.
      rows.add(values);
    }

    public ColumnSchema[] getColumns() {
      return columns;
    }

    public boolean next() {
      return ++row < rows.size();
    }

    public Object getValue(int index) {
      return rows.get(row)[index];
    }

    public void close() {
      // Moving the cursor to the end makes every later next() return false, because ++row only
      // grows past the row count.
      row = rows.size();
    }
  }

  protected ResultSet toResultSet(Rows rows) throws SQLException {
    // The connection's class factory wraps the rows, so the concrete ResultSet type is the one
    // that factory makes.
    return connection.createClassFactory().createResultSet(rows, connection);
  }

  protected AbstractDataProvider provider() throws SQLException {
    // The open check runs before each provider lookup; getColumns repeats it once per matching
    // collection.
    connection.checkOpen();
    return connection.session.getProvider();
  }

  protected static SQLException error(Exception ex) {
    // SQLExceptions pass through unchanged, and anything else becomes a DriverSQLException
    // carrying ExceptionText's text for it, so callers see one exception type.
    return ex instanceof SQLException ? (SQLException) ex : new DriverSQLException(ExceptionText.getText(ex));
  }

  /**
   * Whether the name matches the JDBC pattern (% any text, _ one character, \ escapes); a null
   * pattern matches every name.
   */
  protected static boolean matches(String pattern, String name) {
    if (pattern == null) {
      return true;
    }
    if (name == null) {
      return false;
    }
    // Builds the regex one character at a time, quoting each literal so that regex symbols in
    // names stay literal. Example: "my\_c%" gives quoted m, y, _ and c followed by .*, which
    // matches "my_coll" but not "myXcoll".
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // A backslash escapes the next character, which ++i consumes; a backslash in the last place
      // has nothing to escape, so it falls through and is matched literally.
      if (c == '\\' && i + 1 < pattern.length()) {
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // DOTALL lets % and _ match line breaks too, and matches() requires the whole name to fit, not
    // just a prefix.
    return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(name).matches();
  }

  private static boolean isPattern(String pattern) {
    // An escaped \_ or \% still counts as a pattern here, so such a schema name makes listTables
    // scan all databases and filter them with matches().
    return pattern == null || pattern.contains("%") || pattern.contains("_");
  }

  /**
   * False when a catalog other than the connection's is asked for.
   */
  private boolean isOurCatalog(String catalog) throws SQLException {
    // A null or empty catalog means no restriction; otherwise the name must equal the connection's
    // catalog exactly, case included.
    return catalog == null || catalog.length() == 0 || catalog.equals(connection.getCatalog());
  }

  public ResultSet getCatalogs() throws SQLException {
    Rows rows = new Rows("TABLE_CAT", Types.VARCHAR);
    // Always exactly one row: the connection's own catalog.
    rows.add(connection.getCatalog());
    return toResultSet(rows);
  }

  public ResultSet getSchemas() throws SQLException {
    // Null arguments mean the connection's catalog and every schema.
    return getSchemas(null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    Rows rows = new Rows("TABLE_SCHEM", Types.VARCHAR, "TABLE_CATALOG", Types.VARCHAR);
    if (isOurCatalog(catalog)) {
      try {
        // Databases are requested with a null argument and filtered here by schemaPattern; each
        // row pairs a database name with the catalog the provider reports for it.
        for (CatalogInfo db : provider().getCatalogs(null)) {
          if (matches(schemaPattern, db.getName())) {
            rows.add(db.getName(), db.getCatalog());
          }
        }
      } catch (Exception ex) {
        throw error(ex);
      }
    }
    return toResultSet(rows);
  }

  public ResultSet getTableTypes() throws SQLException {
    Rows rows = new Rows("TABLE_TYPE", Types.VARCHAR);
    rows.add("TABLE");
    return toResultSet(rows);
  }

  /**
   * The collections that match, from the provider: of the named database when the schema is no
   * pattern, else of every database the connection shows.
   */
  protected List<TableInfo> listTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    List<TableInfo> list = new ArrayList<TableInfo>();
    if (!isOurCatalog(catalog)) {
      return list;
    }
    try {
      // A plain schema name narrows the provider call to that one database; for a pattern or null
      // the provider lists every database and matches() filters them. Example: "sales" asks only
      // for sales, while "sal%" asks for all and keeps both sales and salaries.
      for (TableInfo t : provider().getTables(null, isPattern(schemaPattern) ? null : schemaPattern)) {
        if (matches(schemaPattern, t.getSchema()) && matches(tableNamePattern, t.getName()) && hasType(types, t.getType())) {
          list.add(t);
        }
      }
    } catch (Exception ex) {
      throw error(ex);
    }
    return list;
  }

  private static boolean hasType(String[] types, String type) {
    // A null types array keeps every table; otherwise the type must equal one entry, ignoring
    // case, so "table" matches "TABLE", and an empty array keeps none.
    if (types == null) {
      return true;
    }
    for (String t : types) {
      if (t.equalsIgnoreCase(type)) {
        return true;
      }
    }
    return false;
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    Rows rows = new Rows("TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
        "TABLE_TYPE", Types.VARCHAR, "REMARKS", Types.VARCHAR, "TYPE_CAT", Types.VARCHAR, "TYPE_SCHEM", Types.VARCHAR,
        "TYPE_NAME", Types.VARCHAR, "SELF_REFERENCING_COL_NAME", Types.VARCHAR, "REF_GENERATION", Types.VARCHAR);
    for (TableInfo t : listTables(catalog, schemaPattern, tableNamePattern, types)) {
      // Only TableSchema instances carry remarks; the type, self-reference and generation columns
      // are always null.
      String remarks = t instanceof TableSchema ? ((TableSchema) t).getRemarks() : null;
      rows.add(t.getCatalog(), t.getSchema(), t.getName(), t.getType(), remarks, null, null, null, null, null);
    }
    return toResultSet(rows);
  }

  /**
   * The columns the provider finds in each matching collection, by sampling its documents.
   */
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    Rows rows = new Rows("TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
        "COLUMN_NAME", Types.VARCHAR, "DATA_TYPE", Types.INTEGER, "TYPE_NAME", Types.VARCHAR, "COLUMN_SIZE", Types.INTEGER,
        "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS", Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER,
        "NULLABLE", Types.INTEGER, "REMARKS", Types.VARCHAR, "COLUMN_DEF", Types.VARCHAR, "SQL_DATA_TYPE", Types.INTEGER,
        "SQL_DATETIME_SUB", Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER,
        "IS_NULLABLE", Types.VARCHAR, "SCOPE_CATALOG", Types.VARCHAR, "SCOPE_SCHEMA", Types.VARCHAR,
        "SCOPE_TABLE", Types.VARCHAR, "SOURCE_DATA_TYPE", Types.SMALLINT, "IS_AUTOINCREMENT", Types.VARCHAR,
        "IS_GENERATEDCOLUMN", Types.VARCHAR);
    try {
      // Every table type is taken (null), and each matching collection costs one provider call for
      // its columns.
      for (TableInfo t : listTables(catalog, schemaPattern, tableNamePattern, null)) {
        int position = 0;
        for (ColumnMetadata cm : provider().getColumns(null, t.getSchema(), t.getName())) {
          ColumnSchema c = cm.getSchema();
          // The position counts every column before the name filter applies, so ORDINAL_POSITION
          // is the column's place in the full list: with columns a, b, c and pattern "c", the
          // single row has position 3.
          position++;
          if (!matches(columnNamePattern, c.getName())) {
            continue;
          }
          // CHAR_OCTET_LENGTH gets the column size only for types that SqlTypeNames maps to
          // java.lang.String; NUM_PREC_RADIX is always 10 and BUFFER_LENGTH null.
          boolean text = SqlTypeNames.getClassName(c.getSqlType()).equals("java.lang.String");
          rows.add(t.getCatalog(), t.getSchema(), t.getName(), c.getName(), c.getSqlType(), c.getTypeName(), c.getSize(),
              null, c.getScale(), 10, c.isNullable() ? columnNullable : columnNoNulls,
              c.getDescription() == null ? null : c.getDescription().toString(), null, null, null,
              text ? c.getSize() : null, position, c.isNullable() ? "YES" : "NO", null, null, null, null,
              c.isAutoIncrement() ? "YES" : "NO", "NO");
        }
      }
    } catch (Exception ex) {
      throw error(ex);
    }
    return toResultSet(rows);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    Rows rows = new Rows("TABLE_CAT", Types.VARCHAR, "TABLE_SCHEM", Types.VARCHAR, "TABLE_NAME", Types.VARCHAR,
        "COLUMN_NAME", Types.VARCHAR, "KEY_SEQ", Types.SMALLINT, "PK_NAME", Types.VARCHAR);
    if (isOurCatalog(catalog)) {
      try {
        // Schema and table go to the provider as given, not as patterns, and KEY_SEQ is narrowed
        // to short for its SMALLINT column.
        for (PrimaryKeyInfo k : provider().getPrimaryKeys(null, schema, table)) {
          rows.add(k.getCatalog(), k.getSchema(), k.getTable(), k.getColumn(), (short) k.getSequence(), k.getKeyName());
        }
      } catch (Exception ex) {
        throw error(ex);
      }
    }
    return toResultSet(rows);
  }

  /**
   * The procedures the driver serves through prepareCall (ProcedureCall), with the description of each op.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    Rows rows = new Rows("PROCEDURE_CAT", Types.VARCHAR, "PROCEDURE_SCHEM", Types.VARCHAR, "PROCEDURE_NAME", Types.VARCHAR,
        "RESERVED1", Types.VARCHAR, "RESERVED2", Types.VARCHAR, "RESERVED3", Types.VARCHAR, "REMARKS", Types.VARCHAR,
        "PROCEDURE_TYPE", Types.SMALLINT, "SPECIFIC_NAME", Types.VARCHAR);
    if (isOurCatalog(catalog)) {
      // schemaPattern plays no part. Every op is listed under the connection's catalog with no
      // schema, its title serves as both name and specific name, and each is reported as returning
      // a result.
      for (OpDescriptor op : ProcedureCall.procedures()) {
        String name = ProcedureCall.info(op, "title");
        if (matches(procedureNamePattern, name)) {
          rows.add(connection.getCatalog(), null, name, null, null, null, ProcedureCall.info(op, "desc"),
              (short) procedureReturnsResult, name);
        }
      }
    }
    return toResultSet(rows);
  }

  /**
   * The inputs (in) and then the outputs (out) of each procedure getProcedures lists, as text, in
   * the order its op describes them.
   */
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    Rows rows = new Rows("PROCEDURE_CAT", Types.VARCHAR, "PROCEDURE_SCHEM", Types.VARCHAR, "PROCEDURE_NAME", Types.VARCHAR,
        "COLUMN_NAME", Types.VARCHAR, "COLUMN_TYPE", Types.SMALLINT, "DATA_TYPE", Types.INTEGER, "TYPE_NAME", Types.VARCHAR,
        "PRECISION", Types.INTEGER, "LENGTH", Types.INTEGER, "SCALE", Types.SMALLINT, "RADIX", Types.SMALLINT,
        "NULLABLE", Types.SMALLINT, "REMARKS", Types.VARCHAR, "COLUMN_DEF", Types.VARCHAR, "SQL_DATA_TYPE", Types.INTEGER,
        "SQL_DATETIME_SUB", Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER,
        "IS_NULLABLE", Types.VARCHAR, "SPECIFIC_NAME", Types.VARCHAR);
    if (isOurCatalog(catalog)) {
      for (OpDescriptor op : ProcedureCall.procedures()) {
        String name = ProcedureCall.info(op, "title");
        int position = 0;
        // The position runs on from inputs into outputs and counts items that the filters drop, so
        // a procedure with two inputs and one output numbers them 1, 2, 3 whatever the column
        // pattern.
        for (String kind : new String[] { "input", "output" }) {
          for (String[] item : ProcedureCall.items(op, kind)) {
            // item[0] is the name and item[1] the attribute text. required comes from a
            // case-insensitive search for required="true", while desc is read exactly as written.
            // Example: required="true" desc="Id" gives procedureNoNulls, IS_NULLABLE "NO" and
            // REMARKS "Id".
            boolean required = item[1].toLowerCase(Locale.ROOT).contains("required=\"true\"");
            Matcher desc = Pattern.compile("desc=\"([^\"]*)\"").matcher(item[1]);
            position++;
            if (matches(procedureNamePattern, name) && matches(columnNamePattern, item[0])) {
              // Every procedure column is reported as VARCHAR, with precision, length, scale and
              // radix left null.
              rows.add(connection.getCatalog(), null, name, item[0], (short) (kind.equals("input") ? procedureColumnIn : procedureColumnOut),
                  Types.VARCHAR, "VARCHAR", null, null, null, null, (short) (required ? procedureNoNulls : procedureNullable),
                  desc.find() ? desc.group(1) : null, null, null, null, null, position, required ? "NO" : "YES", name);
            }
          }
        }
      }
    }
    return toResultSet(rows);
  }

  public Connection getConnection() throws SQLException {
    return connection;
  }

  public String getURL() throws SQLException {
    return connection.getUrl();
  }

  public String getUserName() throws SQLException {
    // Read from the session's "user" property.
    return connection.session.getProperty("user");
  }

  public boolean isReadOnly() throws SQLException {
    // Always read-only, in line with the CONCUR_READ_ONLY-only concurrency claimed below.
    return true;
  }

  public String getDriverName() throws SQLException {
    // Returns the product name that the subclass supplies.
    return getDatabaseProductName();
  }

  public int getDatabaseMajorVersion() throws SQLException {
    return versionPart(0);
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return versionPart(1);
  }

  private int versionPart(int i) throws SQLException {
    // Splits the subclass's product version on dots: "3.6.1" gives major 3 and minor 6, and "4"
    // gives minor 0. A part that is not a whole number makes parseInt throw NumberFormatException.
    String[] parts = getDatabaseProductVersion().split("\\.");
    return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
  }

  /**
   * Only forward-only, read-only cursors that close at commit are claimed, and TRANSACTION_NONE is
   * the only isolation level.
   */
  public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
  public boolean supportsResultSetConcurrency(int type, int concurrency) { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
  public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
  public int getResultSetHoldability() { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
  /**
   * Claims JDBC 4.3.
   */
  public int getJDBCMajorVersion() { return 4; }
  public int getJDBCMinorVersion() { return 3; }
  public int getSQLStateType() { return sqlStateSQL; }
  public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
  public String getCatalogSeparator() { return "."; }
  public String getCatalogTerm() { return "catalog"; }
  public String getSchemaTerm() { return "database"; }
  public String getProcedureTerm() { return "procedure"; }
  public String getIdentifierQuoteString() { return "\""; }
  /**
   * The same backslash escape that matches() honours in name patterns.
   */
  public String getSearchStringEscape() { return "\\"; }
  public String getExtraNameCharacters() { return "$"; }
  public String getSQLKeywords() { return ""; }
  public String getNumericFunctions() { return ""; }
  public String getStringFunctions() { return ""; }
  public String getSystemFunctions() { return ""; }
  public String getTimeDateFunctions() { return ""; }
  public boolean allTablesAreSelectable() { return true; }
  public boolean isCatalogAtStart() { return true; }
  public boolean nullsAreSortedLow() { return true; }
  public boolean nullPlusNonNullIsNull() { return true; }
  public boolean supportsColumnAliasing() { return true; }
  public boolean supportsTableCorrelationNames() { return true; }
  public boolean supportsGroupBy() { return true; }
  public boolean supportsOrderByUnrelated() { return true; }
  public boolean supportsMinimumSQLGrammar() { return true; }
  public boolean supportsMixedCaseIdentifiers() { return true; }
  public boolean storesMixedCaseIdentifiers() { return true; }
  public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
  public boolean storesMixedCaseQuotedIdentifiers() { return true; }
  public boolean supportsSchemasInDataManipulation() { return true; }
  public boolean supportsNonNullableColumns() { return true; }
  public boolean allProceduresAreCallable() { return false; }
  public boolean nullsAreSortedHigh() { return false; }
  public boolean nullsAreSortedAtStart() { return false; }
  public boolean nullsAreSortedAtEnd() { return false; }
  public boolean usesLocalFiles() { return false; }
  public boolean usesLocalFilePerTable() { return false; }
  public boolean storesUpperCaseIdentifiers() { return false; }
  public boolean storesLowerCaseIdentifiers() { return false; }
  public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  public boolean supportsAlterTableWithAddColumn() { return false; }
  public boolean supportsAlterTableWithDropColumn() { return false; }
  public boolean supportsConvert() { return false; }
  public boolean supportsConvert(int fromType, int toType) { return false; }
  public boolean supportsDifferentTableCorrelationNames() { return false; }
  public boolean supportsExpressionsInOrderBy() { return false; }
  public boolean supportsGroupByUnrelated() { return false; }
  public boolean supportsGroupByBeyondSelect() { return false; }
  public boolean supportsLikeEscapeClause() { return false; }
  public boolean supportsMultipleResultSets() { return false; }
  public boolean supportsMultipleTransactions() { return false; }
  public boolean supportsCoreSQLGrammar() { return false; }
  public boolean supportsExtendedSQLGrammar() { return false; }
  public boolean supportsANSI92EntryLevelSQL() { return false; }
  public boolean supportsANSI92IntermediateSQL() { return false; }
  public boolean supportsANSI92FullSQL() { return false; }
  public boolean supportsIntegrityEnhancementFacility() { return false; }
  public boolean supportsOuterJoins() { return false; }
  public boolean supportsFullOuterJoins() { return false; }
  public boolean supportsLimitedOuterJoins() { return false; }
  public boolean supportsSchemasInProcedureCalls() { return false; }
  public boolean supportsSchemasInTableDefinitions() { return false; }
  public boolean supportsSchemasInIndexDefinitions() { return false; }
  public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
  public boolean supportsCatalogsInDataManipulation() { return false; }
  public boolean supportsCatalogsInProcedureCalls() { return false; }
  public boolean supportsCatalogsInTableDefinitions() { return false; }
  public boolean supportsCatalogsInIndexDefinitions() { return false; }
  public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
  public boolean supportsPositionedDelete() { return false; }
  public boolean supportsPositionedUpdate() { return false; }
  public boolean supportsSelectForUpdate() { return false; }
  public boolean supportsStoredProcedures() { return false; }
  public boolean supportsSubqueriesInComparisons() { return false; }
  public boolean supportsSubqueriesInExists() { return false; }
  public boolean supportsSubqueriesInIns() { return false; }
  public boolean supportsSubqueriesInQuantifieds() { return false; }
  public boolean supportsCorrelatedSubqueries() { return false; }
  public boolean supportsUnion() { return false; }
  public boolean supportsUnionAll() { return false; }
  public boolean supportsOpenCursorsAcrossCommit() { return false; }
  public boolean supportsOpenCursorsAcrossRollback() { return false; }
  public boolean supportsOpenStatementsAcrossCommit() { return false; }
  public boolean supportsOpenStatementsAcrossRollback() { return false; }
  public boolean supportsTransactions() { return false; }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
  public boolean supportsDataManipulationTransactionsOnly() { return false; }
  public boolean dataDefinitionCausesTransactionCommit() { return false; }
  public boolean dataDefinitionIgnoredInTransactions() { return false; }
  public boolean supportsBatchUpdates() { return false; }
  public boolean supportsSavepoints() { return false; }
  public boolean supportsNamedParameters() { return false; }
  public boolean supportsMultipleOpenResults() { return false; }
  public boolean supportsGetGeneratedKeys() { return false; }
  public boolean supportsStatementPooling() { return false; }
  public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
  public boolean autoCommitFailureClosesAllResultSets() { return false; }
  public boolean generatedKeyAlwaysReturned() { return false; }
  public boolean locatorsUpdateCopy() { return false; }
  public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  public boolean ownUpdatesAreVisible(int type) { return false; }
  public boolean ownDeletesAreVisible(int type) { return false; }
  public boolean ownInsertsAreVisible(int type) { return false; }
  public boolean othersUpdatesAreVisible(int type) { return false; }
  public boolean othersDeletesAreVisible(int type) { return false; }
  public boolean othersInsertsAreVisible(int type) { return false; }
  public boolean updatesAreDetected(int type) { return false; }
  public boolean deletesAreDetected(int type) { return false; }
  public boolean insertsAreDetected(int type) { return false; }
  /** The limits below are unknown or none: 0. */
  public int getMaxBinaryLiteralLength() { return 0; }
  public int getMaxCharLiteralLength() { return 0; }
  public int getMaxColumnNameLength() { return 0; }
  public int getMaxColumnsInGroupBy() { return 0; }
  public int getMaxColumnsInIndex() { return 0; }
  public int getMaxColumnsInOrderBy() { return 0; }
  public int getMaxColumnsInSelect() { return 0; }
  public int getMaxColumnsInTable() { return 0; }
  public int getMaxConnections() { return 0; }
  public int getMaxCursorNameLength() { return 0; }
  public int getMaxIndexLength() { return 0; }
  public int getMaxSchemaNameLength() { return 0; }
  public int getMaxProcedureNameLength() { return 0; }
  public int getMaxCatalogNameLength() { return 0; }
  public int getMaxRowSize() { return 0; }
  public int getMaxStatementLength() { return 0; }
  public int getMaxStatements() { return 0; }
  public int getMaxTableNameLength() { return 0; }
  public int getMaxTablesInSelect() { return 0; }
  public int getMaxUserNameLength() { return 0; }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can be unwrapped; with nothing inside to delegate to, any other
    // interface throws.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new DriverSQLException("Not a wrapper for " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }

  /**
   * Each of these throws at once, and unsupported() names the method in the message.
   */
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported(); }
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported(); }
  public ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw unsupported(); }
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported(); }
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
}

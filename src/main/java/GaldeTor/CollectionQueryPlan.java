/*
 * execute turns either a parsed SELECT or a shell call chain into one CommandRequest, then returns
 * a QueryCursor over a CursorResultSet for that request, with the columns that columnsOf reports.
 * The constructor that was used decides which of query and command is set; the other one is null.
 * The SELECT path checks the query and builds filter and sort through FilterBuilder, while the
 * shell path copies each call's arguments into the request.
 */
package GaldeTor;

import java.util.List;

/**
 * A query run as a find (OP_QUERY on the collection): a SELECT on an array inside a collection's
 * documents, each element a row (WHERE and ORDER BY select and sort the documents that hold the
 * arrays; LIMIT and OFFSET count documents), or a shell chain such as db.c.find({...}).sort({...}).limit(5).
 */
class CollectionQueryPlan extends QueryPlan {
  private final AbstractQueryBase query;
  private final ShellParser.Command command;

  CollectionQueryPlan(DbConnection connection, ServerConnection serverConnection, AbstractQueryBase query, List<QueryColumn> columns) {
    super(connection, serverConnection, columns);
    this.query = query;
    this.command = null;
  }

  CollectionQueryPlan(DbConnection connection, ServerConnection serverConnection, ShellParser.Command command, List<QueryColumn> columns) {
    super(connection, serverConnection, columns);
    this.query = null;
    this.command = command;
  }

  @Override
  QueryCursor execute() throws Exception {
    // On the shell path the reference carries only a collection name, with no database and no
    // alias.
    CollectionRef ref = query != null ? query.getTable() : new CollectionRef(command.getCollection());
    NamespaceRef namespace = NamespaceRef.of(ref);
    String database = databaseOf(ref);
    CommandRequest request = new CommandRequest(database, namespace.collectionName, settings.slaveOk);
    request.timeout = settings.timeout;
    if (query != null) {
      // The checks and typeConditions run before anything is sent, so a query they refuse never
      // reaches the server.
      checkPlain(query);
      typeConditions((SelectQuery) query, ref, database);
      // A LIMIT of 0 returns an empty cursor that still has its columns, and no request is made.
      if (query.getLimit() == 0) {
        return QueryCursor.empty(columnsOf(query, ref, database), query);
      }
      // Negative skip or limit values are clamped to 0.
      request.skip = Math.max(0, query.getSkip());
      request.limit = Math.max(0, query.getLimit());
      FilterBuilder filter = new FilterBuilder(connection, settings, namespace);
      filter.parse(query);
      request.filter = filter.getFilter();
      request.sort = filter.getSort();
    } else {
      String filter = null;
      String sort = null;
      for (ShellParser.Call call : command.getCalls()) {
        // A call with no arguments gives null, so find() leaves the filter null.
        String first = call.arguments.isEmpty() ? null : call.arguments.get(0);
        // A repeated call overwrites the earlier one: .limit(5).limit(2) leaves 2.
        if (call.name.equals("find")) {
          filter = first;
          request.projection = call.arguments.size() > 1 ? SystemConstants.toQuery(call.arguments.get(1)) : null;
        } else if (call.name.equals("sort")) {
          sort = first;
        } else if (call.name.equals("limit")) {
          request.limit = ExceptionFormatter.toInt(first, 0);
        } else if (call.name.equals("skip")) {
          request.skip = ExceptionFormatter.toInt(first, 0);
        } else {
          // Any other call stops the plan before a request is built.
          throw new OpException("CollectionQueryPlan", "The shell call " + call.name + " is not supported.");
        }
      }
      request.filter = SystemConstants.toQuery(filter);
      request.sort = sort == null ? null : SystemConstants.toQuery(sort);
    }
    ColumnSchema[] schema = columnsOf(query, ref, database);
    // On the shell path query is null, so columnsOf receives null.
    FieldRef[] fields = fieldsOf(schema, schema.length);
    // A namespace path sends rows through SelectRequest; otherwise FieldSelector gets the same
    // field paths as both of its arguments.
    ParserFactory parser = namespace.path == null
        ? new FieldSelector(settings, new FieldRef(pathsOf(fields), pathsOf(fields)))
        : new SelectRequest(settings, namespace.path, fields, new FieldRef[0]);
    return new QueryCursor(schema, new CursorResultSet(serverConnection, request, parser), query);
  }

  /**
   * Returns one path per field, in the same order.
   */
  private static String[] pathsOf(FieldRef[] fields) {
    String[] paths = new String[fields.length];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = fields[i].getPath();
    }
    return paths;
  }
}

/*
 * Builds one aggregate command on a collection, from either a parsed SELECT or a shell
 * find/aggregate call. It sends the command as a request and wraps the reply in a QueryCursor that
 * reads cursor.firstBatch and then cursor.nextBatch. The constructor used decides which of query
 * and command is set, and execute branches on that. The column schema fixes each row's layout: the
 * columns, followed by the reply's status fields and cursor id. Both batch readers share that
 * layout.
 */
package GaldeTor;

import java.util.List;

/**
 * A query run as an aggregate command on a collection, its rows read from the command cursor's
 * batches: a SELECT, or a shell call db.c.aggregate([...]) or db.c.find({...}).
 */
class AggregateQueryPlan extends QueryPlan {
  private final AbstractQueryBase query;
  private final ShellParser.Command command;
  private final boolean reverse;

  AggregateQueryPlan(DbConnection connection, ServerConnection serverConnection, AbstractQueryBase query, List<QueryColumn> columns, boolean reverse) {
    super(connection, serverConnection, columns);
    this.query = query;
    this.command = null;
    this.reverse = reverse;
  }

  AggregateQueryPlan(DbConnection connection, ServerConnection serverConnection, ShellParser.Command command, List<QueryColumn> columns, boolean reverse) {
    super(connection, serverConnection, columns);
    this.query = null;
    this.command = command;
    this.reverse = reverse;
  }

  /**
   * Runs the aggregate; null for a shell call other than aggregate or find. A SELECT is encoded by
   * AggregatePipelineBuilder; its rows hold the select list's labels, or every field for SELECT *.
   */
  @Override
  QueryCursor execute() throws Exception {
    CollectionRef ref;
    byte[] payload;
    boolean projected = false;
    if (query != null) {
      ref = query.getTable();
      typeConditions((SelectQuery) query, ref, databaseOf(ref));
      // LIMIT 0 returns an empty cursor that still has the real columns, without contacting the
      // server.
      if (query.getLimit() == 0) {
        return QueryCursor.empty(columnsOf(query, ref, databaseOf(ref)), query);
      }
      AggregatePipelineBuilder builder = new AggregatePipelineBuilder(connection, settings);
      builder.setQuery((SelectQuery) query);
      payload = builder.getPayload();
      // An empty select list means every field comes back, so only a non-empty one switches to
      // reading columns by label.
      projected = !query.getColumns().isEmpty();
    } else {
      ShellParser.Call call = command.getCalls().get(0);
      String argument = call.arguments.isEmpty() ? null : call.arguments.get(0);
      ref = new CollectionRef(command.getCollection());
      String pipeline;
      // An aggregate call without an argument falls through to the null return, which is why the
      // schema step below can read its first argument.
      if (call.name.equals("aggregate") && argument != null) {
        pipeline = argument;
      } else if (call.name.equals("find")) {
        // For example, db.c.find({a: 1}, {b: 1}) gives [{$match: {a: 1}}, {$project: {b: 1}}], and
        // find() with no arguments matches {}.
        pipeline = "[{$match: " + (argument == null ? "{}" : argument) + "}"
            + (call.arguments.size() > 1 ? ", {$project: " + call.arguments.get(1) + "}]" : "]");
      } else {
        return null;
      }
      // Backslashes are escaped before quotes so that the backslashes added for quotes are not
      // doubled; a name a"b becomes "a\"b".
      payload = SystemConstants.toQuery("{aggregate: \"" + ref.getName().replace("\\", "\\\\").replace("\"", "\\\"")
          + "\", pipeline: " + pipeline + ", cursor: {}}");
    }
    String database = databaseOf(ref);
    // An aggregate call's columns are those of the documents its pipeline returns.
    ColumnSchema[] schema = (query == null && command.getCalls().get(0).name.equals("aggregate"))
        ? new SchemaBuilder(serverConnection, connection).build(new CollectionRef(database, ref.getName(), null), command.getCalls().get(0).arguments.get(0))
        : columnsOf(query, ref, database);
    CommandRequest request = new CommandRequest(database, SystemConstants.COMMAND_COLLECTION, settings.slaveOk);
    request.timeout = settings.timeout;
    request.limit = -1;
    request.query = payload;
    // The rows' columns come first; the reply's status and cursor id follow them.
    int width = schema.length + 4;
    FieldRef[] fields = fieldsOf(schema, width);
    FieldRef[] control = new FieldRef[width];
    // The columns of * beside other items are read from the document that $project keeps under "*".
    int star = query == null ? -1 : ((SelectQuery) query).indexOfAllColumns();
    // The number of extra columns the schema has over the select list; these are the positions *
    // expanded to, starting at star.
    int stars = query == null ? 0 : schema.length - query.getColumns().size();
    String[] status = { "ok", "code", "errmsg", "cursor.id" };
    for (int i = 0; i < width; i++) {
      // After $project a column is read by its label.
      if (projected && i < schema.length) {
        fields[i] = FieldRef.of(i >= star && i < star + stars ? "*." + schema[i].getColumn() : schema[i].getLabel(), schema[i].getLabel());
      }
      // Control reads nothing at column positions and only the four status fields after them.
      control[i] = FieldRef.of(i < schema.length ? "" : status[i - schema.length], "");
    }
    SelectRequest first = new SelectRequest(settings, FieldRef.of("cursor.firstBatch", ""), fields, control);
    SelectRequest next = new SelectRequest(settings, FieldRef.of("cursor.nextBatch", ""), fields, control);
    // width - 1 is the position of cursor.id in each row.
    QueryCursor cursor = new QueryCursor(schema, new CursorWrapper(serverConnection, request, first, next, width - 1), query);
    // When totals returns true, the cursor is returned as it is, so reverse is never applied to
    // it.
    if (query != null && cursor.totals((SelectQuery) query)) {
      return cursor;
    }
    return reverse ? cursor.reverse() : cursor;
  }
}

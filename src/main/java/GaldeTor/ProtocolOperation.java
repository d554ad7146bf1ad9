/*
 * Runs a select query as a server command. It resolves the target namespace from the table name
 * and builds a command request with limit, skip, filter and sort taken from the query. It then
 * computes the result column schema and returns a reader result that pairs that schema with a
 * cursor result set over the request.
 */
package GaldeTor;

import java.util.List;

final class ProtocolOperation extends OperationBase {
	// Constructor
	protected ProtocolOperation(DbConnection connection, ServerConnection serverConnection, AbstractQueryBase query, List<QueryParameter> parameters) {
		super(connection, serverConnection, query, parameters);
	}
	
	@Override
	protected OperationResult execute() throws Exception
	{
		// Only SelectQuery is accepted; any other query type fails here with a ClassCastException.
		SelectQuery select = (SelectQuery) query;
		NamespaceRef fromRef = NamespaceRef.parse(tableName);
		filterBuilder = new FilterBuilder(connection, settings, fromRef);
		schemaBuilder = new SchemaBuilder(serverConnection, connection.getMetadata());
		request = new CommandRequest(table, fromRef.databaseName, settings.batchSize);
		
		// -1 means the value was not given
		if (select.getLimit() != -1)
			request.limit = select.getLimit();
		if (select.getSkip() != -1)
			request.skip = select.getSkip();

		ParsedQuery p = ParsedQuery.from(select);
		selectRequest = new SelectRequest(settings, fromRef.collectionName, p.columns, p.statusFields);
		
		// parse must run before getFilter and getSort read its results.
		filterBuilder.parse(query);
		
		request.filter = filterBuilder.getFilter();
		request.sort = filterBuilder.getSort();
		ColumnSchema[] schema = schemaBuilder.build(table, query);
		
		return new DbReaderResult(schema, new CursorResultSet(serverConnection, request, selectRequest));
	}
}

package GaldeTor;

import java.util.List;

final class ProtocolOperation extends OperationBase {
	// Constructor
	protected ProtocolOperation(DbConnection DbConn, ServerConnection SrvConn, AbstractQueryBase query, List<QueryParameter> parameters) {
		super(DbConn, SrvConn, query, parameters);
	}
	
	@Override
	protected OperationResult execute() throws Exception
	{
		SelectQuery SQL = (SelectQuery) query;
		NamespaceRef fromRef = NamespaceRef.parse(commandText);
		filterBuilder = new FilterBuilder(connection, options, fromRef);
		schemaBuilder = new SchemaBuilder(serverConnection, connection.getMetadata());
		request = new CommandRequest(client, fromRef.databaseName, options.batchSize);
		
		// -1 means the value was not given
		if (SQL.getLimit() != -1)
			request.limit = SQL.getLimit();
		if (SQL.getSkip() != -1)
			request.skip = SQL.getSkip();

		ParsedQuery p = ParsedQuery.from(SQL);
		selectRequest = new SelectRequest(options, fromRef.collectionName, p.columns, p.statusFields);
		
		filterBuilder.parse(query);
		
		request.filter = filterBuilder.getFilter();
		request.sort = filterBuilder.getSort();
		ColumnSchema[] schema = schemaBuilder.build(client, query);
		
		return new DbReaderResult(schema, new CursorResultSet(serverConnection, request, selectRequest));
	}
}

package GaldeTor;

import java.util.List;

/**
 * 
 * <p>Acts as a base query wrapper for the MongoDb connector.</p>
 *
 */
final class QueryResultReader implements ResultListener {

  /**
   * The connection containing the socket used to retrieve the information.
   */
  protected final ServerConnection connection;
  
  /**
   * The name of the collection to query.
   */
  protected final String collectionName;
  /**
   * The raw query filter string.
   */
  protected final String queryFilter;
  /**
   * Configuration properties for the driver.
   */
  protected final ConnectionSettings connectionSettings;
  /**
   * Handles stream data from the connection.
   */
  protected final ResponseDispatcher dispatcher;
  /**
   * The buffer receive data from the dispatcher.
   */
  protected final byte[] readBuffer = new byte[4096];
  /**
   * The list of columns to include in the results.
   */
  protected final ObjectList<ColumnSpec> columns;

  /**
   * Constructs a new instance of the MongoDb query wrapper.
   * @param connection
   */
  protected QueryResultReader(ServerConnection connection, String collectionName,
      String query) {
    // With no column list, only the default columns of NestedTable are requested.
    this(connection, collectionName, query, new ObjectList<ColumnSpec>());
  }

  /**
   * Constructs a new instance of the MongoDb query wrapper.
   * @param connection
   */
  protected QueryResultReader(ServerConnection connection, String collectionName,
      String query, ObjectList<ColumnSpec> columns) {
    // Initialize properties with the parameter values.
    this.connection = connection;
    this.collectionName = collectionName;
    this.columns = columns;
    this.queryFilter = query;
    
    // Retrieve dependent properties from the connection.
    this.connectionSettings = connection.getSettings();
    // Settings and dispatcher are captured once, so this reader keeps using the objects present at
    // construction.
    this.dispatcher = connection.getDispatcher();
  }

  /**
   * Reads in the requested response and parses the error.
   * @param response The IO object supplying the response stream.
   * @param parser The parser that receives the response.
   * @throws OpException Always, with the error from the response.
   */
  protected void checkError(ResponseStream response, DocumentParser parser) throws OpException {
    
    // Read all the data from the response into the parser.
    this.readIntoParser(response, parser);
    // Extract error details from the response.
    
    DocumentNode errorNode = parser.getDocuments().get(0);
    // "code" is optional; it stays "" when the document has no such field.
    errorNode = errorNode.get("code");
    String errorCode = "";
    
    if(null != errorNode) {
      errorCode = errorNode.value;
    }
    
    errorNode = parser.getDocuments().get(0);
    // "$err" takes precedence; "errmsg" is read only when "$err" is absent. This method always
    // ends by throwing.
    errorNode = errorNode.get("$err");
    
    String errorMessage = "";
    if(null != errorNode) {
      errorMessage = errorNode.value;
    } else {
      errorNode = parser.getDocuments().get(0);
      errorNode = errorNode.get("errmsg");
      if(null != errorNode) {
        errorMessage = errorNode.value;
      }
    }

    // Throw an error containing the service message.
    throw MessageFormatter.createException("SampleResultSet",
        "Error code: [{0}] - \"{1}\".", new Object[] { errorCode, errorMessage });
  }

  /**
   * Reads the contents of the buffer into the parser.
   * @param buffer The stream containing the response data.
   * @param parser The parser object(s) to receive the parsed data.
   * @throws OpException If there is a problem parsing the data.
   */
  private void readIntoParser(ResponseStream buffer, DocumentParser parser)
      throws OpException {
    
    // Read data from the dispatchBuffer.
    int count = 0;
    // Loop until no more data is available.
    do {
      // Read into the buffer.
      count = buffer.read(readBuffer);
      // Push data into the parser.
      if (count > 0) {
        try {
          // Parser failures are wrapped as OpException "feedData2Parser". A read count of 0 keeps
          // the loop going, and only -1 ends it.
          parser.feed(this.readBuffer, 0, count);
        } catch (Exception e) {
          // Wrap and re-throw the exception.
          throw new OpException("feedData2Parser",
              ExceptionFormatter.messageOf(e));
        }
      }
    }
    // Loop while a valid count is returned.
    while (-1 != count);
  }

  /**
   * Sends the query and parses the documents of the response.
   * @return The parsed documents.
   * @throws OpException If the response contains an error or cannot be parsed.
   */
  private List<DocumentNode> fetchResults() throws OpException {
    // Determine how many documents to skip; a command on $cmd (the query) is sent whole, for its one reply.
    boolean command = this.collectionName.endsWith("." + SystemConstants.COMMAND_COLLECTION);
    int skip = command ? 0 : QueryResultReader.countRows(this.connection, this.connectionSettings, this.collectionName, 
        this.queryFilter);
    
    // Get the request id for the request.
    int requestId = this.connection.nextRequestId();
    // Create a summary level column that by default includes simple columns.
    NestedTable table = new NestedTable(null);
    // Add the columns specified by the user.
    table.addColumns(this.columns);
    // Create the query encoder.
    QueryEncoder encoder = new QueryEncoder(null, this.connectionSettings);
    // Add the column and type metadata to the packet.
    encoder.setTable(table);
    // Construct the request.
    byte[] request = SystemConstants.buildQuery(
        requestId, 
        this.collectionName, 
        this.queryFilter,
        encoder.getProjection(),
        encoder.getOptions(),
        skip,
        command ? -1 : -this.connectionSettings.rowScanDepth,
        false);
    
    // Create input stream to recieve the response.
    ResponseStream response = ResponseStream.create(1);
    
    // Register the request id with the intended reader.
    this.dispatcher.registerHandler(requestId, response);
    
    // Create a parser for the data structure.
    DocumentParser parser = new DocumentParser(null);
    try {
      // Send the request.
      this.connection.send(request);
      // Read the header information.
      Reply header = Reply.read(response, requestId);

      // Read and validate the response depending on if it containted an error.
      if(header.isError()) {
        // Extract and throw the error message from the response.
        this.checkError(response, parser);
      } else {
        // Enumerate the response and parse into document nodes.
        this.readIntoParser(response, parser);
      }
    } finally {
      // Unregister the stream, also when sending or reading fails or the server reports an error.
      this.dispatcher.removeHandler(requestId);
    }

    // Return the parsed documents.
    return parser.getDocuments();
  }

  /**
   * Counts the documents matching the query and computes the skip value.
   * @param connection The wrapper managing the socket connection to the server.
   * @param settings The configuration settings used to process server requests.
   * @param collectionName The name of the collection to read.
   * @param query The extended query filter for the collection.
   * @return The number of documents to skip when executing a query.
   * @throws OpException If the command fails.
   */
  protected static int countRows(ServerConnection connection, ConnectionSettings settings, 
      String collectionName, String query) throws OpException {
    
    // Nothing to skip unless enabled in the settings.
    if(!settings.typeDetection.isRecent()) {
      return 0;
    }
    
    int skip = 0;
    
    // Open a command result set for the collection.
    // collectionName is the namespace "db.collection": the count command goes to db.$cmd.
    int dot = collectionName.indexOf('.');
    CommandRequest commandRequest = new CommandRequest(collectionName.substring(0, dot), SystemConstants.COMMAND_COLLECTION, false);
    // Configure the command request.
    commandRequest.limit = -1;
    commandRequest.skip = 0;
    commandRequest.query = SystemConstants.countCommand(collectionName.substring(dot + 1), query);
    
    // Add fields to the query result.
    String columnsString = "ok, code, errmsg,n";
    String fieldList = columnsString;
    FieldRef field = FieldRef.parse(
        columnsString, 
        fieldList);
    // Create a selector from the field list.
    FieldSelector selector = new FieldSelector(settings, field);
    
    CursorResultSet resultSet = new CursorResultSet(connection, commandRequest, selector);

    // Move to the first result.
    resultSet.next();
    
    int count = 0;
    // Retrieve the status.
    if(QueryResultReader.isOkResponse(resultSet, 0)) {
      // n defaults to 0 when it cannot be read as an integer.
      count = ExceptionFormatter.toInt((String)resultSet.getColumn(field.indexOf("n")), 0);
    } else {
      // Report the error code and message.
      connection.reportError(MessageFormatter.format(
          "Error code: [{0}] - \"{1}\".",  
          resultSet.getColumn(1),
          resultSet.getColumn(2)), 0);
    }
    
    // Close the resulset.
    resultSet.close();
    
    // Apply a skip parameter if necessary.
    if(count > settings.rowScanDepth) {
      // Keeps the newest rowScanDepth documents, e.g. 1000 matches with depth 100 gives skip 900.
      // A failed count leaves count 0 and skip 0.
      skip = count - settings.rowScanDepth;
    }
    
    // Return the number of documents to skip.
    return skip;
  }

  /**
   * Tests for an ok response.
   * @param resultSet The result set containing the response.
   * @param index The column index position to process.
   * @return True if the 'ok' value is equal to 1.
   */
  private static boolean isOkResponse(CursorResultSet resultSet, int index)
      throws OpException {
    
    // The response counts as ok only when the column converts to the integer 1; an unparsable
    // value counts as 0.
    if (ExceptionFormatter.toInt((String)resultSet.getColumn(index), 0) == 1) {
      return true;
    }

    return false;
  }

    /**
     * Returns the query results.
     */
    @Override
    public List<DocumentNode> getResults() throws OpException {
      // Each call counts again and sends a new query with a new request id.
      return this.fetchResults();
    }
}

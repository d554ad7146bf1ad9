/*
 * Describes and runs an operation that writes a schema file for one table. describe() returns the
 * XML listing the accepted inputs. execute builds the schema from the context's database
 * connection, writes it to the FileName path, records a success result and pushes it. Any input
 * whose name begins with the "rsdattr:" prefix becomes a schema attribute, with the prefix
 * removed.
 */
package GaldeTor;

/**
 *  Creates a schema file for a table.
 */
public class CreateSchemaOp implements OpDescriptor
{
    /** Parameter specifying the name of the table. */
    public static final String TABLE_NAME="TableName";
    /** Parameter specifying the full path to the file to generate. */
    public static final String FILE_NAME="FileName";

    /** Parameter specifying the name of the op used for GET. */
    public static final String GET_OP="GetOp";
    /** Parameter specifying the name of the op used for POST. */
    public static final String POST_OP="PostOp";
    /** Parameter specifying the name of the op used for MERGE. */
    public static final String MERGE_OP="MergeOp";
    /** Parameter specifying the name of the op used for DELETE. */
    public static final String DELETE_OP="DeleteOp";
    /** Parameter specifying the name of the op used for GETDELETED. */
    public static final String GET_DELETED_OP="GetDeletedOp";

    /** Used to prefix parameters that will be added as attributes to the schema file. */
    public static final String ATTR_PREFIX = "rsdattr:";

    /**
     *  Describes the Op.
     *  @return          Describe XML.
     */
    @Override
    public String describe()
    {
        // The input names are the public constants, so they always match what execute and
        // buildSchema read from the context.
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the specified table.\">\r\n");
        sb.append("  <input name=\"" + TABLE_NAME + "\"       desc=\"The name of the table.\" required=\"True\"/>\r\n");
        sb.append("  <input name=\"" + FILE_NAME + "\"        desc=\"The full file path and name of the schema to generate.\" required=\"True\"/>\r\n");
        sb.append("  <input name=\"" + GET_OP + "\"           desc=\"The name of the op used for executing a get.\"/>\r\n");
        sb.append("  <input name=\"" + POST_OP + "\"          desc=\"The name of the op used for executing an insert.\"/>\r\n");
        sb.append("  <input name=\"" + MERGE_OP + "\"         desc=\"The name of the op used for executing an update.\"/>\r\n");
        sb.append("  <input name=\"" + DELETE_OP + "\"        desc=\"The name of the op used for executing a delete.\"/>\r\n");
        sb.append("  <input name=\"" + GET_DELETED_OP + "\"    desc=\"The name of the op used for executing a getdeleted.\"/>\r\n");
        sb.append("  <output name=\"Result\"      desc=\"Returns Success or Failure.\"/>\r\n");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     *  Executes the op.
     *  @param context Context for executing op.
     */
    @Override
    public void execute( OpContext context ) throws OpException
    {
        String out = buildSchema(context);
        // Writing happens only after the whole schema string has been built, so a failure in
        // buildSchema leaves the file untouched.
        ExceptionFormatter.writeToFile(context, out, context.getInput(FILE_NAME), false);

        // The result is set only when building and writing both return without throwing.
        context.setOutput("result", "success");

        context.push();
    }

    /**
    * Builds the schema document for the table named in the context.
    * @param       context context for executing an op. Must contain a connection.
    * @return      schema xml document.
    */
    private String buildSchema(OpContext context) throws OpException
    {
        // The context must hold a DbConnection under "connection", otherwise this cast throws
        // ClassCastException.
        DbConnection conn = (DbConnection) context.getObject("connection");
        String tableName = context.getInput(TABLE_NAME);

        // Turn off db cache filebased schema loading
        try
        {
        	// The flag is turned on only around the describe and column calls below. Failures to
        	// set it are ignored so that schema building still goes ahead.
        	conn.setProperty("_ignore_generateschemafiles", "true");
        }
        catch (Exception e)
        {
        }

        // source: describe table
        TableSchema table = SchemaBuilder.describeTable(context, tableName, true);
        // Columns come straight from the connection, while the table schema above is described
        // through the context.
        ColumnSchema[] columns = SchemaBuilder.getColumns(conn, tableName);

        try
        {
        	// Sets the flag back to "false" once the table and columns have been read.
        	conn.setProperty("_ignore_generateschemafiles", "false");
        }
        catch (Exception e)
        {
        }

    	// The context's own attribute set is changed in place by the loop below.
    	SchemaAttributes attrs = context.getSchemaAttributes();
    	// The prefix is eight characters long, so an input named "rsdattr:version" with value 2
    	// sets the attribute "version" to 2.
    	String[] attrnames = context.getInputs().findNames(ATTR_PREFIX + "*");
    	for (String name : attrnames)
    		attrs.setAttribute(name.substring(ATTR_PREFIX.length()), context.getInput(name));

    	// create the schema doc
        return SchemaBuilder.buildSchemaXml(table, columns, attrs, context.getInput(GET_OP),
        		context.getInput(POST_OP), context.getInput(MERGE_OP), context.getInput(DELETE_OP),
        		context.getInput(GET_DELETED_OP), true);
    } // end buildSchema()

} // end of class

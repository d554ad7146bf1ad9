package GaldeTor;

/**
 * Builds an aggregate command whose pipeline holds the $match, $group,
 * $project, $sort, $limit and $skip stages of a query.
 */
final class AggregatePipelineBuilder extends CommandBuilder {

    private static final String FIELD_REF_PREFIX = "$";

    /**
     * The $group stage stores each selected column under this prefix plus its index in columns, so
     * the third column becomes g2.
     */
    private static final String ALIAS_PREFIX = "g";

    /**
     * This is the field path form of an alias, such as "$g2". $project uses it to read a grouped
     * value back.
     */
    private static final String ALIAS_REF_PREFIX = FIELD_REF_PREFIX + ALIAS_PREFIX;

    /**
     * These tell writeExpression which names to use. MODE_BEFORE_GROUP is for the $match before grouping
     * and MODE_AFTER_GROUP is for the having $match after it.
     */
    private static final int MODE_AFTER_GROUP = 1;
    private static final int MODE_BEFORE_GROUP = 2;

    private int stageMode;

    /**
     * True when a $group stage is written; without one, $sort and $project read the original fields.
     */
    private boolean grouped;

    protected AggregatePipelineBuilder(DbConnection connection, ConnectionSettings settings) {
        super(connection, settings);
    }

    @Override
    protected byte[] encode() {

        BsonWriter writer = new BsonWriter(null);
        writer.startDocument();

        // With query modifiers, the aggregate command is nested under $query and the modifiers
        // follow at the top level. Otherwise the command fields form the document itself.
        if (!ExceptionFormatter.isNullOrEmpty(query.modifiers)) {
            writer.startElement("$query", 3);

            writeAggregate(writer);

            writer.endElement();
            writeModifiers(writer, query.modifiers);
        } else {
            writeAggregate(writer);
        }
        writer.endDocument();

        return writer.toByteArray();
    }

    /**
     * Writes a predicate; selected columns are referred to by their alias
     * unless the predicate is matched before grouping.
     */
    @Override
    protected void writeExpression(BsonWriter writer, Predicate expr) {

        // Only a column on the left side can be renamed. Any other predicate is written unchanged
        // in every mode.
        SqlExpression left = expr.getLeft();
        if (left instanceof ColumnExpression) {
            if (MODE_BEFORE_GROUP == stageMode) { // match before grouping uses the original fields
                super.writeExpression(writer, expr);
                return;
            }
            // After $group the original fields are gone, so a selected column is matched against
            // its alias. For columns [city, count(*)], a having test on count(*) is written
            // against g1.
            ColumnExpression column = BsonHelper.INSTANCE.findColumn(columns, (ColumnExpression) left);
            if (column != null) {
                int k = columns.indexOf(column);
                ColumnExpression alias = new FieldReference(ALIAS_PREFIX + k);

                ColumnMetadata metadata;
                if (column.getMetadata() != null) {
                    metadata = column.getMetadata();
                } else {
                    // If the selected column has no metadata, a schema is built from the type code
                    // of the right-hand value.
                    ColumnSchema columnSchema = new ColumnSchema(column.getName(), expr.getRight().getType().getCode(),
                            2000);
                    metadata = new ColumnMetadata(columnSchema);
                }
                alias.setMetadata(metadata);

                super.writeExpression(writer, new Predicate(alias, expr.getOperator(), expr.getRight()));
                return;
            }
            // A group key that is not selected is found only under _id after $group.
            String name = ((ColumnExpression) left).getName();
            for (SqlExpression key : (groupKeys == null) ? new ObjectList<SqlExpression>() : groupKeys) {
                if (key instanceof FieldReference && ExceptionFormatter.equalsIgnoreCase(((FieldReference) key).getName(), name)) {
                    super.writeExpression(writer, new Predicate(new FieldReference("_id." + name.replace('.', '_')),
                            expr.getOperator(), expr.getRight()));
                    return;
                }
            }
        }
        super.writeExpression(writer, expr);
    }

    @Override
    protected void writeSortSpec(BsonWriter writer, ObjectList<SortColumn> sort) {

        for (SortColumn col : sort) {

            // Sorting runs before $project, so a selected column is sorted by its alias. Other
            // columns keep their own name.
            ColumnExpression column = BsonHelper.INSTANCE.findColumn(columns, (ColumnExpression) col.getExpression());

            String fname = col.getName();

            if (column != null) { // use alias
                int k = columns.indexOf(column);
                fname = grouped ? ALIAS_PREFIX + k : column.getName();
            }

            writer.startElement(fname, 16);

            // Any direction other than Asc sorts descending.
            if (col.getDirection() == SortDirection.Asc)
                writer.setValue("1");
            else
                writer.setValue("-1");

            writer.endElement();
        }
    }

    private void writeAggregate(BsonWriter writer) {

        writer.startElement("aggregate", 2);
        writer.setValue(collection.getName());
        writer.endElement();

        writer.startElement("pipeline", 4);
        writePipelineStages(writer);
        writer.endElement();

        writer.startElement("cursor", 3);
        writer.endElement();
    }

    /**
     * Stages are named "0", "1" and so on, in the order written, because i starts at -1 and is
     * raised before each stage. The order is match, group, having, sort, project, skip, limit.
     * Having and sort must stay ahead of $project because they use the g aliases that $project
     * replaces with labels.
     */
    private void writePipelineStages(BsonWriter writer) {

        int i = -1;
        grouped = groupAll || groupKeys != null;

        if (matchExpr != null) {

            // This is set before each $match so writeExpression knows whether fields still have
            // their original names.
            stageMode = MODE_BEFORE_GROUP;

            i++;
            writer.startElement(i + "", 3);
            writeMatchStage(writer, matchExpr);
            writer.endElement();
        }

        // When grouping on everything, all selected columns and then the group keys are passed as
        // keys. writeGroupStage puts only field references into _id.
        if (groupAll) {
            i++;
            ObjectList<SqlExpression> aliases = new ObjectList<SqlExpression>();
            for (ColumnExpression col : columns)
                aliases.add(col);
            if (groupKeys != null) {
                for (SqlExpression item : groupKeys) // add group keys
                    aliases.add(item);
            }
            writer.startElement(i + "", 3);
            writeGroupStage(writer, aliases);
            writer.endElement();

        } else if (groupKeys != null) {
            i++;
            writer.startElement(i + "", 3);
            writeGroupStage(writer, groupKeys);
            writer.endElement();
        }

        // Having runs after $group, so it sees only _id and the g aliases.
        if (havingExpr != null) {

            stageMode = MODE_AFTER_GROUP;

            i++;
            writer.startElement(i + "", 3);
            writeMatchStage(writer, havingExpr);
            writer.endElement();
        }

        if (sortSpec != null && sortSpec.size() > 0) {
            i++;
            writer.startElement(i + "", 3);
            writeSortStage(writer, sortSpec);
            writer.endElement();
        }

        if (columns != null && columns.size() > 0) {
            // map aliases back to the selected column labels
            i++;
            writer.startElement(i + "", 3);
            writeProjectStage(writer, columns);
            writer.endElement();
        }


        // -1 means no skip; limitCount below works the same way.
        if (skipCount != -1) {
            i++;
            writer.startElement(i + "", 3);
            writeSkipStage(writer, skipCount);
            writer.endElement();
        }

        if (limitCount != -1) {
            i++;
            writer.startElement(i + "", 3);
            writeLimitStage(writer, limitCount);
            writer.endElement();
        }
    }

    /**
     * Generates $match stage of aggregate pipeline.
     */
    private void writeMatchStage(BsonWriter writer, SqlExpression expression) {

        writer.startElement("$match", 3);
        writeCondition(writer, expression);
        writer.endElement();
    }

    /**
     * Generates $project stage of aggregate pipeline.
     */
    private void writeProjectStage(BsonWriter writer, ObjectList<ColumnExpression> aliases) {

        writer.startElement("$project", 3);

        // _id is dropped unless an output is named _id (a key twice in $project is refused).
        if (aliases.stream().noneMatch(c -> "_id".equals(c.getLabel())))
            BsonHelper.INSTANCE.writeProjection(writer, "_id", null);
        // * beside other items keeps the whole document under "*", for the columns of *.
        if (allColumns)
            BsonHelper.INSTANCE.writeProjection(writer, "*", "$$ROOT");

        // Index i must match the column's index in writeGroupStage, because both derive the alias
        // from it.
        for (int i = 0; i < aliases.size(); i++) {

            ColumnExpression column = aliases.get(i);

            if (column instanceof AggregateFunction) {
                AggregateFunction aggr = (AggregateFunction) column;

                // Each aggregate is expected to carry at least one argument.
                SqlExpression expr = (SqlExpression) aggr.getArguments().get(0);

                if (ExceptionFormatter.equalsIgnoreCase("count_distinct", aggr.getName())) {
                    BsonHelper.INSTANCE.writeDistinctCount(writer, column.getLabel(), ALIAS_REF_PREFIX + i);
                    continue;
                } else if (ExceptionFormatter.equalsIgnoreCase("count", aggr.getName())
                        && !(expr instanceof AllColumns)) {

                    // This mirrors the test in writeGroupStage, where a count over a group key was
                    // summed as 1 per document, so it is projected as is. Other column counts go
                    // through writeValueCount.
                    boolean match = false;
                    String valName = ((ColumnExpression) expr).getName();
                    if (groupKeys != null) {
                        for (SqlExpression key : groupKeys) {
                            if (key instanceof FieldReference
                                    && ExceptionFormatter.equalsIgnoreCase(((FieldReference) key).getName(), valName)) {
                                match = true; // counted field is a group key
                                break;
                            }
                        }
                    }
                    if (!match) {
                        BsonHelper.INSTANCE.writeValueCount(writer, false, column.getLabel(), ALIAS_REF_PREFIX + i);
                        continue;
                    }
                }
            }
            // For example, columns [city, count(*)] give city: "$g0" and the count's label: "$g1".
            BsonHelper.INSTANCE.writeProjection(writer, column.getLabel(),
                    grouped ? ALIAS_REF_PREFIX + i : FIELD_REF_PREFIX + column.getName());
        }

        writer.endElement();
    }

    /**
     * Generates $group stage of aggregate pipeline.
     */
    private void writeGroupStage(BsonWriter writer, ObjectList<SqlExpression> keys) {

        // For columns [city, count(*)] grouped by city, this gives _id {city: "$city"}, g0
        // {$first: "$city"} and g1 {$sum: 1}.
        writer.startElement("$group", 3);

        if (keys.size() == 0) {
            // no keys: all documents share a null id
            writer.startElement("_id", 10);
            writer.endElement();
        } else {
            writer.startElement("_id", 3);

            // Keys that are not field references are left out of _id. Each field key maps to its
            // own path, for example city: "$city".
            for (int i = 0; i < keys.size(); i++) {

                SqlExpression expr = keys.get(i);
                if (expr instanceof FieldReference) {
                    FieldReference col = (FieldReference) expr;
                    // A key name may not hold dots, so address.city becomes address_city.
                    writer.startElement(col.getName().replace('.', '_'), 2);
                    writer.setValue(FIELD_REF_PREFIX + col.getName());
                    writer.endElement();
                }
            }
            writer.endElement();
        }

        // aggregates
        for (int i = 0; i < columns.size(); i++) {

            ColumnExpression column = columns.get(i);

            // This is the same alias that writeExpression, writeSortSpec and $project use.
            String fname = ALIAS_PREFIX + i;

            if (column instanceof AggregateFunction) {
                AggregateFunction aggr = (AggregateFunction) column;

                String fn = BsonHelper.INSTANCE.toAccumulator(aggr.getName());

                SqlExpression expr = (SqlExpression) aggr.getArguments().get(0);

                // Only a column argument produces an accumulator. For any other argument, no g
                // field is written.
                if (expr instanceof ColumnExpression) {

                    String refName = FIELD_REF_PREFIX + ((ColumnExpression) expr).getName();

                    if (ExceptionFormatter.equalsIgnoreCase("count", aggr.getName())) {

                        // count(*) counts documents with a $sum of 1.
                        if (expr instanceof AllColumns) {
                            BsonHelper.INSTANCE.writeSumDocument(writer, fname, "$sum", 16,
                                    "1");
                            continue;
                        }

                        // The name comparison ignores case. A counted field that is a group key is
                        // counted like count(*).
                        boolean match = false;
                        String valName = ((ColumnExpression) expr).getName();
                        if (groupKeys != null) {
                            for (SqlExpression key : groupKeys) {
                                if (key instanceof FieldReference
                                        && ExceptionFormatter.equalsIgnoreCase(((FieldReference) key).getName(), valName)) {
                                    match = true; // counted field is a group key
                                    break;
                                }
                            }
                        }
                        if (match) {
                            BsonHelper.INSTANCE.writeSumDocument(writer, fname, "$sum", 16,
                                    "1");
                            continue;
                        }
                    }

                    // The accumulator comes from toAccumulator for the function name and reads the
                    // argument field, for example "$price".
                    BsonHelper.INSTANCE.writeAccumulator(writer, fname, fn, refName);
                }
            } else {
                // non-aggregated fields take the first value of the group
                BsonHelper.INSTANCE.writeAccumulator(writer, fname, "$first", FIELD_REF_PREFIX + column.getName());
            }
        }
        writer.endElement();
    }

    /**
     * Generates $sort stage of aggregate pipeline.
     */
    private void writeSortStage(BsonWriter writer, ObjectList<SortColumn> sort) {
        writer.startElement("$sort", 3);
        writeSortSpec(writer, sort);
        writer.endElement();
    }

    /**
     * Generates $skip stage of aggregate pipeline.
     */
    private void writeSkipStage(BsonWriter writer, int skip) {
        writer.startElement("$skip", 16);
        writer.setValue(skip + "");
        writer.endElement();
    }

    /**
     * Generates $limit stage of aggregate pipeline.
     */
    private void writeLimitStage(BsonWriter writer, int limit) {
        writer.startElement("$limit", 16);
        writer.setValue(limit + "");
        writer.endElement();
    }

    @Override
    protected byte[] getPayload() {
        return payload;
    }
}

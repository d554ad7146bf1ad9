/*
 * Builds small BSON pieces of an aggregate pipeline through a BsonWriter, and matches a
 * condition's or sort's expression back to a select-list column. Each write method opens and
 * closes all its own elements, so the writer ends at the nesting depth it had on entry.
 * toAccumulator names the $group operator for an aggregate; for the counts, writeValueCount or
 * writeDistinctCount then gives the $project expression over what was gathered. The class keeps no
 * state, so the one INSTANCE is shared.
 */
package GaldeTor;

/**
 * Writes the small documents of an aggregate pipeline ($group accumulators, $project fields) and
 * finds a condition's or sort's column in the select list.
 */
final class BsonHelper {
    static final BsonHelper INSTANCE = new BsonHelper();

    private BsonHelper() {
    }

    /**
     * The select item that expr stands for, or null. An aggregate matches the same function over
     * the same argument; a field matches a plain item of that name, or an item with that alias.
     */
    ColumnExpression findColumn(ObjectList<ColumnExpression> columns, ColumnExpression expr) {
        // A null list matches nothing. Columns are tried in list order and the first match wins.
        if (columns == null)
            return null;
        for (ColumnExpression column : columns) {
            if (column == expr)
                return column;
            // An aggregate expression only matches an aggregate column with the same function name
            // and the same first-argument name, both compared ignoring case: SUM(price) matches
            // sum(PRICE) but not AVG(price).
            if (expr instanceof AggregateFunction) {
                if (column instanceof AggregateFunction && column.getName().equalsIgnoreCase(expr.getName())
                        && argumentName(column).equalsIgnoreCase(argumentName(expr)))
                    return column;
            } else if (!(column instanceof AggregateFunction) && column.getName().equalsIgnoreCase(expr.getName())) {
                return column;
            } else if (expr.isUnqualified() && column.getAlias() != null && column.getAlias().equalsIgnoreCase(expr.getName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Expects at least one argument, the first a ColumnExpression; get(0) or the cast fails
     * otherwise.
     */
    private static String argumentName(ColumnExpression aggregate) {
        return ((ColumnExpression) ((AggregateFunction) aggregate).getArguments().get(0)).getName();
    }

    /**
     * Writes name: ref, or name: 0 (leave the field out) when ref is null.
     */
    void writeProjection(BsonWriter writer, String name, String ref) {
        // BSON type 16 is a 32-bit integer, giving name: 0; type 2 is a string, so a field path
        // such as "$price" is written as text.
        if (ref == null) {
            writer.startElement(name, 16);
            writer.setValue("0");
        } else {
            writer.startElement(name, 2);
            writer.setValue(ref);
        }
        writer.endElement();
    }

    /**
     * Writes label: {$size: ref}, the number of distinct values that $addToSet gathered in ref.
     */
    void writeDistinctCount(BsonWriter writer, String label, String ref) {
        // Type 3 opens an embedded document; the inner $size operand is a string, a field path.
        writer.startElement(label, 3);
        writer.startElement("$size", 2);
        writer.setValue(ref);
        writer.endElement();
        writer.endElement();
    }

    /**
     * Writes label as the number of values that $push gathered in ref; without withNulls, null
     * values are not counted, as COUNT(column) does.
     */
    void writeValueCount(BsonWriter writer, boolean withNulls, String label, String ref) {
        writer.startElement(label, 3);
        if (withNulls) {
            writer.startElement("$size", 2);
            writer.setValue(ref);
            writer.endElement();
        } else {
            // Builds label: {$size: {$filter: {input: ref, cond: {$ne: ["$$this", null]}}}}. The
            // $ne operand is type 4, an array, written as elements keyed "0" and "1", and "1" is
            // type 10, a null with no value. A ref holding [3, null, 5] counts 2.
            writer.startElement("$size", 3);
            writer.startElement("$filter", 3);
            writer.startElement("input", 2);
            writer.setValue(ref);
            writer.endElement();
            writer.startElement("cond", 3);
            writer.startElement("$ne", 4);
            writer.startElement("0", 2);
            writer.setValue("$$this");
            writer.endElement();
            writer.startElement("1", 10);
            writer.endElement();
            writer.endElement();
            writer.endElement();
            writer.endElement();
            writer.endElement();
        }
        writer.endElement();
    }

    /**
     * Writes field: {op: value}, the value of the given BSON type.
     */
    void writeSumDocument(BsonWriter writer, String field, String op, int bsonType, String value) {
        // bsonType decides how value is encoded; writeAccumulator passes 2 so a field path goes in
        // as a string.
        writer.startElement(field, 3);
        writer.startElement(op, bsonType);
        writer.setValue(value);
        writer.endElement();
        writer.endElement();
    }

    /**
     * Writes field: {op: ref}, an accumulator over a field path such as "$price".
     */
    void writeAccumulator(BsonWriter writer, String field, String op, String ref) {
        writeSumDocument(writer, field, op, 2, ref);
    }

    /**
     * The $group accumulator of an aggregate: COUNT(column) gathers the values with $push and
     * COUNT(DISTINCT column) with $addToSet; $project then counts them.
     */
    String toAccumulator(String aggregate) {
        // Lower-casing maps SUM, Sum and sum alike. Any other name throws OpException.
        switch (aggregate.toLowerCase()) {
            case "sum":
                return "$sum";
            case "avg":
                return "$avg";
            case "min":
                return "$min";
            case "max":
                return "$max";
            case "count":
                return "$push";
            case "count_distinct":
                return "$addToSet";
            default:
                throw new OpException("BsonHelper", "The aggregate " + aggregate + " is not supported.");
        }
    }
}

/*
 * Parses SQL text with SqlStatement.parse and checks the resulting SelectQuery: collection,
 * aliases, columns and parameter binding. AggregatePipelineBuilder then encodes the query as a raw
 * BSON aggregate command, which is compared with expected JSON. The expected documents show the
 * mapping: WHERE becomes a leading $match, and GROUP BY a $group with generated fields g0, g1 and
 * so on. HAVING becomes a second $match over those fields, followed by $sort, $project, $skip and
 * $limit.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.junit.jupiter.api.Test;

/**
 * The SQL model: SqlStatement.parse, and the aggregate command AggregatePipelineBuilder encodes
 * from it, decoded with org.bson (DriverQueryTest runs such queries through the driver).
 */
class SqlQueryTest {

    /**
     * Uses every clause at once, so its expected pipeline fixes the order of all stages.
     */
    private static final String GROUPED = "SELECT city, COUNT(*) n, SUM(price) total, COUNT(x) cx, COUNT(DISTINCT x) dx,"
            + " AVG(price) FROM orders WHERE price > 1 GROUP BY city HAVING COUNT(*) >= 2 ORDER BY city DESC LIMIT 1 OFFSET 1";

    private static BsonDocument encode(SelectQuery query) {
        // A fresh DbConnection has no ReadPreference, so the payload is the bare command.
        AggregatePipelineBuilder builder = new AggregatePipelineBuilder(new DbConnection(), null);
        builder.setQuery(query);
        return new RawBsonDocument(builder.getPayload());
    }

    private static SelectQuery bind(SqlStatement stmt, Object value) {
        List<QueryParameter> values = new ArrayList<QueryParameter>();
        values.add(new QueryParameter("@p1", Types.OTHER, value));
        return new SelectQuery(null, null, new QueryRequest(stmt, values), null);
    }

    private static BsonDocument match(String sql) {
        // Returns the first stage's $match body, which holds the WHERE clause.
        return encode(SqlStatement.parse(sql).getSelect()).getArray("pipeline").get(0).asDocument().getDocument("$match");
    }

    @Test
    void selectListCollectionsAndNames() {
        SelectQuery q = SqlStatement.parse("SELECT o.a, [x.y] AS z, address.city, * FROM mydb.orders o").getSelect();
        CollectionRef t = q.getTable();
        assertEquals(Arrays.asList("mydb", "orders", "o"), Arrays.asList(t.getDatabase(), t.getName(), t.getAlias()));
        ObjectList<ColumnSpec> cols = q.getColumns();
        // The star is one of the four expressions but not a column, so there are three columns.
        assertEquals(3, cols.size());
        assertEquals(Arrays.asList("a", "x.y", "z", "address.city"),
                Arrays.asList(cols.get(0).getName(), cols.get(1).getName(), cols.get(1).getAlias(), cols.get(2).getAlias()));
        assertTrue(q.getExpressions().get(3) instanceof AllColumns);
        // findColumns needs both the table and the name to match.
        assertEquals(1, q.findColumns("o", "z").size());
        assertEquals(0, q.findColumns("other", "z").size());
        assertEquals("$cmd.databases", SqlStatement.parse("SELECT name FROM [$cmd.databases]").getQuery().getTable().getName());
        // A shell command is kept as text, with no query.
        SqlStatement shell = SqlStatement.parse("db.orders.find({\"qty\": {\"$gt\": 2}})");
        assertNull(shell.getQuery());
        assertEquals("db.orders.find({\"qty\": {\"$gt\": 2}})", shell.getText());
    }

    @Test
    void whereOperatorsAndParameters() {
        SqlStatement stmt = SqlStatement.parse("SELECT a FROM t WHERE a = 1 AND b <> 'it''s' AND 2.5 > c AND d >= ?"
                + " OR NOT e IN (1, 'x') OR f LIKE 'a_c%' OR g IS NULL OR h IS NOT NULL AND i <= {ts '2020-01-02 03:04:05'}");
        assertEquals("@p1", stmt.getParameters().iterator().next().getName());
        SelectQuery q = bind(stmt, 7L);
        BsonDocument m = encode(q).getArray("pipeline").get(0).asDocument().getDocument("$match");
        // AND binds tighter than OR, and both nest to the left: ((((a AND b AND c AND d) OR NOT e)
        // OR f) OR g) OR (h AND i). The constant-first "2.5 > c" turns into c $lt 2.5, NOT becomes
        // a one-element $nor, and LIKE becomes an anchored case-insensitive regex with '_' as '.'
        // and '%' as '.*'.
        assertEquals("{\"$or\": [{\"$or\": [{\"$or\": [{\"$or\": [{\"$and\": [{\"$and\": [{\"$and\": [{\"a\": {\"$eq\": 1}},"
                + " {\"b\": {\"$ne\": \"it's\"}}]}, {\"c\": {\"$lt\": 2.5}}]}, {\"d\": {\"$gte\": 7}}]},"
                + " {\"$nor\": [{\"e\": {\"$in\": [1, \"x\"]}}]}]}, {\"f\": {\"$regex\": \"^a.c.*$\", \"$options\": \"i\"}}]},"
                + " {\"g\": {\"$eq\": null}}]}, {\"$and\": [{\"h\": {\"$ne\": null}}, {\"i\": {\"$lte\": {\"$date\": \""
                + java.sql.Timestamp.valueOf("2020-01-02 03:04:05").toInstant() + "\"}}}]}]}", m.toJson());
        // Each run binds its own values; a ? without a value is refused.
        assertTrue(encode(bind(stmt, 8)).toJson().contains("{\"d\": {\"$gte\": 8}}"));
        // Binding happens in the SelectQuery constructor, so an empty value list fails there,
        // numbering the parameter from 1.
        assertEquals("No value is set for parameter 1.", assertThrows(OpException.class,
                () -> new SelectQuery(null, null, new QueryRequest(stmt, new ArrayList<QueryParameter>()), null)).getMessage());
        // The regular expression escapes what LIKE takes literally.
        assertEquals("{\"f\": {\"$regex\": \"^1\\\\.5\\\\(.*$\", \"$options\": \"i\"}}", match("SELECT f FROM t WHERE f LIKE '1.5(%'").toJson());
    }

    @Test
    void groupByHavingOrderByLimitOffsetPipeline() {
        BsonDocument cmd = encode(SqlStatement.parse(GROUPED).getSelect());
        // COUNT(x) pushes x and counts the non-null entries in $project, while COUNT(DISTINCT x)
        // collects a set and takes its size. Unaliased columns are named by their text, as
        // 'AVG(price)'. $sort uses g0 because after $group only the generated fields exist, and
        // $skip comes before $limit.
        assertEquals(BsonDocument.parse("{aggregate: 'orders', pipeline: ["
                + "{$match: {price: {$gt: 1}}},"
                + "{$group: {_id: {city: '$city'}, g0: {$first: '$city'}, g1: {$sum: 1}, g2: {$sum: '$price'},"
                + " g3: {$push: '$x'}, g4: {$addToSet: '$x'}, g5: {$avg: '$price'}}},"
                + "{$match: {g1: {$gte: 2}}}, {$sort: {g0: -1}},"
                + "{$project: {_id: 0, city: '$g0', n: '$g1', total: '$g2',"
                + " cx: {$size: {$filter: {input: '$g3', cond: {$ne: ['$$this', null]}}}}, dx: {$size: '$g4'}, 'AVG(price)': '$g5'}},"
                + "{$skip: 1}, {$limit: 1}], cursor: {}}"), cmd);
        // Without GROUP BY, $sort and $project read the fields themselves; an aggregate alone groups all documents.
        BsonArray plain = encode(SqlStatement.parse("SELECT city AS c FROM orders ORDER BY c").getSelect()).getArray("pipeline");
        // Without grouping, ORDER BY c resolves the alias back to the city field.
        assertEquals(BsonDocument.parse("{$sort: {city: 1}}"), plain.get(0));
        assertEquals(BsonDocument.parse("{$project: {_id: 0, c: '$city'}}"), plain.get(1));
        // An aggregate without GROUP BY groups every document under _id null.
        assertEquals(BsonDocument.parse("{$group: {_id: null, g0: {$sum: 1}}}"),
                encode(SqlStatement.parse("SELECT COUNT(*) FROM orders").getSelect()).getArray("pipeline").get(0));
        // A dotted group key gets an _id field name with '_' in place of '.', while its value
        // keeps the dotted path.
        assertEquals(BsonDocument.parse("{$group: {_id: {address_city: '$address.city'}, g0: {$sum: 1}}}"), encode(SqlStatement.parse(
                "SELECT COUNT(*) FROM orders GROUP BY address.city").getSelect()).getArray("pipeline").get(0));
        // A ReadPreference goes beside the command, which moves under $query.
        DbConnection conn = new DbConnection();
        // With a ReadPreference set, the command moves under $query and $readPreference sits
        // beside it.
        conn.setProperty("ReadPreference", "secondary");
        AggregatePipelineBuilder builder = new AggregatePipelineBuilder(conn, null);
        builder.setQuery(SqlStatement.parse("SELECT a FROM t").getSelect());
        assertEquals(BsonDocument.parse("{$query: {aggregate: 't', pipeline: [{$project: {_id: 0, a: '$a'}}], cursor: {}},"
                + " $readPreference: {mode: 'secondary'}}"), new RawBsonDocument(builder.getPayload()));
    }

}

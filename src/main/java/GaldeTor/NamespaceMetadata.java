/*
 * Metadata for tables named as an array path inside a collection ("orders.items"). It reads the
 * collection's documents, walks each one to the named node, and collects that node's qualifying
 * children. Those children are then passed to the inherited statsOf as the rows to sample.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a table that is an array inside a collection's documents ("orders.items"):
 * each element of the array is a row, so the elements are what is sampled.
 */
class NamespaceMetadata extends CollectionMetadata {

    NamespaceMetadata(ServerConnection connection, String database) {
        super(connection, database);
    }

    @Override
    SchemaStats getStats(String schema, String table) {
        NamespaceRef ref = NamespaceRef.parse(table);
        // A listener set on the metadata supplies the documents; otherwise every document of the
        // collection is queried with an empty filter.
        ResultListener reader = listener != null ? listener
                : new QueryResultReader(connection, schema + "." + ref.collectionName, "{}");
        List<DocumentNode> rows = new ArrayList<DocumentNode>();
        for (DocumentNode document : reader.getResults()) {
            DocumentNode node = document;
            // The walk follows the path one segment at a time. Once a segment is missing the node
            // stays null, and the document adds no rows.
            for (String name : ExceptionFormatter.split(ref.path.getPath(), ".")) {
                node = node == null ? null : node.get(name);
            }
            // Only a node of type 4 has its children taken, and only children of type 3 are kept.
            // A document whose path ends elsewhere contributes nothing.
            if (node != null && node.type == 4) {
                for (DocumentNode element : node.children) {
                    if (element.type == 3) {
                        // The element is the row: its fields are named from it, not from the document.
                        element.name = null;
                        element.parent = null;
                        rows.add(element);
                    }
                }
            }
        }
        // When no document held the path, statsOf receives an empty list.
        return statsOf(table, rows);
    }
}

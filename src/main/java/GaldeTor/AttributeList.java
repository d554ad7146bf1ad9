package GaldeTor;

/**
 *  Sortable list of schema attribute rows, keyed by column name.
 */
public class AttributeList extends SortedRowList<SchemaAttributes> {

    public AttributeList(SchemaAttributes[] t) {
        super(t);
    }

    public String getNameAt(int i) throws OpException {
        // The name and value getters read NAME and VALUE, while ordering and lookup keys use
        // COLUMN_NAME.
        return getAt(i).getAttribute("NAME");
    }

    public String getNameOf(String n) throws OpException {
        return getByKey(n).getAttribute("NAME");
    }

    public String getValueAt(int i) throws OpException {
        return getAt(i).getAttribute("VALUE");
    }

    public String getValueOf(String n) throws OpException {
        return getByKey(n).getAttribute("VALUE");
    }

    @Override
    public int compare(SchemaAttributes obj1, SchemaAttributes obj2) {
        // A null on either side compares as equal.
        if (obj1 == null || obj2 == null)
            return 0;
        int compare = 0;
        String[] attribNames = new String[]{"COLUMN_NAME"};

        try {
            for (int ii = 0; ii < attribNames.length; ii++) {
                // This is a case-sensitive String comparison of COLUMN_NAME.
                compare = (obj1.getAttribute(attribNames[ii])).
                        compareTo(obj2.getAttribute(attribNames[ii]));

                if (compare != 0)
                    return compare;
            }
        } catch (OpException e) {
        }

        return compare;
    }

    @Override
    protected String keyOf(SchemaAttributes obj1) {
        try {
            return obj1.getAttribute("COLUMN_NAME");
        } catch (OpException e) {
            return "";
        }
    }
}

package GaldeTor;

/**
 * A column the caller asks a query for. The driver passes none, so the plans take the select list.
 */
public class QueryColumn {
}

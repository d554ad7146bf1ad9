/*
 * Sort direction of an ORDER BY item, set by the parser from each element's isAsc flag.
 */
package GaldeTor;

/**
 * The direction of an ORDER BY item.
 */
public enum SortDirection {
    Asc,
    Desc
}

package GaldeTor;

import java.util.ArrayList;

/**
 * The list type of the query model: an ArrayList whose clone() returns a shallow copy.
 */
public class ObjectList<T> extends ArrayList<T> {
}

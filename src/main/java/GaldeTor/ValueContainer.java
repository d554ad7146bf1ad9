/*
 * Lookup contract for a tree of string values, where each getter's isCreate decides whether a
 * missing name is added.
 */
package GaldeTor;

import java.util.Vector;

/**
 * Named values and named child containers, created on request when isCreate is set.
 */
interface ValueContainer {
    ValueContainer getChild(String name, boolean isCreate);

    String getValue(String name, boolean isCreate);

    void setValue(String name, String data);

    Vector getNames(String name, boolean isCreate);
}

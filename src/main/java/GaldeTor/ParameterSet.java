package GaldeTor;

import java.util.ArrayList;

/**
 * The parameter values a provider's query runs with.
 */
public class ParameterSet extends ArrayList<QueryParameter> {
}

/*
 * Callbacks from ContentLineParser: one onProperty per content line, then onParameter for each of
 * its parameters.
 */
package GaldeTor;

/**
 * Receives the parts of each content line that ContentLineParser splits.
 */
interface ContentLineHandler
{
	/** A property's name and value; its parameters follow. */
	void onProperty(String name, String value);

	void onParameter(String name, String value);
}

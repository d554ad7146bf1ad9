package GaldeTor;

/**
 * The description of a feed (its inputs and outputs).
 */
public class FeedInfo {
}

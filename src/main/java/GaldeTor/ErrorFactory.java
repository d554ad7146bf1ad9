package GaldeTor;

/**
 * MessageFormatter under the name its callers use.
 */
public class ErrorFactory extends MessageFormatter {
}

package GaldeTor;

/**
 * MessageFormatter under the name its callers use.
 */
public class ErrorMessages extends MessageFormatter {
}

/*
 * Concrete settings type that inherits everything from BaseSettings and adds nothing.
 */
package GaldeTor;

public class DefaultSettings extends BaseSettings {
}

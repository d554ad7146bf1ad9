/*
 * Package-private BaseDecoder subclass that adds nothing and inherits all behaviour.
 */
package GaldeTor;

class SimpleDecoder extends BaseDecoder
{
}

/*
 * Operator node over two operands, passing 3 to OperatorNode's constructor.
 */
package GaldeTor;

public class ThreeArgFunction extends OperatorNode {
	public ThreeArgFunction(Object left, Object right) {
		super(left, right, 3);
	}
}

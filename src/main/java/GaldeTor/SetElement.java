package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * This class implements the rsb:set element. It associates a value with an
 * item. The value might be static, produced by the element's content, or
 * copied from another item.
 */
public class SetElement implements Generator {

	/**
	 * This is null when the object is built with the string constructor. In that case
	 * evaluateValue and emitCodeBlock never take the content path.
	 */
	protected TemplateElement element;

    /**
     * A string value to be set.
     */    
	protected String valueText;

    /**
     * An expression that evaluates to the name of the item to copy from.
     */       
	private TemplateExpression copyFromExpr;

    /**
     * An expression that evaluates to the name of the attribute to set.
     */        
	private TemplateExpression attrExpr;

    /**
     * An expression that evaluates to the name of an item. This item should be
     * associated with a value.
     */      
	private TemplateExpression itemExpr;

    /**
     * An expression that evaluates to a namespace definition.
     */       
	private TemplateExpression nsExpr;

    /**
     * Validates parsed settings and initializes any non-string attributes.
     * 
     * @param templateElem
     *            the input corresponding to this set element in a template.
     */
	public SetElement(TemplateElement templateElem) throws OpException {

		String itemName;
		String attributeName;
		String value;
		String namespace;
		String copyFromItem;

		String attrName;
		String attrValue;

		element = templateElem;

		itemName = null;
		attributeName = null;
		value = null;
		namespace = null;
		copyFromItem = null;

		// Only item, attr, value, ns and copyfrom are accepted. Any other attribute fails
		// construction.
		for (Enumeration e = element.attributes.elements(); e.hasMoreElements();) {
			TemplateAttribute attr = (TemplateAttribute) e.nextElement();
			attrName = attr.getName();
			attrValue = attr.getValue();

			if (attrName.equals("item")) {
				itemName = attrValue;
			} else if (attrName.equals("attr")) {
				attributeName = attrValue;
			} else if (attrName.equals("value")) {
				value = attrValue;
			} else if (attrName.equals("ns")) {
				namespace = attrValue;
			} else if (attrName.equals("copyfrom")) {
				copyFromItem = attrValue;
			} else {
				throw new OpException(elementName(), "Unknown attribute \""
						+ attrName + "\".", element);
			}
		}

		initialize(itemName, attributeName, value, namespace, copyFromItem);
	}

    public SetElement( String itemName, String attributeName, String value, String namespace, String copyFromItem) throws OpException {

		initialize(itemName, attributeName, value, namespace, copyFromItem);
	}
	
	private void  initialize (String itemName, String attributeName, String value, String namespace, String copyFromItem) throws OpException {
		
	       if (itemName != null) {
	       	itemExpr = new TemplateExpression(itemName, element);
			}

			if (attributeName != null) {
				attrExpr = new TemplateExpression(attributeName, element);
			}

			if (value != null) {
				valueText = value;
			}

			if (namespace != null) {
				nsExpr = new TemplateExpression(namespace, element);
			}

			if (copyFromItem != null) {
				copyFromExpr = new TemplateExpression(copyFromItem, element);
			}

			// At least one of attr or item is required, and copyfrom combined with attr is
			// rejected.
			if (attrExpr == null && itemExpr == null) {
				throw new OpException(elementName(),
						"The 'attr' or the 'item' parameter  must be specified.", element);
			}

			if (copyFromExpr != null && attrExpr != null) {
				throw new OpException(elementName(),
						"You cannot copy an item into an attribute.", element);
			}
	}

    @Override
    public void generate(TemplateContext interpreter) throws DecodeException {

        interpreter.beginElement();
        interpreter.setLine(element == null ? 0 : element.line);

        emit(this, interpreter);
    }

    /**
     * Sets the value for an item. If the item doesn't exist, creates the item.
     *
     * @param ctx
     *            the context that describes the current state of the
     *            template's output, including the set of all items.
     */
    public static void emit(SetElement setElement, TemplateContext ctx) throws DecodeException {

        String itemName;
        String attrName;
        String attrValue;
        String ns;
        String copyFromItem;

        Item item = null;
        Item copyFromElem = null;

        int dot;

        attrName = null;

        if (setElement.itemExpr != null) {
            itemName = setElement.itemExpr.evaluate(ctx);
            // A named item is created if it is absent. Without item, the current item is the
            // target.
            item = ctx.getOrCreateItem(itemName);
        } else {
            item = ctx.getCurrentItem();
        }

        if (setElement.attrExpr != null) {
            attrName = setElement.attrExpr.evaluate(ctx);
        }

        // The value is computed only when an attribute is set. With only item, ns or copyfrom, the
        // element's content is never run.
        if (attrName != null) {
            attrValue = setElement.evaluateValue(ctx);
            // A '.' splits the name at the first dot into an item and an attribute, so "row.x.y"
            // sets attribute "x.y" on item "row" and creates that item if needed. This form cannot
            // be combined with the item parameter.
            dot = attrName.indexOf('.');

            if ((setElement.itemExpr != null) && (dot != -1)) {
                throw new OpException(setElement.elementName(),
                        "You can either specify an item name using the item parameter or "
                                + "as part of the attr not both. Item parameter specified is "
                                + setElement.itemExpr.evaluate(ctx) + " and attr parameter specified is " + attrName + ".",
                        setElement.element);

            }

            if (dot != -1) {
                ctx.getOrCreateItem(attrName.substring(0, dot)).setAttribute(attrName.substring(dot + 1), attrValue);
            } else {
                item.setAttribute(attrName, attrValue);
            }
        }

        if (setElement.nsExpr != null) {

            NamespaceDeclaration declaration;

            ns = setElement.nsExpr.evaluate(ctx);
            declaration = new NamespaceDeclaration(ns);
            if (declaration == null) {
                throw new OpException(setElement.elementName(), "Invalid namespace: " + setElement.nsExpr.evaluate(ctx), setElement.element);
            }

            item.addNamespace(declaration.prefix, declaration.uri);
        }

        // Unlike the target, the source item is never created, so a missing one is an error. The
        // copy runs after the attribute and namespace are set.
        if (setElement.copyFromExpr != null) {
            copyFromItem = setElement.copyFromExpr.evaluate(ctx);
            copyFromElem = ctx.findItem(copyFromItem);

            if (copyFromElem == null) {
                throw new OpException(setElement.elementName(), "The item " + setElement.copyFromExpr.evaluate(ctx) + " does not exist.",
                        setElement.element);
            }

            item.copyFrom(copyFromElem, true);
        }
    }

    /**
     * What the code of emitCodeBlock calls: emit, with item, attr, ns and copyfrom as written and
     * the value that the code has already evaluated or captured.
     */
    public static void Exec(String itemName, String attributeName, String value, String namespace,
            String copyFromItem, TemplateContext ctx) throws DecodeException {
        emit(new SetElement(itemName, attributeName, null, namespace, copyFromItem) {
            @Override
            protected String evaluateValue(TemplateContext c) {
                return value;
            }
        }, ctx);
    }

    protected String elementName() {
        return "rsb:set";
    }

    /**
     * Returns the value of this element. The value can be set on this element
     * in the task definition or it can be produced by the element's content.
     *
     * @param ctx
     *            context that describes the current state of the template's
     *            output, including the set of all items.
     * @return the value of this element
     */
    protected String evaluateValue(TemplateContext ctx) throws DecodeException {
        String value;

        OutputStream oldStream;

        ByteArrayOutputStream newStream;

        value = "";

        // A value attribute is itself evaluated as an expression. Without it, the content's output
        // becomes the value. With neither a value nor an element, the result is "".
        if (valueText != null) {
            value = new TemplateExpression(valueText, element).evaluate(ctx);
        } else if (element != null) {

            oldStream = null;

            // Children write to a memory buffer in place of the template stream, so their output
            // becomes the value instead of the page output. The finally block restores the
            // previous stream even when a child throws.
            try {
                newStream = new ByteArrayOutputStream();

                oldStream = ctx.getTemplateStream();
                ctx.setTemplateStream(newStream);

                for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
                    Generator generator = ((TemplateElement) e.nextElement()).generator;

                    if (generator != null)
                        generator.generate(ctx);
                }
                value = TextUtil.getString(newStream.toByteArray());
            } finally {
                ctx.setTemplateStream(oldStream);
            }
        }

        return (value);
    }

    @Override
    public void emitCode(CodeBuffer cb) throws DecodeException {

        if (cb instanceof JavaCodeBuffer) {
            JavaCodeBuffer jcb = (JavaCodeBuffer) cb;
            emitCodeBlock(jcb, "SetElement");
        } else {
            cb.emitUnsupported("rsb:set");
        }
    }

    /**
     * This emits Java that does at run time what evaluateValue and emit do. A static value is
     * passed straight to Exec. Otherwise the content's output is captured into a fresh local and
     * passed on.
     */
    protected void emitCodeBlock(JavaCodeBuffer cb, String className) throws DecodeException {


        String oldStream;
        String memStream;

        if (element != null) {
            cb.appendLocation(element).newLine();
        }

        if (valueText != null) {

            cb.append(className).append(".Exec(");

            /* Emit the attribute expressions for Exec to evaluate */
            cb.appendExecArguments(className, itemExpr, attrExpr, valueText, nsExpr, copyFromExpr).append(", ");

            cb.appendContext().append(")").endStatement();
        } else if (element != null) {
            // The saved stream gets a fresh variable name, and the generated finally block
            // restores the template stream from it.
            oldStream = cb.newVariableName("oldstream");
            memStream = cb.newVariableName("memStream");

            /* Declare the stream to be used for evaluating the value */
            cb.append("OutputStream " + oldStream + " = null").endStatement();
            cb.append("try {").newLine().indent();

            cb.append("ByteArrayOutputStream " + memStream + " = new ByteArrayOutputStream()").endStatement();

            cb.append(oldStream + " = ");
            cb.appendContext().append(".getTemplateStream()").endStatement();
            cb.appendContext().append(".setTemplateStream(" + memStream + ")").endStatement();

            for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
                Generator generator = ((TemplateElement) e.nextElement()).generator;

                if (generator != null)
                    generator.emitCode(cb);
            }

            VariableReference valueExpr = new VariableReference();
            valueExpr.name = cb.newVariableName("streamVal");
            /* Read the value for the instruction as a string */
            cb.append("String " + valueExpr.name + " = TextUtil.getString(" + memStream + ".toByteArray())").endStatement();

            cb.append(className).append(".Exec(");

            /* Emit the attribute expressions for Exec to evaluate */
            cb.appendExecArgumentsFromVariable(className, itemExpr, attrExpr, valueExpr, nsExpr, copyFromExpr)
                    .append(", ");

            cb.appendContext().append(")").endStatement().unindent();

            cb.append("} finally {").newLine().indent();
            cb.appendContext().append(".setTemplateStream(" + oldStream + ")").endStatement().unindent();
            cb.append("}").newLine();
        }
    }
}

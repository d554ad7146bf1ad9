/*
 * Renders a DocumentNode tree as JSON text, choosing the output by each node's numeric type code.
 * write walks the tree from the root with appendValue, which recurses through appendField for
 * object members and directly for array items, then stores the finished string for getOutput. In
 * strict mode the special types become $-prefixed wrapper objects built from the public format
 * strings; otherwise they are written in call form such as NumberLong("5") through formatCall.
 * Each write replaces the previous result, and getOutput returns null until write has run.
 */
package GaldeTor;

final class JsonFormatter implements NodeFormatter
{
	public static String objectIdType = "ObjectId";
	public static String isoDateType = "ISODate";
	public static String timestampType = "Timestamp";
	public static String numberLongType = "NumberLong";
	public static String numberIntType = "NumberInt";
	public static String binDataType = "BinData";
	public static String numberDecimalType = "NumberDecimal";
	public static String objectIdFormat = "{ \"$oid\": \"%1$s\" }";
	public static String isoDateFormat = "{ \"$date\": \"%1$s\" }";
	public static String timestampFormat = "{ \"$timestamp\": { \"t\": %1$s, \"i\": %2$s } }";
	public static String numberLongFormat = "{ \"$numberLong\": \"%1$s\" }";
	public static String binaryFormat = "{ \"$binary\": \"%1$s\", \"$type\": \"%2$s\" }";
	public static String numberDecimalFormat = "{ \"$numberDecimal\": \"%1$s\" }";
	/**
	 * Text produced by the most recent write.
	 */
	private String output;
	private final boolean strict;
	
	protected JsonFormatter(boolean strict) {
		this.strict = strict;
	}	
	
	// As formatter
	@Override
	public void write(DocumentNode rootNode)
	{
		StringBuilder buffer = new StringBuilder();
		
		// The root is passed with quote=false, while every nested value gets true.
		appendValue(buffer, rootNode, false);
		
		output = buffer.toString();
	}
	
	// As formatter
	@Override
	public Object getOutput()
	{
		return output;
	}
	
	// Helper Method
	private void appendField(StringBuilder buffer, DocumentNode fieldNode)
	{
		// A null child produces no text.
		if (null == fieldNode) return;
		
		if (fieldNode.name != null)
			buffer.append("\"").append(fieldNode.name).append("\"").append(": ");
		
		// Process field value
		appendValue(buffer, fieldNode, true);
	}
	
	// Helper Method
	private void appendValue(StringBuilder buffer, DocumentNode fieldNode, boolean quote)
	{
		switch (fieldNode.type) {
			// Each member is first rendered into text, joined with ", ", and only then wrapped in
			// braces.
			case 3: { // 3 --> {field:value}	
				StringBuilder text = new StringBuilder();
				for (int index = 0; index < fieldNode.children.size(); index++) {
					if (text.length() > 0)
						text.append(", ");
					
					// Process field
					appendField(text, fieldNode.children.get(index));
				}
				buffer.append("{").append(text.toString()).append("}");
			}
			break;
			case 4: { // 4 --> [value, value, value]	
				StringBuilder text = new StringBuilder();
				for (int index = 0; index < fieldNode.children.size(); index++) {
					if (text.length() > 0)
						text.append(", ");
					
					// Process field
					appendValue(text, fieldNode.children.get(index), true);
				}
				buffer.append("[").append(text.toString()).append("]");
			}
			break;
			case 2: // 2 --> "abc"
			case 65535:
				buffer.append(ExceptionFormatter.formatString(fieldNode.value, quote));
			break;
			case 1:
			case 6:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 127:
			case 255:
				// These types are written as the node's value text with no quoting or conversion.
				buffer.append(fieldNode.value); // Raw value 
			break;
			
			// Special Types
			
			case 5: { // 5 --> BinData(0, "...")
				// The subtype is always 0 here; it prints as "00" in strict mode and as 0 in call
				// form.
				int type = 0;
				String buf = "";
				try
				{
					// The value string is turned back into bytes through ISO-8859-1 and then into
					// Base64; if that fails, buf stays empty.
					buf = ExceptionFormatter.toBase64(ExceptionFormatter.toBytes(fieldNode.value, "ISO-8859-1"));
				}
				catch (Exception e) {}
				if (strict)
				{
					String subtype = String.format("%02x", type);
					buffer.append(String.format(binaryFormat, buf, subtype));
				}
				else
				{
					String args = type + ", \"" + buf + "\"";
					buffer.append(formatCall(binDataType, args, false));
				}
			}
			break;
			case 7: { // 7 (ObjectId)
				if (strict)
				{
					buffer.append(String.format(objectIdFormat, fieldNode.value));
				}
				else
				{
					buffer.append(formatCall(objectIdType, fieldNode.value, true));
				}
			}
			break;
			case 9: { // 9 (Date)
				long dateValue = 0;
				try
				{
					// If conversion fails, dateValue stays 0.
					dateValue = (Long) ValueConverter.INSTANCE.convert(fieldNode.value, -5, 255);
				}
				catch (Exception e) {}
				String dateText = DateFormatter.format(Long.valueOf(dateValue));
				if (strict) {
					// Negative values are not given the formatted text; -5 becomes { "$date": {
					// "$numberLong": "-5" } }.
					if (dateValue >= 0)
					{
						buffer.append(String.format(isoDateFormat, dateText));
					}
					else
					{
						buffer.append("{ \"$date\": " + String.format(numberLongFormat, dateValue) + " }");
					}
				}
				else
				{
					buffer.append(formatCall(isoDateType, dateText, true));
				}
			}
			break;
			case 17: { // 17 (Timestamp)
				Object timestampValue = 0L;
				try
				{
					timestampValue = ValueConverter.INSTANCE.convert(fieldNode.value, -5, 255);
				}
				catch (Exception e) {}
				// splitLong returns the high word first, so 0x0000000500000003 gives t=5 and i=3.
				int[] array = splitLong(((Long) timestampValue).longValue());
				if (strict)
				{
					String t = array[0] + "";
					String i = array[1] + "";
					buffer.append(String.format(timestampFormat, t, i));
				}
				else
				{
					String t = array[0] + ", " + array[1];
					buffer.append(formatCall(timestampType, t, false));
				}
			}
			break;
			case 18: { // 18 (Int64) --> long
				if (strict)
				{
					// The value text is placed inside a quoted string as it is.
					buffer.append(String.format(numberLongFormat, fieldNode.value));
				}
				else
				{
					buffer.append(formatCall(numberLongType, fieldNode.value, true));
				}
			}
			break;
			case 19: { // 19 (Decimal128)
				if (strict)
				{
					buffer.append(String.format(numberDecimalFormat, fieldNode.value));
				}
				else
				{
					buffer.append(formatCall(numberDecimalType, fieldNode.value, true));
				}
			}
			break;
			default:
			break;
		}
	}
	
	/**
	 * With quote set, formatCall("ObjectId", "ab", true) gives ObjectId("ab"); without it the
	 * arguments appear raw, as in Timestamp(5, 3).
	 */
	public static String formatCall(String call, String args, boolean quote)
	{
		StringBuilder buffer = new StringBuilder();
		
		if (quote)
			buffer.append(call).append("(\"").append(args).append("\")");
		else
			buffer.append(call).append("(").append(args).append(")");
		
		return buffer.toString();
	}
	
	public static int[] splitLong(long value)
	{
		// Each 32-bit half is masked and then cast to a signed int, so -1L yields high -1 and low
		// -1.
		int low = (int) (value & 0xffffffffL);
		int high = (int) ((value >>> 32) & 0xffffffffL);
		return new int[] { high, low };
	}
}

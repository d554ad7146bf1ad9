package GaldeTor;

public class FileNameFunction extends BaseFormatter implements AttributeFormatter {

	/**
	 * Returns string encoded information about the formatter.
	 * 
	 * @return The encoded formatter.
	 */
	@Override
	public String getInfo() {
		// Return result.
		StringBuilder builder = new StringBuilder();
		builder.append("<rsb:info title='[rss:attr | ")
				.append(ExceptionFormatter.nameOf(this))
				.append("()]' desc='Returns the file name from the path represented by the attribute value.'>")
				.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />")
				.append("<output desc='The name of the file including the file extension.'/>")
				.append("</rsb:info>");
		return builder.toString();
	}

	/**
	 * Returns the file name from the path in the attribute value.
	 * 
	 * @param value
	 *            The attribute value to format.
	 * @param options
	 *            The attribute arguments.
	 * @return The file name.
	 */
	@Override
	public String format(String value, String[] options) throws OpException {
		// Blank or empty input yields "". The name is parsed by hand below, so that both '\' and
		// '/' separate it on every system.
		try {
			// Handle the special case here.
			if (ExceptionFormatter.isEmpty(value)
					|| ExceptionFormatter.isBlank(value)) {
				return "";
			}
		} catch (Exception ex) {
			// A failed check leaves the value to the parsing below.
		}

		// Attempt to manually parse the file name.
		int pos = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
		// Skip to character after the last slash or backslash.
		String fileName = value;
		if (pos >= 0) {
			fileName = value.substring(pos + 1);
		}
		// Skip special name values.
		if (fileName.equals("..") || fileName.equals(".")) {
			return "";
		}
		// Return location from path.
		return fileName;
	}
}

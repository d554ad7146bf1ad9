/*
 * Upper-cases the first letter of each word in a value and describes itself through an info markup
 * string; a word starts at the beginning or after a space, period, double quote, carriage return
 * or line feed.
 */
package GaldeTor;

public class CapitalizeAllFunction extends FunctionBase implements ScalarFunction {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | capitalizeall()]' desc='Returns the original attribute value with the first character of all words capitalized.'>" +
            "<ns prefix=String         name=http://www.formatters.example/formatters/string />" +
            "<output desc='The attribute value with the first letter of all words capitalized.'/>" +
            "</rsb:info>";
  }

  @Override
  public String format(String input, String[] args) throws DecodeException {
    if (StringUtil.isNullOrEmpty(input)) {
      return "";
    }

    StringBuffer output = new StringBuffer();
    char[] inputArray = input.toCharArray();
    boolean capitalize = true;

    for (int i = 0; i < inputArray.length; i++) {
      char c = inputArray[i];

      // The flag survives non-letters, so the next letter after a delimiter is raised: "a (b"
      // becomes "A (B".
      if (capitalize && Character.isLetter(c)) {
        output.append(Character.toUpperCase(c));
        capitalize = false;
      } else {
        output.append(c);
      }

      // Other punctuation such as a hyphen does not re-arm the flag, so "x-y" becomes "X-y".
      if (c == ' ' || c == '.' || c == '"' || c == '\r' || c == '\n') {
          capitalize = true;
        }
    }
    return output.toString();
  }
}

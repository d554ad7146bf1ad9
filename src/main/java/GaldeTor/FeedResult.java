/*
 * Creating a FeedResult links it to its request at once, so a second one built for the same
 * request replaces the first. Text and data are independent: setting one leaves the other as it
 * was.
 */
package GaldeTor;

/**
 * The data of a feed request: text, or bytes when their charset is unknown. It attaches itself to
 * its request.
 */
public class FeedResult {
  private String text;
  private byte[] data;
  private String errorCode;
  private String errorMessage;

  public FeedResult(FeedRequest rq) {
    rq.result = this;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  /** The code of the error the feed reported, or null. */
  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}

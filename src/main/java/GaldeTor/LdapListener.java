/*
 * Callbacks through which an LdapClient reports its work: operation results, search entries and
 * referrals, per-page results that can stop paging, extended responses, errors, warnings,
 * information and a transcript of each message. Operation callbacks carry the messageId of the
 * request they answer.
 */
package GaldeTor;

/**
 * Receives the events of an LdapClient: results, entries, referrals, pages, extended responses
 * and the message transcript.
 */
public interface LdapListener
{
  void notifyError(int code, String description);

  void notifyLog(String localAddress, int localPort, String direction);

  void notifyWarning(int code, String description);

  void notifyInfo(int code, String description);

  /** The result of an operation other than a search. */
  void notifyResult(int messageId, String matchedDn, int resultCode, String resultDesc);

  void notifyEntry(int messageId, String entryDn);

  void notifyReferral(int messageId, String referralUrl);

  /** The final result of a search. */
  void notifySearchDone(int messageId, String matchedDn, int resultCode, String resultDesc);

  /** The result of one page; setting stop[0] ends the paging. */
  void notifyPagedResult(int messageId, String matchedDn, int resultCode, String resultDesc, boolean[] stop);

  /**
   * Besides the usual result fields, an extended response carries an OID and a value as raw bytes.
   */
  void notifyExtended(int messageId, String matchedDn, int resultCode, String resultDesc, String oid, byte[] value);

  /** A message sent (direction 0) or received (1), as text and as a hex dump. */
  void notifyMessage(int direction, String text, String hex);
}

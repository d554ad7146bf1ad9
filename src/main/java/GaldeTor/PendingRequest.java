/*
 * Tracks one outstanding message id. done is volatile, so a waiting thread sees the handler's
 * update.
 */
package GaldeTor;

/**
 * The request whose response an action waits for; the response handler sets done.
 */
class PendingRequest
{
  final int messageId;
  volatile boolean done = false;

  PendingRequest(int messageId)
  {
    this.messageId = messageId;
  }
}

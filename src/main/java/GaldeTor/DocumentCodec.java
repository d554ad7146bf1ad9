/*
 * A public codec type that adds nothing to CodecBase.
 */
package GaldeTor;

public class DocumentCodec extends CodecBase
{
}

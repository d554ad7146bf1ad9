/*
 * Accumulates generated text in one StringBuilder that subclasses append to. toString returns
 * everything written so far, including the notice line emitUnsupported adds for each keyword.
 */
package GaldeTor;

/**
 * Code that a compiled template is written into. This base writes no language: a keyword that
 * has no code for it leaves a notice.
 */
public class CodeBuffer {
  protected final StringBuilder code = new StringBuilder();

  /** Notes that the keyword cannot be compiled into this buffer's language. */
  public void emitUnsupported(String keyword) {
    code.append("Unsupported: ").append(keyword).append(" has no code in this language.\n");
  }

  @Override
  public String toString() {
    return code.toString();
  }
}

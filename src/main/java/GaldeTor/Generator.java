package GaldeTor;

/**
 * The work of a template keyword: run it in a context, or emit code that does the same.
 */
public interface Generator {

  /** Runs the keyword: writes its output to the context's template stream or changes its items. */
  void generate(TemplateContext ctx) throws DecodeException;

  /** Writes code that does at run time what generate does. */
  void emitCode(CodeBuffer cb) throws DecodeException;
}

/*
 * Wraps a Tika parser so the Check runs once before the wrapped parser starts and once after it
 * returns. An exception from the first check means parsing never starts, and the second check is
 * skipped when parsing itself throws.
 */
package de.braretix.drive.content.impl;

import java.io.IOException;

import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** {@link Parser} that runs a {@link Check} before and after parsing with the wrapped parser. */
class CheckedParser extends ParserDecorator {
  private static final long serialVersionUID = 1L;
  private final Check _check;

  CheckedParser(final Parser parser, final Check check) {
    super(parser);
    _check = check;
  }

  @Override
  public void parse(
      final TikaInputStream stream,
      final ContentHandler handler,
      final Metadata metadata,
      final ParseContext context)
      throws IOException, SAXException, TikaException {
    _check.check();
    super.parse(stream, handler, metadata, context);
    // Checked again after a normal return, so a condition reached while the wrapped parser ran is
    // still reported even if nothing checked it during parsing.
    _check.check();
  }
}

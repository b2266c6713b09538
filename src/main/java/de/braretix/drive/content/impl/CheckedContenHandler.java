/*
 * Wraps a SAX content handler so the Check runs before every element start and every chunk of text
 * is passed on. Whatever check() throws leaves startElement or characters before the wrapped
 * handler sees that event. All other events pass through unchecked.
 */
package de.braretix.drive.content.impl;

import org.apache.tika.sax.ContentHandlerDecorator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** {@link ContentHandler} that runs a {@link Check} on each element and each piece of text. */
class CheckedContenHandler extends ContentHandlerDecorator {
  private final Check _check;

  CheckedContenHandler(final ContentHandler handler, final Check check) {
    super(handler);
    _check = check;
  }

  @Override
  public void startElement(final String uri, final String localName, final String name, final Attributes atts)
      throws SAXException {
    _check.check();
    super.startElement(uri, localName, name, atts);
  }

  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    _check.check();
    super.characters(ch, start, length);
  }
}

/*
 * Wraps the XML the parent request writes in one root element, so the add and delete sections of a
 * single request form one XML document.
 */
package de.braretix.drive.batch.search.impl;

import java.io.IOException;
import java.io.Writer;

import org.apache.solr.client.solrj.request.UpdateRequest;

public class MultiOperationUpdateRequest extends UpdateRequest {

  private static final long serialVersionUID = 1L;

  @Override
  public UpdateRequest writeXML(final Writer writer) throws IOException {
    writer.write("<root>");
    super.writeXML(writer);
    writer.write("</root>");
    return this;
  }

}

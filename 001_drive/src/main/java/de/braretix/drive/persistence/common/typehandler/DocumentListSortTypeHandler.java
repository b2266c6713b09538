/*
 * Converts document-list sort settings to and from one database string of the form
 * COLUMN,DIRECTION. Any stored text that can't be parsed falls back to the default settings. The
 * constructor hands both static converters to the string-based base handler.
 */
package de.braretix.drive.persistence.common.typehandler;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.mybatis.type.StringBasedTypeHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/** From/To DB-Converter. */
@MappedTypes(DocumentListSortParams.class)
@ParametersAreNonnullByDefault
public class DocumentListSortTypeHandler
    extends StringBasedTypeHandler<DocumentListSortParams> {

  @SuppressFBWarnings(
      value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR",
      justification = "would need refactoring")
  public DocumentListSortTypeHandler() {
    super(DocumentListSortTypeHandler::fromString,
        DocumentListSortTypeHandler::convertToString);
  }

  @Nonnull
  @VisibleForTesting
  static DocumentListSortParams fromString(final String raw) {
    final String[] split = raw.split(",");
    // Exactly two parts are required. For example, "A,B,C" gives three parts and "A," gives only
    // one, because split drops trailing empty strings, so both return DEFAULT.
    if (split.length != 2) {
      return DocumentListSortParams.DEFAULT;
    }
    // valueOf throws IllegalArgumentException for an unknown constant name. It is case-sensitive
    // and does not trim, so a value with a space after the comma also falls back to DEFAULT.
    try {
      return new DocumentListSortParams(DocumentSortField.valueOf(split[0]),
          SortDirection.valueOf(split[1]));
    } catch (final IllegalArgumentException e) {
      return DocumentListSortParams.DEFAULT;
    }
  }

  @Nonnull
  @VisibleForTesting
  static String convertToString(final DocumentListSortParams
      documentListSortParams) {
    // Writes the enum toString values, which fromString reads back with valueOf; the round trip
    // holds only while those toString results equal the constant names.
    return String.join(",", documentListSortParams.getColumn().toString(),
        documentListSortParams.getDirection().toString());
  }

}

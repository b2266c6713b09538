/*
 * Collects the per-document failures of one search index update into a single checked exception.
 * The constructor takes an immutable map from document id to its exceptions. It builds a
 * newline-joined message from every entry and keeps the map for getErrors.
 */
package de.braretix.drive.batch.search.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentId;

import java.util.Map;

import javax.annotation.Nonnull;

public class DriveSearchIndexUpdateException extends Exception {

  private static final long serialVersionUID = 1L;

  private static final Joiner MESSAGE_JOINER = Joiner.on('\n');

  private final ImmutableSetMultimap<DocumentId, Exception> _errors;

  public DriveSearchIndexUpdateException(
      @Nonnull
          ImmutableSetMultimap<DocumentId, Exception> errors)
  {
    // The first exception in the map becomes the cause, so stack traces show one underlying
    // failure; an empty map gives a null cause.
    super(message(errors), Iterables.getFirst(errors.values(), null));
    this._errors = errors;
  }

  @Nonnull
  private static String message(
      @Nonnull
          ImmutableSetMultimap<DocumentId, Exception> errors)
  {
    // Writes one line per entry as "Error for <id>: <exception message>", so a document with two
    // exceptions produces two lines.
    return MESSAGE_JOINER.join(FluentIterable
        .from(errors.entries())
        .transform(new NullPermeableFunction<Map.Entry<DocumentId, Exception>, String>() {
          @Override
          protected String applySafe(
              Map.Entry<DocumentId, Exception> errorEntry)
          {
            return new StringBuilder("Error for ")
                .append(errorEntry.getKey())
                .append(": ")
                .append(errorEntry.getValue().getMessage())
                .toString();
          }
        }));
  }


  @Nonnull
  public ImmutableSetMultimap<DocumentId, Exception> getErrors() {
    return _errors;
  }

}

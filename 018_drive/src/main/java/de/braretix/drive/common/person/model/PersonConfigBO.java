/*
 * Per-person settings holding one mutable value, the sort parameters for document lists, with a
 * shared default built from DocumentListSortParams.DEFAULT. Equality and hash follow that value.
 */
package de.braretix.drive.common.person.model;

import de.braretix.drive.common.document.model.DocumentListSortParams;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class PersonConfigBO {

  /**
   * Shared instance, so calling the setter on it changes the default seen everywhere DEFAULT is
   * used.
   */
  public static final PersonConfigBO DEFAULT =
      new PersonConfigBO(DocumentListSortParams.DEFAULT);

  private DocumentListSortParams _documentListSortParams;

  public PersonConfigBO(DocumentListSortParams documentListSortParams) {
    _documentListSortParams = documentListSortParams;
  }

  @Nonnull
  public DocumentListSortParams getDocumentListSortParams() {
    return _documentListSortParams;
  }

  public void setDocumentListSortParams(DocumentListSortParams documentListSortParams) {
    _documentListSortParams = documentListSortParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    PersonConfigBO that = (PersonConfigBO) o;
    return Objects.equals(_documentListSortParams, that._documentListSortParams);
  }

  @Override
  public int hashCode() {
    // The hash follows the mutable field, so an instance changed while used as a hash key will no
    // longer be found.
    return Objects.hash(_documentListSortParams);
  }
}

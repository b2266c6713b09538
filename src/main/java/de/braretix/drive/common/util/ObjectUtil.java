package de.braretix.drive.common.util;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ObjectUtil {

  private ObjectUtil() {
  }

  /** Returns the reference, which must not be {@code null} (else a {@link NullPointerException} is thrown). */
  @Nonnull
  public static <T> T checkNotNull(@Nullable T reference) {
    return Objects.requireNonNull(reference);
  }
}

package de.braretix.drive.common;

import com.google.common.base.Function;

import javax.annotation.Nullable;

/**
 * A function that maps {@code null} to {@code null} and hands every other input to {@link #applySafe(Object)}.
 */
public abstract class NullPermeableFunction<F, T> implements Function<F, T> {

  @Override
  @Nullable
  public T apply(@Nullable F input) {
    return input == null ? null : applySafe(input);
  }

  protected abstract T applySafe(F input);

  public static <F, T> NullPermeableFunction<F, T> wrap(java.util.function.Function<? super F, ? extends T> function) {
    return new NullPermeableFunction<F, T>() {
      @Override
      protected T applySafe(F input) {
        return function.apply(input);
      }
    };
  }
}

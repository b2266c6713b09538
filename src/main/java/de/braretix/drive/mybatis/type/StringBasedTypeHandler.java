/*
 * Maps a Java type to a string column using two functions. toString runs when a non-null parameter
 * is bound, and fromString runs when a column is read. The class-based constructor builds
 * fromString from the type's public one-string constructor by reflection. A SQL NULL read comes
 * back as null without calling fromString. Null parameters are handled by BaseTypeHandler, which
 * binds SQL NULL without calling this class.
 */
package de.braretix.drive.mybatis.type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a value as its string form.
 */
public class StringBasedTypeHandler<T> extends BaseTypeHandler<T> {

	private final Function<String, ? extends T> _fromString;
	private final Function<? super T, String> _toString;

	public StringBasedTypeHandler(final Function<String, ? extends T> fromString, final Function<? super T, String> toString) {
		_fromString = fromString;
		_toString = toString;
	}

	/**
	 * for classes with a public constructor taking the string
	 */
	public StringBasedTypeHandler(final Class<T> clz, final Function<? super T, String> toString) {
		this(constructor(clz, String.class), toString);
	}

	/**
	 * the public constructor of the class that takes one argument of the given type
	 */
	static <A, T> Function<A, T> constructor(final Class<T> clz, final Class<A> argumentType) {
		final Constructor<T> constructor;
		try {
			// Looked up once, here. A class without a matching public constructor therefore fails
			// when the handler is created, not on the first read.
			constructor = clz.getConstructor(argumentType);
		} catch (final NoSuchMethodException e) {
			throw new IllegalArgumentException(clz.getName() + " has no constructor taking " + argumentType, e);
		}
		return argument -> {
			try {
				// Reflection errors, including an exception thrown inside the constructor itself
				// (wrapped in InvocationTargetException), surface as IllegalStateException from
				// the returned function.
				return constructor.newInstance(argument);
			} catch (final InstantiationException | IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("cannot create " + clz.getName(), e);
			}
		};
	}

	@Override
	public void setNonNullParameter(final PreparedStatement ps, final int i, final T parameter, final JdbcType jdbcType)
			throws SQLException {
		ps.setString(i, _toString.apply(parameter));
	}

	private T convert(final String value) {
		// Only null is short-circuited. An empty string still goes through fromString.
		return value == null ? null : _fromString.apply(value);
	}

	@Override
	public T getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
		return convert(rs.getString(columnName));
	}

	@Override
	public T getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
		return convert(rs.getString(columnIndex));
	}

	@Override
	public T getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
		return convert(cs.getString(columnIndex));
	}
}

/*
 * Wraps a MyBatis executor and counts update calls. Once the count reaches the batch size it calls
 * flushStatements on the wrapped executor, which for a batch executor sends the queued statements
 * to the database. Explicit flushes, commits and rollbacks also reset the count to zero. Queries,
 * cache handling, transaction access and closing go straight to the wrapped executor unchanged.
 * The count is a plain field shared by all calls on one instance.
 */
package de.braretix.drive.mybatis;

import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.cursor.Cursor;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;

/**
 * Executor which flushes the statements of the wrapped (batch) executor every {@code batchSize} updates.
 */
public class AutoFlushExecutor implements Executor {

	private final Executor _delegate;
	private final int _batchSize;
	/**
	 * Updates handed to the delegate since the last flush, commit or rollback. With a batch size
	 * of 1 or more it stays below the batch size between calls.
	 */
	private int _pending;

	public AutoFlushExecutor(final Executor delegate, final int batchSize) {
		_delegate = delegate;
		_batchSize = batchSize;
	}

	@Override
	public int update(final MappedStatement ms, final Object parameter) throws SQLException {
		final int result = _delegate.update(ms, parameter);
		// Counted only after the delegate update returned, so an update that throws is not
		// counted. Example with batch size 3: the third update raises the count to 3, flushes and
		// resets it to 0. A batch size of 0 or less flushes after every update.
		if (++_pending >= _batchSize) {
			flushStatements();
		}
		return result;
	}

	@Override
	public List<BatchResult> flushStatements() throws SQLException {
		// Reset before delegating, so the count is zero even if the delegate's flush throws.
		_pending = 0;
		return _delegate.flushStatements();
	}

	@Override
	public <E> List<E> query(final MappedStatement ms, final Object parameter, final RowBounds rowBounds,
			final ResultHandler resultHandler, final CacheKey cacheKey, final BoundSql boundSql) throws SQLException {
		return _delegate.query(ms, parameter, rowBounds, resultHandler, cacheKey, boundSql);
	}

	@Override
	public <E> List<E> query(final MappedStatement ms, final Object parameter, final RowBounds rowBounds,
			final ResultHandler resultHandler) throws SQLException {
		return _delegate.query(ms, parameter, rowBounds, resultHandler);
	}

	@Override
	public <E> Cursor<E> queryCursor(final MappedStatement ms, final Object parameter, final RowBounds rowBounds)
			throws SQLException {
		return _delegate.queryCursor(ms, parameter, rowBounds);
	}

	@Override
	public void commit(final boolean required) throws SQLException {
		// A commit ends the current batch in MyBatis's base executors, so counting starts over.
		// The same holds for rollback below.
		_pending = 0;
		_delegate.commit(required);
	}

	@Override
	public void rollback(final boolean required) throws SQLException {
		_pending = 0;
		_delegate.rollback(required);
	}

	@Override
	public CacheKey createCacheKey(final MappedStatement ms, final Object parameterObject, final RowBounds rowBounds,
			final BoundSql boundSql) {
		return _delegate.createCacheKey(ms, parameterObject, rowBounds, boundSql);
	}

	@Override
	public boolean isCached(final MappedStatement ms, final CacheKey key) {
		return _delegate.isCached(ms, key);
	}

	@Override
	public void clearLocalCache() {
		_delegate.clearLocalCache();
	}

	@Override
	public void deferLoad(final MappedStatement ms, final MetaObject resultObject, final String property,
			final CacheKey key, final Class<?> targetType) {
		_delegate.deferLoad(ms, resultObject, property, key, targetType);
	}

	@Override
	public Transaction getTransaction() {
		return _delegate.getTransaction();
	}

	@Override
	public void close(final boolean forceRollback) {
		_delegate.close(forceRollback);
	}

	@Override
	public boolean isClosed() {
		return _delegate.isClosed();
	}

	@Override
	public void setExecutorWrapper(final Executor executor) {
		_delegate.setExecutorWrapper(executor);
	}
}

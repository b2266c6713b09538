/*
 * MyBatis mapper whose one call, flush, sends the statements queued by the batch executor to the
 * database.
 */
package de.braretix.drive.persistence.common;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FlushMapper {

	@Flush
	public void flush();

}

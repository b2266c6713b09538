/*
 * Generic MyBatis type handler that stores each listed long-based identifier type as the number
 * returned by LongId::getId.
 */
package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.model.LongId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.mybatis.type.LongBasedTypeHandler;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes({
	PersonId.class,
	SearchIndexQueueEntryId.class,
	DriveVersionId.class
})
public class LongIdTypeHandler<ID extends LongId> extends LongBasedTypeHandler<ID> {

	// MyBatis creates one handler per mapped type and passes that concrete class here.
	public LongIdTypeHandler(final Class<ID> clz) {
		super(clz, LongId::getId);
	}

}

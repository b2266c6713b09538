package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.model.LongId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.toolbox.mybatis.type.LongBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * A type handler for MyBatis that converts {@link LongId} objects to a long value for the database.
 */
@MappedTypes({PersonId.class, SearchIndexQueueEntryId.class, DriveVersionId.class})
@ParametersAreNonnullByDefault
public class LongIdTypeHandler<ID extends LongId> extends LongBasedTypeHandler<ID> {
    // MyBatis creates one instance per type listed in @MappedTypes and passes that class here. A
    // new long-based id type is handled only after it is added there.
    public LongIdTypeHandler(Class<ID> clz) {
        super(clz, LongId::getId);
    }
}

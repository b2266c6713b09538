package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessId;
import de.braretix.toolbox.mybatis.type.UUIDBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * A type handler for MyBatis that converts {@link AbstractUUIDBasedId} objects to a UUID representation for the database.
 */
@MappedTypes({DocumentId.class, DocumentVersionId.class, TempFileId.class, UpdateProcessId.class, UserGroupId.class})
@ParametersAreNonnullByDefault
public class UUIDTypeHandler<ID extends AbstractUUIDBasedId> extends UUIDBasedTypeHandler<ID> {

    /**
     * Create a new instance.
     *
     * @param clz the id type handled by this instance
     */
    public UUIDTypeHandler(Class<ID> clz) {
        // The column holds the id's getId value as a UUID. DocumentVersionId is among the mapped
        // types, which is what lets change.folder_version_id bind to and read back as
        // DocumentVersionId in ChangeMapper.
        super(clz, AbstractId::getId);
    }
}

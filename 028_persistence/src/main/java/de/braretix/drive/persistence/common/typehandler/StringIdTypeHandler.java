package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.model.StringId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * A type handler for MyBatis that converts {@link StringId} objects to a string representation for the database.
 */
@ParametersAreNonnullByDefault
@MappedTypes({ItemId.class, PreviewId.class, StorageId.class, UpdateProcessorType.class})
public class StringIdTypeHandler<ID extends StringId> extends StringBasedTypeHandler<ID> {

    /**
     * Create a new instance.
     *
     * @param clz the id type handled by this instance
     */
    public StringIdTypeHandler(Class<ID> clz) {
        // The column stores the id's getId string. Only the types in @MappedTypes are handled, so
        // a new StringId type has to be added there before mapper parameters or results of that
        // type work.
        super(clz, AbstractId::getId);
    }
}

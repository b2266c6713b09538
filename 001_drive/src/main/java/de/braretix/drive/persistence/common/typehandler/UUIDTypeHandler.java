/*
 * Converts UUID-based id types such as document, version, tenant and user-group ids to database
 * values through the UUID-based base handler, using each id's getId value.
 */
package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessId;
import de.braretix.drive.mybatis.type.UUIDBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

/**
 * Only the classes named here are registered through this annotation; a UUID-based id type left
 * out of the list gets no mapping from it.
 */
@MappedTypes({DocumentId.class, DocumentVersionId.class, TempFileId.class,
    UpdateProcessId.class, TenantId.class, UserGroupId.class })
@ParametersAreNonnullByDefault
public class UUIDTypeHandler<ID extends AbstractUUIDBasedId>
    extends UUIDBasedTypeHandler<ID> {

  // getId is read through AbstractId; the AbstractUUIDBasedId bound on ID makes every handled id
  // an AbstractId.
  public UUIDTypeHandler(final Class<ID> clz) {
    super(clz, AbstractId::getId);
  }

}

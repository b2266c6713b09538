package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface FileDAO {

    /**
     * Creates unreferenced entry in the database. The file can be changed later to be referenced from a folder.
     * 
     * @return the id of the new file in the database
     */
    @Nonnull
    DocumentId createNewFile();

    /**
     * A present forceId is used as the new file's id. Otherwise a random one is generated.
     */
    @Nonnull
    DocumentId createNewFile(Optional<DocumentId> forceId);

}

/*
 * Generic MyBatis type handler that stores each listed string-based identifier type as the string
 * returned by its getId.
 */
package de.braretix.drive.persistence.common.typehandler;

import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.model.StringId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.mybatis.type.StringBasedTypeHandler;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes({
	// Each class listed here is bound and read through this handler in every mapper statement
	// without naming a handler per statement.
	ItemId.class,
	PreviewId.class,
	StorageId.class,
	UpdateProcessorType.class,
	VideoTeaserId.class
})
public class StringIdTypeHandler<ID extends StringId> extends StringBasedTypeHandler<ID> {

	public StringIdTypeHandler(final Class<ID> clz) {
		// The AbstractId::getId method reference applies to StringId values, so every StringId
		// type is also an AbstractId.
		super(clz, AbstractId::getId);
	}

}

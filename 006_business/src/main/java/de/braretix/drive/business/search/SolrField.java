package de.braretix.drive.business.search;

/** The names of fields for Solr. */
public interface SolrField
{
	/**
	 * These strings are the field names written to and queried in Solr. Changing a value leaves
	 * already indexed documents under the old name until they are reindexed.
	 */
	final String ID = "id";
	final String TYPE = "type";
	final String DRIVE_DOCUMENT_TYPE = "drive_document_type";
	final String JUST_APP_ID = "just_app_id";
	final String VISIBLE_FOR_ROLES = "visible_for_roles";
	final String PUBLICATION_DATE = "publication_date";
	final String EXPIRATION_DATE = "expiration_date";
	final String DRIVE_PARENT_FOLDER_ID = "drive_parent_folder_id";
	final String DRIVE_OWNER_NAME = "drive_owner_name";
	final String DRIVE_GRANDMA_ITEM_ID = "drive_grandma_item_id";
	final String DIRECT_PARENT_IDS = "direct_parent_ids"; // list of folders/drives this document is in
	final String TAGS = "tags";
	/** The description of a document. */
	final String DESCRIPTION = "description";
	final String DRIVE_MIME_TYPE = "drive_mime_type";
	final String DRIVE_FILE_SIZE = "drive_file_size";
	/** Sort field for names. */
	final String NAME_SORT = "name_sort";
	/** The name of the document. */
	final String NAME = "name";

	final String MODIFY_DATE = "modify_date";
	final String DRIVE_VERSION_ID = "drive_version_id";
	/** The type of the parent item. */
	final String DRIVE_PARENT_ITEM_TYPE = "drive_parent_item_type";

	/** The id of the owner of the document drive_owner_id . */
	final String DRIVE_OWNER_ID = "drive_owner_id";

	final String DIRECT_ADMIN_IDS = "direct_admin_ids";

	final String DRIVE_FILE_TYPE = "drive_file_type";
}

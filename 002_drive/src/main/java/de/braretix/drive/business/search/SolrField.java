/*
 * Constants naming the Solr document fields used by drive search. Several values repeat the names
 * in DriveSolrSearchField, e.g. "modify_date" and "drive_parent_folder_id", so a rename must
 * change both.
 */
package de.braretix.drive.business.search;

public interface SolrField
{
	String ID = "id";

	String TYPE = "type";

	String DRIVE_DOCUMENT_TYPE = "drive_document_type";

	String JUST_APP_ID = "just_app_id";

	String VISIBLE_FOR_ROLES = "visible_for_roles";

	String PUBLICATION_DATE = "publication_date";

	String EXPIRATION_DATE = "expiration_date";

	/**
	 * The loader stores the document ids of the ancestor folders under this key as an additional
	 * field.
	 */
	String DRIVE_PARENT_FOLDER_ID = "drive_parent_folder_id";

	String DRIVE_OWNER_NAME = "drive_owner_name";

	String DRIVE_GRANDMA_ITEM_ID = "drive_grandma_item_id";

	String DIRECT_PARENT_IDS = "direct_parent_ids";

	String TAGS = "tags";

	String DRIVE_MIME_TYPE = "drive_mime_type";

	String DRIVE_FILE_SIZE = "drive_file_size";

	String NAME_SORT = "name_sort";

	String NAME = "name";

	String MODIFY_DATE = "modify_date";

	String DRIVE_VERSION_ID = "drive_version_id";

	String DRIVE_PARENT_ITEM_TYPE = "drive_parent_item_type";

	String DRIVE_OWNER_ID = "drive_owner_id";

	String DIRECT_ADMIN_IDS = "direct_admin_ids";

	String DRIVE_FILE_TYPE = "drive_file_type";

	String PARENT_NAME = "parent_name";

}

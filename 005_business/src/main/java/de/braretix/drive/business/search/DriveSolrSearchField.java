/*
 * Links the search fields used for filters and sorting to their field names in the Solr index. The
 * fields are passed to the SolrQueryBuilder helpers.
 */
package de.braretix.drive.business.search;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
enum DriveSolrSearchField {
    CHANGE_DATE("modify_date"),
    DOCUMENT_NAME_SORT("name_sort"),
    OWNER_NAME_SORT("drive_owner_name_sort"),
    PARENT_FOLDER_ID("drive_parent_folder_id"),
    PARENT_ITEM_TYPE("drive_parent_item_type"),
    GRANDMA_ITEM_ID("drive_grandma_item_id"),
    FILE_SIZE("drive_file_size"),
    VISIBLE_FOR_ROLES("visible_for_roles"),
    JUST_APP_ID("just_app_id");

    /**
     * Has package visibility and is not final, so code in this package can read it directly.
     */
    String _solrFieldName;

    DriveSolrSearchField(String solrFieldName) {
        _solrFieldName = solrFieldName;
    }
}

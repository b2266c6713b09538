/*
 * MyBatis mapper for the person_config table, which holds one document list sort per person_id.
 */
package de.braretix.drive.persistence.person;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonId;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PersonConfigMapper {

	@Select("SELECT document_list_sort FROM person_config WHERE person_id = #{person}")
	DocumentListSortParams getDocumentListSort(@Param("person") PersonId person);

	/**
	 * Upsert: the first save inserts, and a later save for the same person replaces the sort with
	 * the new value. EXCLUDED is the row that failed to insert. ON CONFLICT needs a unique
	 * constraint on person_id.
	 */
	@Insert({
		"INSERT INTO person_config(person_id, document_list_sort) VALUES (#{person}, #{sort})",
		"ON CONFLICT (person_id) DO UPDATE SET document_list_sort = EXCLUDED.document_list_sort"
	})
	void saveDocumentListSort(@Param("person") PersonId person, @Param("sort") DocumentListSortParams sort);
}

/*
 * Decides how drive identifier types cross the HTTP boundary. JSON bodies go through a Jackson
 * mapper, and request parameters go through property editors. Both the server and the client
 * customizer install a converter built by jackson2HttpMessageConverter. That converter combines
 * the Joda date module with a module of id serializers and deserializers. Because the class is
 * also a controller advice, initBinder runs for controllers and registers editors that turn
 * request strings into typed ids.
 */
package de.braretix.drive.rest.config;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.MicroblogEntryId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.drive.common.model.LongId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.rest.mapping.AbstractUUIDBasedIdKeySerializer;
import de.braretix.drive.rest.mapping.AbstractUUIDBasedIdSerializer;
import de.braretix.drive.rest.mapping.DocumentIdCustomEditor;
import de.braretix.drive.rest.mapping.DocumentIdDeserializer;
import de.braretix.drive.rest.mapping.DocumentVersionIdCustomEditor;
import de.braretix.drive.rest.mapping.ItemIdCustomEditor;
import de.braretix.drive.rest.mapping.ItemIdSerializer;
import de.braretix.drive.rest.mapping.LongIdSerializer;
import de.braretix.drive.rest.mapping.MicroblogEntryIdSerializer;
import de.braretix.drive.rest.mapping.PersonIdCustomEditor;
import de.braretix.drive.rest.mapping.PersonIdDeserializer;
import de.braretix.drive.rest.mapping.PersonIdKeyDeserializer;
import de.braretix.drive.rest.mapping.PersonIdKeySerializer;
import de.braretix.drive.rest.mapping.TempFileIdCustomEditor;
import de.braretix.drive.rest.mapping.TempFileIdDeserializer;
import de.braretix.drive.rest.mapping.UserGroupIdDeserializer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.http.converter.autoconfigure.ClientHttpMessageConvertersCustomizer;
import org.springframework.boot.http.converter.autoconfigure.ServerHttpMessageConvertersCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.datatype.joda.JodaModule;

/**
 * Being both configuration and an unrestricted controller advice, the class contributes beans and
 * also applies its init-binder editors to every controller.
 */
@Configuration

@ControllerAdvice
@ParametersAreNonnullByDefault
public class DriveObjectMappingConfig {

  @Bean
  @Nonnull
  public ServerHttpMessageConvertersCustomizer driveServerJsonConverter() {

    // Replaces the JSON converter used for server-side request and response bodies. Each call of
    // jackson2HttpMessageConverter builds a fresh converter and mapper, so server and client do
    // not share an instance.
    return builder -> builder.withJsonConverter(jackson2HttpMessageConverter());
  }

  @Bean
  @Nonnull
  public ClientHttpMessageConvertersCustomizer driveClientJsonConverter() {

    return builder -> builder.withJsonConverter(jackson2HttpMessageConverter());
  }

  @Nonnull
  public JacksonJsonHttpMessageConverter jackson2HttpMessageConverter() {

    // NON_NULL means a property holding null is omitted from the output instead of being written
    // as null. With FAIL_ON_UNKNOWN_PROPERTIES disabled, extra JSON fields sent by a client are
    // ignored instead of rejecting the request.
    return new JacksonJsonHttpMessageConverter(JsonMapper.builder()
        .addModules(jodaModule(), driveIdMappingModule())
        .changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_NULL))
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
  }

  @Nonnull
  public JacksonModule jodaModule() {

    return new JodaModule();
  }

  @Nonnull
  public JacksonModule driveIdMappingModule() {

    SimpleModule driveIdMappingModule = new SimpleModule();

    // Registered for the abstract base type, because SimpleModule's serializer lookup also walks
    // superclasses. Any subclass without its own registration is written by this serializer.
    driveIdMappingModule.addSerializer(AbstractUUIDBasedId.class, new AbstractUUIDBasedIdSerializer());
    
    driveIdMappingModule.addSerializer(MicroblogEntryId.class, new MicroblogEntryIdSerializer());

    driveIdMappingModule.addSerializer(LongId.class, new LongIdSerializer());

    driveIdMappingModule.addSerializer(ItemId.class, new ItemIdSerializer());

    // Deserializers are keyed by concrete type, since Jackson must know which class to construct.
    // Of the id types, this module reads only these four from JSON bodies.
    driveIdMappingModule.addDeserializer(DocumentId.class, new DocumentIdDeserializer());

    driveIdMappingModule.addDeserializer(PersonId.class, new PersonIdDeserializer());

    driveIdMappingModule.addDeserializer(TempFileId.class, new TempFileIdDeserializer());

    driveIdMappingModule.addDeserializer(UserGroupId.class, new UserGroupIdDeserializer());

    // Key serializers apply when ids are used as map keys. PersonId is the only type here with a
    // key deserializer, so it is the only id-keyed map this module can read back.
    driveIdMappingModule.addKeySerializer(AbstractUUIDBasedId.class, new AbstractUUIDBasedIdKeySerializer());

    driveIdMappingModule.addKeySerializer(PersonId.class, new PersonIdKeySerializer());

    driveIdMappingModule.addKeyDeserializer(PersonId.class, new PersonIdKeyDeserializer());

    return driveIdMappingModule;
  }

  /**
   * Converts request parameter and path variable strings into id objects before handler methods
   * are called. The search endpoint's folderId and grandmaItemId parameters rely on the DocumentId
   * and ItemId editors.
   */
  @InitBinder
  public void initBinder(final WebDataBinder dataBinder) {

    dataBinder.registerCustomEditor(DocumentId.class, new DocumentIdCustomEditor());

    dataBinder.registerCustomEditor(DocumentVersionId.class, new DocumentVersionIdCustomEditor());

    dataBinder.registerCustomEditor(ItemId.class, new ItemIdCustomEditor());

    dataBinder.registerCustomEditor(PersonId.class, new PersonIdCustomEditor());

    dataBinder.registerCustomEditor(TempFileId.class, new TempFileIdCustomEditor());
  }
}

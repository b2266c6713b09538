package de.braretix.drive.rest.config;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.search.SearchAuthorizationContext;

import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.security.OAuthFlow;
import io.swagger.v3.oas.annotations.security.OAuthFlows;
import io.swagger.v3.oas.annotations.security.OAuthScope;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import javax.annotation.Nonnull;

import org.springdoc.core.models.GroupedOpenApi;
import org.springdoc.core.utils.SpringDocUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@SecurityScheme(
        name = "oauth2",
        type = SecuritySchemeType.OAUTH2,
        flows = @OAuthFlows(authorizationCode = @OAuthFlow(authorizationUrl = "/toro/oauth/authorize",
                                                           tokenUrl = "/toro/oauth/token",
                                                           scopes = @OAuthScope(name = "api",
                                                                                description = "Access to your data in Just Drive"))))
@Configuration
public class SwaggerConfiguration implements InitializingBean {

    @Nonnull
    public GroupedOpenApi publicApi() {
        return GroupedOpenApi.builder().group("Webclient API").pathsToMatch("/api/**").build();
    }

    @Nonnull
    public GroupedOpenApi internalApi() {
        return GroupedOpenApi.builder().group("Internal").displayName("Internal API").pathsToMatch("/internal").build();
    }

    @Bean
    @Nonnull
    public OpenAPI driveApi() {
        return new OpenAPI().info(new Info().title("Just Drive API"));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Controller methods take AuthorizationContext, PersonAuthorizationContext or
        // SearchAuthorizationContext as arguments. Registering them as request wrappers to ignore
        // keeps springdoc from listing their fields as request parameters. This runs once, after
        // Spring has set the bean's properties, and it changes springdoc's global configuration.
        SpringDocUtils.getConfig()
                      .addRequestWrapperToIgnore(AuthorizationContext.class)
                      .addRequestWrapperToIgnore(PersonAuthorizationContext.class)
                      .addRequestWrapperToIgnore(SearchAuthorizationContext.class);
    }
}

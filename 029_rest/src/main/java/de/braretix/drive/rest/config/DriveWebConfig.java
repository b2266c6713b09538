/*
 * Lets controller methods declare an authorization context parameter. It adds a resolver, built
 * from the injected provider, to Spring MVC's argument resolvers. Custom resolvers like this one
 * are consulted after Spring's built-in ones.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.authorization.AuthorizationContextProvider;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ParametersAreNonnullByDefault
public class DriveWebConfig implements WebMvcConfigurer {

  @Autowired
  private AuthorizationContextProvider _authorizationContextProvider;

  @Override
  public void addArgumentResolvers(final List<HandlerMethodArgumentResolver> argumentResolvers) {

    argumentResolvers.add(new AuthorizationContextResolver(_authorizationContextProvider));
  }
}

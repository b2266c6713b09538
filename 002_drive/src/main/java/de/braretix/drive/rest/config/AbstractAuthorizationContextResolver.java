/*
 * Base class for Spring MVC argument resolvers that fill controller parameters with an
 * authorization context. It claims a parameter only when the parameter's declared type is exactly
 * one of three context classes, and it leaves building the value to subclasses. For all three
 * types, that value is declared as PersonAuthorizationContext.
 */
package de.braretix.drive.rest.config;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.PersonAuthorizationContext;
import de.braretix.drive.business.search.SearchAuthorizationContext;

import org.jspecify.annotations.Nullable;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public abstract class AbstractAuthorizationContextResolver implements HandlerMethodArgumentResolver {

    private static final ImmutableSet<Class<?>> SUPPORTED = ImmutableSet.<Class<?>>of(
            PersonAuthorizationContext.class,
            AuthorizationContext.class,
            SearchAuthorizationContext.class
    );


    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        // The check compares exact classes, so a parameter declared with a subtype or supertype of
        // these classes is not claimed.
        return SUPPORTED.contains(parameter.getParameterType());
    }

    @Override
    public abstract @Nullable PersonAuthorizationContext resolveArgument(final MethodParameter parameter, final @Nullable ModelAndViewContainer mavContainer, final NativeWebRequest webRequest, final @Nullable WebDataBinderFactory binderFactory);

}

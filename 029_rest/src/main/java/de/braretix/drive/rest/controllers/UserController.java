/*
 * Ends the current servlet login through HttpServletRequest.logout on a GET to /api/user/logout; a
 * ServletException from the container reaches the caller.
 */
package de.braretix.drive.rest.controllers;

import io.swagger.annotations.Api;

import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/user", produces = "application/json")
@Api("User profile management")
@ParametersAreNonnullByDefault
public class UserController
{
  /**
   * Holds the same path as the class-level mapping, but as a separate literal, so changing one
   * does not change the other.
   */
  static final String API_MAPPING = "/api/user";

  @RequestMapping(value = "/logout", method = RequestMethod.GET)
  public void logout(final HttpServletRequest req) throws ServletException
  {
    req.logout();
  }
}

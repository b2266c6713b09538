package de.braretix.drive.rest.controllers;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller endpoints used inside the MS Teams filesync launcher flow.
 */
@Controller
@RequestMapping("/sync")
public class FileSyncMsTeamsController {

    /**
     * One target per session; a new valid request replaces the previous one.
     */
    private static final String TARGET_SESSION_KEY = "filesyncTeamsLauncherTarget";

    /**
     * Stores the target just-filesync URI in the session and serves the launcher page.
     * 
     * @param targetUrl
     *            The optional {@code just-filesync://} target URL
     * @param response
     *            The {@link HttpServletResponse} used for security-related headers
     * @param session
     *            The {@link HttpSession} used for target storage and invalidation
     * @return {@link ModelAndView} for the launcher flow (launcher page or redirect to it)
     */
    @RequestMapping(value = "/ms-teams-launcher", method = RequestMethod.GET, produces = "text/html")
    public ModelAndView openFilesyncInsideMsTeams(@RequestParam(value = "targetUrl", required = false) final String targetUrl,
            final HttpServletResponse response, final HttpSession session) {
        // Applied before branching, so both the redirect and the rendered page carry these
        // headers.
        applySecurityHeaders(response);

        // Missing, blank or other-scheme targets are not stored; the page is rendered without
        // changing the session.
        if (isAllowedTarget(targetUrl)) {
            // The session expires after 60 seconds of inactivity, so an unused target does not
            // stay around.
            session.setMaxInactiveInterval(60 * 1);
            session.setAttribute(TARGET_SESSION_KEY, targetUrl);
            // Redirect to the launcher page
            return new ModelAndView("redirect:/sync/ms-teams-launcher");
        }
        // Just render the launcher
        return new ModelAndView("filesync/openinteams");
    }

    /**
     * Returns the currently stored just-filesync target URL.
     * 
     * @param response
     *            The {@link HttpServletResponse} used for security headers
     * @param session
     *            The {@link HttpSession} used to retrieve the target and invalidate the session
     * @return Map containing the target URL
     */
    @ResponseBody
    @RequestMapping(value = "/ms-teams-launcher/target", method = RequestMethod.GET, produces = "application/json")
    public Map<String, String> getTeamsLauncherTarget(final HttpServletResponse response, final HttpSession session) {
        // The attribute must be read before invalidate, since reading an invalidated session
        // throws IllegalStateException.
        final Object targetSessionKey = session.getAttribute(TARGET_SESSION_KEY);
        // Invalidating makes the target one-time; a second call returns an empty string.
        session.invalidate();
        applySecurityHeaders(response);
        // Map.of rejects null values, so an absent target becomes an empty string and the key is
        // always present.
        final String targetString = targetSessionKey == null ? "" : targetSessionKey.toString();
        return Map.of("targetUrl", targetString);
    }

    private static void applySecurityHeaders(final HttpServletResponse response) {
        // Keeps the launcher page and the stored target out of browser and proxy caches.
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        response.setHeader("Referrer-Policy", "no-referrer");
        response.setHeader("X-Content-Type-Options", "nosniff");
    }

    private static boolean isAllowedTarget(final String targetUrl) {
        // Null and blank are rejected first, so the prefix test never sees null.
        if (targetUrl == null || targetUrl.isBlank()) {
            return false;
        }
        return targetUrl.startsWith("just-filesync://");
    }

}

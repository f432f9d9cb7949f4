/*
 * Login servlet for the collector. It reads a JSON body with a username and password and discards
 * any existing session. On a match it opens a new session marked as admin and sets a 30-minute
 * login cookie; otherwise it answers 500 with a JSON error.
 */
package com.eg;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

public class UserAuthenticate extends HttpServlet {

	/**
	 * Checks user name, password from properties file and permits to access the collector
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/json;charset=UTF-8");
		PrintWriter out = response.getWriter();
		String bodyData = Utility.getUtilityInstance().getBody(request);
		JsonNode jsonNode = Utility.getUtilityInstance().getInputJson(bodyData);
		String username = null;
		String queryParam = null;
		// A missing field stays null, which leads to the invalid username or password reply below.
		if (jsonNode.has("username")) {
			username = jsonNode.get("username").asText();
		}
		if (jsonNode.has("password")) {
			queryParam = jsonNode.get("password").asText();
		}

		HttpSession session = request.getSession();
		try {
			// request.getSession() above already created or fetched a session, so that session is
			// the one invalidated here; a successful login then gets a fresh one from
			// getSession(true).
			HttpSession oldSession = request.getSession(false);
			if (oldSession != null) {
				oldSession.invalidate();
			}
			StringBuffer buffer = new StringBuffer();

			if (queryParam != null && username != null) {

				// The password must equal the collector id from RumPropsManager, and the username
				// must be admin in any letter case; the cookie keeps the username as sent, e.g.
				// Admin.
				if (queryParam.equals(RumPropsManager.getCollectorId()) && username.equalsIgnoreCase("admin")) {
					session = request.getSession(true);
					response.setStatus(HttpServletResponse.SC_OK);
					session.setAttribute("username", "admin");
					Cookie loginCookie = new Cookie("CollectorLoginCookie", username);
					//Set max age to 30 min session
					loginCookie.setMaxAge(30 * 60);
					response.addCookie(loginCookie);

				} else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					buffer.append("{" + "\"error\": \"invalid User\"" + "}");
					out.write(buffer.toString());
				}

			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				buffer.append("{" + "\"error\": \"invalid username or password\"" + "}");
				out.write(buffer.toString());
			}
		} catch (Exception e) {

			RumDataReceiver.logger.error("Error while Authenicating user {}", e);
		} finally {
			// The writer is flushed and closed on every path, including after a logged exception.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Exception ee) {
				out.flush();
				out.close();
			}
		}
	}
}

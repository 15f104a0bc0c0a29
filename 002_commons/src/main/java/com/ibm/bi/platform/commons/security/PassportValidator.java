/*
 * Decides whether a request may proceed by checking its passport cookie, and caches each
 * passport's expiry time in epoch seconds so the remote check runs only after that time has
 * passed. checkPassportValidity lets through trusted gateway requests and OPTIONS or HEAD
 * requests. Otherwise it reads the cookie and finds or creates a cache entry set to now. When that
 * entry has expired, it calls remoteValidatePassport, which fetches the dispatch endpoint and
 * writes the "expires" string into a StringBuilder. The parsed date becomes the new expiry, while
 * any failure leaves the entry at now, so the request is reported expired and a later one retries.
 */
package com.ibm.bi.platform.commons.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.web.filters.BISecurityFilter;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passport validator.
 */
public class PassportValidator {

	private static Logger LOGGER = LoggerFactory.getLogger(PassportValidator.class);

	/** Passport expiry times (seconds), keyed by passport. */
	private static Cache<String, MutableLong> passportCache = CacheBuilder.newBuilder()
			.expireAfterAccess(60, TimeUnit.MINUTES)
			.build();

	/**
	 * PassPort Cookie Name
	 */
	public static final String CAM_PASSPORT = "cam_passport";

	/**
	 * Passport OK to proceed.
	 */
	public static final int PASSPORT_OK = 1;

	/**
	 * Passport Empty
	 */
	public static final int PASSPORT_EMPTY = 0;

	/**
	 * Passport expired
	 */
	public static final int PASSPORT_EXPIRED = -1;

	/**
	 * A request carrying this header skips all passport checks, but only when it is also trusted.
	 */
	public static final String GATEWAY_HEADER = "Norbevia-Gateway";

	/**
	 * Membership is case-sensitive, so a method written as "options" is not let through.
	 */
	private static final Set<String> ALLOWEDMETHODS = Stream.of("OPTIONS","HEAD")
        .collect(Collectors.toCollection(HashSet::new));
	private RESTClientFactory rcFactory;

	private ConfigurationPropertyFactory configurationPropertyFactory;

	/**
	 * Passport Validation Constructor.
	 *
	 * @param restClientFactory RESTClientFactory
	 * @param configurationPropertyFactory ConfigurationPropertyFactory
	 */
	public PassportValidator(RESTClientFactory restClientFactory,
			ConfigurationPropertyFactory configurationPropertyFactory) {
		this.rcFactory = restClientFactory;
		this.configurationPropertyFactory = configurationPropertyFactory;
	}

	/**
	 * Check if the Norbevia Passport is still valid.
	 *
	 * @param request  HttpServletRequest
	 * @param response HttpServletResponse
	 * @return passport status
	 * @throws IOException      error
	 * @throws ServletException error
	 */
	public int checkPassportValidity(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		// the gateway header counts only on a request that carries a valid trusted token
		if (request.getHeader(GATEWAY_HEADER) != null && BISecurityFilter.isRequestTrusted(request)) {
			return PASSPORT_OK;
		}
		// These methods pass before the cookie is read, so they never touch the cache or the
		// remote service.
		if(ALLOWEDMETHODS.contains(request.getMethod())) {
			return PASSPORT_OK;
		}
		final String camPassport = this.getPassportCookie(request);
		// A request with no cookies at all also ends here, and it gets PASSPORT_EMPTY rather than
		// PASSPORT_EXPIRED.
		if (camPassport == null) {
			LOGGER.debug("checkForPassportValidity: no passport");
			return PASSPORT_EMPTY;
		}

		// Epoch seconds, the same unit as the cached values and the parsed expiry.
		final Long currentTime = System.currentTimeMillis() / 1000;

		MutableLong passportValidTime;

		try {
			// A passport seen for the first time gets an entry equal to now, which the test below
			// treats as expired, so a remote check is forced; every thread using this passport
			// shares the same MutableLong.
			passportValidTime = passportCache.get(camPassport, new Callable<MutableLong>() {
				@Override
				public MutableLong call() {
					return new MutableLong(currentTime);
				}
			});
		} catch (ExecutionException e1) {
			// The fallback entry is not stored in the cache, so the remote check still runs but
			// its result is lost after this request.
			passportValidTime = new MutableLong(currentTime);
		}

		// Any value at or before now means the expiry is unknown or past; this unlocked test keeps
		// the common valid case free of locking.
		if (passportValidTime.longValue() - currentTime <= 0L) {
			// Locking the shared entry and testing again means concurrent requests for one
			// passport make a single remote call, and the waiting requests then see the updated
			// value.
			synchronized (passportValidTime) {
				if (passportValidTime.longValue() - currentTime <= 0L) {
					// Starts at now so that any failure below leaves the entry expired.
					Long passportValidUntil = currentTime;

					try {
						StringBuilder passportValidResp = new StringBuilder();
						final int status = remoteValidatePassport(request, passportValidResp);

						if (status == 200) {

							// Expects an HTTP-style date with English day and month names and a
							// zone; the US locale makes it parse whatever the default locale is,
							// and a new formatter is made for each call because SimpleDateFormat
							// is not thread-safe.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
									Locale.US);

							// Milliseconds are turned into seconds; if the expiry is 90 s ahead,
							// the entry becomes now+90 and requests over those 90 seconds skip the
							// remote call.
							passportValidUntil = simpleDateFormat.parse(passportValidResp
									.toString())
									.getTime() / 1000;
						} else {
							LOGGER.debug("checkForPassportValidity: remote passport validation failed with status {}",
									status);
						}
					} catch (ParseException | IOException e) {
						// A ServletException from a 500 response is not caught here and goes up to
						// the caller.
						LOGGER.error("checkForPassportValidity: remote passport validation Exception {}", e
								.getMessage());
					}

					// This is written even after a failure, so the entry then reads as expired.
					passportValidTime.setValue(passportValidUntil);
				}
			}
		}

		// This test is needed again because threads that waited on the lock must see the refreshed
		// value.
		if ((passportValidTime.longValue() - currentTime) <= 0) {
			LOGGER.debug("checkForPassportValidity: passport expired");
			return PASSPORT_EXPIRED;
		}

		return PASSPORT_OK;
	}

	/**
	 * Returns the value of the first cookie named CAM_PASSPORT, or null when there is no such
	 * cookie.
	 */
	private String getPassportCookie(HttpServletRequest request) {
		String passport = null;

		final Cookie[] cookies = request.getCookies();

		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(CAM_PASSPORT)) {
					passport = cookie.getValue();
					break;
				}
			}
		}

		return passport;
	}


	/**
	 * validate Norbevia passport.
	 *
	 * @param request         HttpServletRequest
	 * @param validUntilDate  StringBuilder
	 * @return resource code
	 * @throws IOException      IOException
	 * @throws ServletException ServletException
	 */
	private int remoteValidatePassport(HttpServletRequest request, StringBuilder validUntilDate)
			throws IOException, ServletException {

		int status = 200;
		// The fallback target is this same server, reached with the request's own scheme and local
		// port.
		final String defaultCmUrl = String.format("%s://localhost:%d/p2pd/servlet", request.getScheme(), request.getLocalPort());
		String cmUrl = configurationPropertyFactory.getStringProperty("contentManager").get();
		// The configured value is used only if it starts with "http", which also covers https; a
		// null value or any other text falls back.
		if (!StringUtils.startsWith(cmUrl, "http")) {
			LOGGER.error("Invalid CM URL from config-api: {}", cmUrl);
			cmUrl = defaultCmUrl;
		}
		cmUrl +=  "/dispatch/sacam";

		// The client is built from the incoming request and is closed when the block ends.
		try (RESTClient restClient = rcFactory.getClient(request)) {

			// Asks any cache along the way not to answer with a stale expiry.
			restClient.setRequestHeader("Cache-Control", "no-cache");

			status = restClient.getResource(cmUrl);

			if (status == 200) {
				JsonObject resp = restClient.getResponseAsJsonObject();
				// The caller parses this text as the expiry date.
				validUntilDate.append(resp.getString("expires"));
			} else if (status == 500) {
				JsonObject resp = restClient.getResponseAsJsonObject();
				StringBuilder errorMessage = new StringBuilder();
				JsonArray errors = resp.getArray("errors");
				// The messages are joined, each followed by ": "; errors "A" and "B" give "A: B:
				// ".
				for (Object anError : errors) {
					errorMessage.append(((JsonObject) anError).getString("message"));
					errorMessage.append(": ");
				}
				throw new ServletException(errorMessage
						.toString());
			}
		}

		// For any other status the builder stays empty, and the caller logs it and treats the
		// passport as expired.
		return status;
	}
}

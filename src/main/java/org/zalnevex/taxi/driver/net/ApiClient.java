/*
 * Sends the driver app's JSON API requests and multipart uploads over two lazily built Apache HTTP
 * clients kept in the shared tracker state, and turns replies and failures into error codes shown
 * to the driver. sendRequest builds the URL from a base that setBaseUrl stored in the tax meter,
 * adds app fields and a Basic header, and hands off to sendRequestRaw, which does the HTTP work
 * and retries local failures. Codes starting with ':' are set by this class for local failures,
 * and codes with '!' are derived from HTTP status. Other codes come from the server's "error"
 * field, and auth failures reset the tax meter and stop tracking and notifications.
 */
package org.zalnevex.taxi.driver.net;

import android.content.Intent;

import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.model.TaxMeter;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.network.Base64;
import org.zalnevex.taxi.driver.services.NotificationService;
import org.json.simple.JSONObject;

public class ApiClient {
	/**
	 * Decompresses a gzip-encoded response body as it is read; gzipResponseInterceptor installs it
	 * when the response declares gzip encoding.
	 */
	protected static class GzipResponseEntity extends HttpEntityWrapper {
		public GzipResponseEntity(final HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			// Each call wraps the underlying content stream afresh, so callers read inflated bytes
			// while the wrapped entity still delivers compressed ones.
			return new GZIPInputStream(this.wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// -1 means unknown length, because the declared Content-Length counts compressed
			// bytes, not the inflated bytes callers will read.
			return -1;
		}
	}

	/**
	 * Result of one API call: an error code or parsed JSON data, plus an optional extra detail for
	 * errors.
	 */
	public static class ApiResponse {
		protected String error = null;
		protected String additional = null;
		protected Object data = null;

		/**
		 * With isError the text is taken as the error code itself; otherwise it is parsed as JSON
		 * and any error code is read from its "error" field. A null text with isError false leaves
		 * all three fields null, which reads as success with no data.
		 */
		public ApiResponse(String responseText, boolean isError) {
			if (isError) {
				error = responseText;
			} else {
				if (responseText != null) {
					try {
						data = JSONValue.parseWithException(responseText);
						error = DriverUtils.getString(data, "error", null);
						// additional is read only when the server's error is non-empty, so a
						// detail sent alongside a success is dropped.
						if (error != null && error.length() != 0) {
							additional = DriverUtils.getString(data, "additional", null);
						}
					} catch (Exception ignored) {
						// Any exception while parsing or reading fields becomes the local code
						// ":Parse", which isClientError treats as retryable in sendRequestRaw.
						error = ":Parse";
					}
				}
			}
		}

		public String getError() {
			// An empty error string counts as no error, so callers need to test only for null.
			return error == null || error.length() == 0 ? null : error;
		}

		public String getAdditional() {
			return additional == null || additional.length() == 0 ? null : additional;
		}

		public Object getData() {
			return data;
		}

		/**
		 * True for codes beginning with ':' (":Parse", ":NoConnection" and ":Unknown" in this
		 * class); sendRequestRaw retries only these, not the status-derived '!' codes.
		 */
		public boolean isClientError() {
			return error != null && error.length() != 0 && error.charAt(0) == ':';
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	protected static final HttpRequestInterceptor acceptGzipInterceptor = new HttpRequestInterceptor() {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			// Asks for gzip only when the request has no Accept-Encoding header yet, leaving an
			// explicit choice alone; only client 0 uses this interceptor.
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	};

	protected static final HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor() {
		@Override
		public void process(HttpResponse response, HttpContext context) {
			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				return;
			}
			// Content-Encoding may list several codings; the body is wrapped only when one of them
			// is gzip, matched case-insensitively.
			final Header encoding = entity.getContentEncoding();
			if (encoding != null) {
				for (HeaderElement element : encoding.getElements()) {
					if (element.getName().equalsIgnoreCase("gzip")) {
						// Returning at once keeps the entity from being wrapped a second time.
						response.setEntity(new GzipResponseEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	};

	/**
	 * Passing 0 as the toast resource makes a lost connection report nothing.
	 */
	public static void handleError(String error, String additional) {
		showError(error, additional, 0);
	}

	public static void showError(String error, String additional, int disconnectToastResId) {
		// ":AuthorizationExpected" is never shown by any branch.
		if (!":AuthorizationExpected".equals(error)) {
			if (isAuthError(error)) {
				TaxMeter taxMeter = CustomApplication.instance.taxMeter;
				// Only the first auth error is announced; authErrorShown is set here to suppress repeats
				// until something clears it.
				if (!taxMeter.authErrorShown) {
					taxMeter.authErrorShown = true;
					DriverUtils.showToastOrNotify(getErrorMessage(error, additional), R.raw.snd_default);
				}
			} else if (":NoConnection".equals(error)) {
				if (disconnectToastResId != 0) {
					DriverUtils.showToastIfInForeground(disconnectToastResId);
				}
			} else {
				// Every other code, including "DriverNotSuitable" and "RetriesError", which
				// isAuthError does not list, goes to showToastIfInForeground with its mapped
				// message.
				DriverUtils.showToastIfInForeground(getErrorMessage(error, additional));
			}
		}
	}

	/**
	 * Maps an error code to a localized message, and any code not named here, such as ":Unknown",
	 * gets the generic unknown text. A non-null additional is appended in parentheses:
	 * "LoginError" with additional "x" gives the login-required text followed by " (x)".
	 */
	public static String getErrorMessage(String error, String additional) {
		CustomApplication app = CustomApplication.instance;
		String message;
		if (":NoConnection".equals(error)) {
			message = app.getString(R.string.api_error_no_connection);
		} else if (":Parse".equals(error) || "!NotFound".equals(error)) {
			message = app.getString(R.string.api_error_server);
		} else if ("CarRequiredError".equals(error)) {
			message = app.getString(R.string.api_error_car_required);
		} else if ("UserBlockedError".equals(error)) {
			message = app.getString(R.string.api_error_user_blocked);
		} else if ("CarBlockedError".equals(error)) {
			message = app.getString(R.string.api_error_car_blocked);
		} else if ("!LoginRequired".equals(error) || "LoginError".equals(error)) {
			message = app.getString(R.string.api_error_login_required);
		} else if ("DriverNotSuitable".equals(error)) {
			message = app.getString(R.string.api_error_driver_not_suitable);
		} else if ("OldAppVersionError".equals(error)) {
			message = app.getString(R.string.api_error_old_app_version);
		} else if ("RetriesError".equals(error)) {
			message = app.getString(R.string.api_error_too_much_login_attempts);
		} else {
			message = app.getString(R.string.api_error_unknown);
		}
		if (additional != null) {
			message = message + " (" + additional + ")";
		}
		return message;
	}

	/**
	 * These codes make sendRequest reset the tax meter, and showError announces them only once;
	 * "!LoginRequired" is the only one sendRequest retries first.
	 */
	public static boolean isAuthError(String error) {
		return "CarRequiredError".equals(error) || "UserBlockedError".equals(error) ||
				"!LoginRequired".equals(error) || "LoginError".equals(error) ||
				"CarBlockedError".equals(error) || "OldAppVersionError".equals(error);
	}

	/**
	 * Normalizes a server base URL into slot index of postmanServerUrls and keeps any user info
	 * separately in postmanServerAuths for Basic auth. A null or empty value, or one that fails
	 * URI parsing, clears both slots.
	 */
	public static void setBaseUrl(int index, String value) {
		TaxMeter taxMeter = CustomApplication.instance.taxMeter;
		if (value == null || value.length() == 0) {
			taxMeter.postmanServerUrls[index] = null;
			taxMeter.postmanServerAuths[index] = null;
		} else {
			StringBuilder urlBuilder = new StringBuilder();
			if (!value.matches("^[a-z]+://.*$")) {
				urlBuilder.append("http://");
			}
			urlBuilder.append(value);
			if (!value.matches("^.*\\/$")) {
				urlBuilder.append("/");
			}
			try {
				URI baseUrl = new URI(urlBuilder.toString());
				URI trimmedUrl = new URI(
						baseUrl.getScheme(),
						null,
						baseUrl.getHost(),
						baseUrl.getPort(),
						baseUrl.getPath(),
						null,
						null);
				taxMeter.postmanServerUrls[index] = trimmedUrl.toString();
				taxMeter.postmanServerAuths[index] = baseUrl.getUserInfo();
			} catch (URISyntaxException ignored) {
				taxMeter.postmanServerUrls[index] = null;
				taxMeter.postmanServerAuths[index] = null;
			}
		}
	}

	public static String getCarReviewUrl() {
		TaxMeter taxMeter = CustomApplication.instance.taxMeter;
		String baseUrl;
		// With no base URL for server 0, only the relative path starting at "site/" is returned.
		if (taxMeter.postmanServerUrls[0] == null) {
			baseUrl = "";
		} else {
			baseUrl = taxMeter.postmanServerUrls[0];
		}
		return baseUrl + "site/carReviewMobile?appId=driver&authorization=" + taxMeter.authToken;
	}

	public static String getRegistrationUrl() {
		TaxMeter taxMeter = CustomApplication.instance.taxMeter;
		String baseUrl;
		if (taxMeter.postmanServerUrls[0] == null) {
			baseUrl = "";
		} else {
			baseUrl = taxMeter.postmanServerUrls[0];
		}
		return baseUrl + "site/driverRegistration";
	}

	// -----------------------------------------------------------------------------------------------------------------
	public static String sendMultipart(String requestUrl, String fieldName,
									   String fileName, InputStream stream,
									   long length, String cookies) {
		// Takes the Basic credentials from server slot 0 whatever requestUrl is; if encoding
		// fails, the error is logged and the upload is sent without an Authorization header.
		String authorization = null;
		TaxMeter taxMeter = CustomApplication.instance.taxMeter;
		try {
			if (taxMeter.postmanServerAuths[0] != null) {
				authorization = "Basic " + Base64.encode(taxMeter.postmanServerAuths[0].getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			}
		} catch (Exception ex) {
			DriverUtils.logError(ex);
		}
		return sendMultipart(requestUrl, fieldName, fileName, stream, length, cookies, authorization);
	}

	/**
	 * Posts one file as a multipart form field and returns the response body text, or null on any
	 * exception or on status 401, 403 or 404.
	 */
	public static String sendMultipart(String requestUrl, String fieldName,
									   String fileName, InputStream stream,
									   long length, String cookies, String authorization) {
		nextRequestId();
		String result;
		try {
			// Client 1 has 60-second timeouts and no gzip interceptors, unlike the JSON client 0.
			HttpClient httpClient = getHttpClient(1);
			HttpPost httpPost = new HttpPost(requestUrl);
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
			// InputStreamPart reads and closes the stream when execute writes the entity.
			entityBuilder.addPart(fieldName, new InputStreamPart(stream, length, org.apache.http.entity.ContentType.DEFAULT_BINARY, fileName));
			httpPost.setEntity(entityBuilder.build());
			if (authorization != null) {
				httpPost.addHeader("Authorization", authorization);
			}
			if (cookies != null) {
				httpPost.addHeader("Cookie", cookies);
			}
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// Reading the whole body consumes the entity, which lets the pooled connection be
			// reused; statuses other than 401, 403 and 404 return their body text as is.
			result = EntityUtils.toString(response.getEntity());
			if (status == 401 || status == 403 || status == 404) {
				result = null;
			}
		} catch (UnknownHostException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (SocketException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (SocketTimeoutException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (ConnectTimeoutException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (ClientProtocolException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (RuntimeException ex) {
			DriverUtils.logError(ex.toString());
			result = null;
		} catch (Exception ex) {
			DriverUtils.logError(ex);
			result = null;
		}
		return result;
	}

	/**
	 * Adds app fields to data, sends through sendRequestRaw, and with useRetries repeats on
	 * "!LoginRequired". Exhausted retries or other auth errors reset the tax meter and stop
	 * tracking and notifications, and the error is shown.
	 */
	public static ApiResponse sendRequest(String actionUrl, JSONObject data,
										  boolean useRetries, int serverIndex) {
		CustomApplication app = CustomApplication.instance;
		TaxMeter taxMeter = app.taxMeter;
		StringBuilder requestUrl = new StringBuilder();
		// A missing base URL leaves actionUrl alone as the request URL.
		if (taxMeter.postmanServerUrls[serverIndex] != null) {
			requestUrl.append(taxMeter.postmanServerUrls[serverIndex]);
		}
		requestUrl.append(actionUrl);
		String authorization = null;
		try {
			if (taxMeter.postmanServerAuths[serverIndex] != null) {
				authorization = "Basic " + Base64.encode(taxMeter.postmanServerAuths[serverIndex].getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			}
		} catch (Exception ex) {
			DriverUtils.logError(ex);
		}
		// The caller's JSONObject is changed in place, and requestUid is set once before the loop,
		// so every retry resends the same uid. A null data sends an empty body with no app fields.
		if (data != null) {
			data.put("appId", "driver");
			data.put("appVersion", app.getVersionCode());
			data.put("requestUid", System.currentTimeMillis() + "-" + UUID.randomUUID());
		}
		// requestTry counts "!LoginRequired" replies, and the fifth ends the loop. That makes at
		// most five sendRequestRaw calls, and each of those may itself try up to five times.
		int requestTry = 0;
		int requestDelay = 100;
		int maxRequestTries = 5;
		ApiResponse response;
		while (true) {
			response = sendRequestRaw(requestUrl.toString(), authorization, data);
			// Without retries the caller gets the first response as is, with no connection flag
			// update, no reset and no error shown.
			if (!useRetries) {
				return response;
			}
			String resultError = response.getError();
			// Any reply other than ":NoConnection", error replies included, counts as connected;
			// the broadcast fires only when the flag flips.
			boolean hasConnection = !":NoConnection".equals(resultError);
			if (hasConnection != taxMeter.hasConnection) {
				taxMeter.hasConnection = hasConnection;
				app.getBroadcastManager().sendBroadcast(new Intent("local:Api.Connection"));
			}
			// With no auth token the response is returned without auth handling or reset.
			if (taxMeter.authToken == null) {
				return response;
			}
			// Received authorization error
			if (isAuthError(resultError)) {
				if ("!LoginRequired".equals(resultError)) {
					requestTry++;
					if (requestTry >= maxRequestTries) {
						break;
					}
					try {
						Thread.sleep(requestDelay);
					} catch (InterruptedException ignored) {
					}
					// Delay is capped at 100 ms plus a random part
					requestDelay = Math.min(100, (int) (requestDelay * 1.5));
					// Starting from 100, min(100, 150) gives 100, then nextInt(10) adds 0 to 9, so
					// each wait lasts 100 to 109 ms.
					requestDelay += getRandom().nextInt((int) (requestDelay * 0.1));
				} else {
					// Any other auth error is final and skips further tries.
					break;
				}
			} else {
				return response;
			}
		}
		// Stop on max retries or non-temporary error, and tell the driver why
		taxMeter.resetAll();
		TrackingTimers.setTracking(false);
		NotificationService.setEnabled(false);
		// Only auth errors reach this point, so showError announces the error only while
		// authErrorShown is still false.
		showError(response.getError(), response.getAdditional(), 0);
		return response;
	}

	/**
	 * Posts data as a UTF-8 JSON body, trying up to five times in all while the result's code
	 * begins with ':' (no connection, parse failure or unknown exception), with the same 100 to
	 * 109 ms pause as sendRequest. Server codes and '!' codes return at once.
	 */
	public static ApiResponse sendRequestRaw(String requestUrl, String authorization,
											 JSONObject data) {
		// requestId only tags this call's log lines.
		long requestId = nextRequestId();
		ApiResponse resultData = new ApiResponse(":Unknown", true);
		int maxRequestTry = 5;
		int requestDelay = 100;
		for (int requestTry = 0; requestTry < maxRequestTry; requestTry++) {
			try {
				// Client 0 has 10-second connect and read timeouts and asks for gzip.
				HttpClient httpClient = getHttpClient(0);
				HttpPost httpPost = new HttpPost(requestUrl);
				httpPost.setEntity(new StringEntity(data == null ? "" : data.toString(), "UTF-8"));
				httpPost.addHeader("Content-Type", "application/json");
				if (authorization != null) {
					httpPost.addHeader("Authorization", authorization);
				}
				HttpResponse response = httpClient.execute(httpPost);
				int status = response.getStatusLine().getStatusCode();
				String text = EntityUtils.toString(response.getEntity());
				resultData = new ApiResponse(text, false);
				// Status is used only when the body gave neither data nor a server error code. A
				// 401 with a non-JSON body becomes "!LoginRequired", which ends the retries, while
				// a 500 with a non-JSON body stays ":Parse" and is retried.
				if ((resultData.getError() == null || ":Parse".equals(resultData.getError()))
						&& resultData.getData() == null) {
					if (status == 401 || status == 403) {
						resultData = new ApiResponse("!LoginRequired", true);
					} else if (status == 404) {
						resultData = new ApiResponse("!NotFound", true);
					}
				}
			} catch (UnknownHostException ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString());
				resultData = new ApiResponse(":NoConnection", true);
			} catch (SocketException ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString());
				resultData = new ApiResponse(":NoConnection", true);
			} catch (SocketTimeoutException ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString());
				resultData = new ApiResponse(":NoConnection", true);
			} catch (ConnectTimeoutException ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString());
				resultData = new ApiResponse(":NoConnection", true);
			} catch (ClientProtocolException ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString());
				resultData = new ApiResponse(":NoConnection", true);
			} catch (Exception ex) {
				DriverUtils.logError("Api.sendRequestRaw[" + requestId + "]: " + ex.toString(), ex);
				resultData = new ApiResponse(":Unknown", true);
			}
			// Only ':' codes loop again; success, server codes and '!' codes leave with the
			// current result.
			if (!resultData.isClientError()) {
				break;
			}
			try {
				Thread.sleep(requestDelay);
			} catch (InterruptedException ignored) {
			}
			// Delay is capped at 100 ms
			requestDelay = Math.min(100, (int) (requestDelay * 1.5));
			// Add random part - up to 10% of request delay
			requestDelay += getRandom().nextInt((int) (requestDelay * 0.1));
		}
		return resultData;
	}

	// -----------------------------------------------------------------------------------------------------------------
	protected static Random getRandom() {
		return CustomApplication.instance.trackerState.random;
	}

	/**
	 * Synchronized, so concurrent requests each get a distinct, increasing id from the shared
	 * counter.
	 */
	protected static synchronized long nextRequestId() {
		TrackerState trackerState = CustomApplication.instance.trackerState;
		return ++trackerState.lastRequestId;
	}

	/**
	 * Builds the client for each index once and caches it in tracker state; synchronized so two
	 * threads cannot both build one. Index 0 serves JSON calls and index 1 serves uploads, and the
	 * thread-safe connection manager lets several requests share a client.
	 */
	protected static synchronized DefaultHttpClient getHttpClient(int index) {
		TrackerState trackerState = CustomApplication.instance.trackerState;
		if (trackerState.httpClients[index] == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// Uploads get 60 s for connecting and for socket reads, while JSON calls get 10 s.
			HttpConnectionParams.setConnectionTimeout(params, index == 1 ? 60000 : 10000);
			HttpConnectionParams.setSoTimeout(params, index == 1 ? 60000 : 10000);
			ClientConnectionManager clientManager = new ThreadSafeClientConnManager(params, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(clientManager, params);
			if (index == 0) {
				httpClient.addRequestInterceptor(acceptGzipInterceptor);
				httpClient.addResponseInterceptor(gzipResponseInterceptor);
			}
			trackerState.httpClients[index] = httpClient;
		}
		return trackerState.httpClients[index];
	}
}

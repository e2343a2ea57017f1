/*
 * Builds URL objects whose connections come preconfigured for credentials, proxy routing and TLS
 * settings. Reflection reads the stream handler the JVM gave a freshly parsed URL and reaches its
 * protected openConnection methods. createURL then rebuilds the URL around an anonymous handler
 * that delegates to that one. The authentication-type overload only chooses the per-connection
 * hook: Basic headers or an Authenticator.
 */
package com.torrimex.net.proxy;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class URLUtil {

	public enum AuthenticationType {
		BASIC, NTLM;
	}

	/**
	 * Called once per opened connection, after proxy and TLS settings are applied; an IOException
	 * it throws sends the wrapper into its fallback path.
	 */
	public interface URLOpenConnectionHandler {
		public void handle(URLConnection conn) throws IOException;
	}

	/**
	 * Looked up once in the static initializer and shared by every URL this class creates.
	 */
	private static Field handlerField;
	private static Method openConnectionMethod;
	private static Method openConnectionWithProxyMethod;

	// Reflective access to the default stream handler of a URL so that it can be wrapped
	static {
		try {
			handlerField = URL.class.getDeclaredField("handler");
			openConnectionMethod = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class);
			openConnectionWithProxyMethod = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class,
													Proxy.class);
		} catch (Exception e) {
			Logger.getLogger(URLUtil.class.getName()).log(Level.WARNING, "unexpected", e);
		}

		// Lifts language access checks so the get and invoke calls below can reach the non-public
		// field and protected methods.
		handlerField.setAccessible(true);
		openConnectionMethod.setAccessible(true);
		openConnectionWithProxyMethod.setAccessible(true);
	}

	public static URL createURL(String urlString, AuthenticationType authenticationType, final String user,
										final String password, final Proxy proxy, final String proxyUser,
										final String proxyPassword, final SSLSocketFactory sslSocketFactory,
										final HostnameVerifier hostnameVerifier) throws MalformedURLException,
										SecurityException, NoSuchFieldException, IllegalArgumentException,
										IllegalAccessException {
		// BASIC sends credentials up front as headers without waiting for a challenge; every other
		// type, NTLM included, answers challenges through an Authenticator instead.
		if (authenticationType.equals(AuthenticationType.BASIC)) {
			return createURL(urlString, conn -> setUserHeader(conn, user, password, proxyUser, proxyPassword), proxy,
									sslSocketFactory, hostnameVerifier);
		}

		return createURL(urlString, new URLOpenConnectionHandler() {
			@Override
			public void handle(URLConnection conn) throws IOException {
				// Non-HTTP connections, such as file URLs, get no authenticator.
				if (conn instanceof HttpURLConnection httpConn) {
					httpConn.setAuthenticator(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							// Proxy challenges get the proxy pair and all other challenges get the
							// server pair; returning null when a pair is incomplete declines the
							// challenge.
							if (getRequestorType() == RequestorType.PROXY) {
								if (proxyUser != null && proxyPassword != null) {
									return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
								}
							} else if (user != null && password != null) {
								return new PasswordAuthentication(user, password.toCharArray());
							}
							return null;
						}
					});
				}
			}
		}, proxy, sslSocketFactory, hostnameVerifier);
	}

	public static void setUserHeader(URLConnection conn, String user, String password, String proxyUser,
											String proxyPassword) {
		if (proxyUser != null && proxyPassword != null) {
			// The value is "Basic " plus Base64 of "user:password", e.g. user "a" and password "b"
			// give "Basic YTpi"; each header is set only when both its parts are non-null.
			String encoded = DatatypeConverter.printBase64Binary((proxyUser + ":" + proxyPassword).getBytes());
			conn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}

		if (user != null && password != null) {
			final String encoded = DatatypeConverter.printBase64Binary((user + ":" + password).getBytes());
			conn.setRequestProperty("Authorization", "Basic " + encoded);
		}
	}

	public static URL createURL(String urlString, final URLOpenConnectionHandler handler, final Proxy proxy,
									final SSLSocketFactory sslSocketFactory, final HostnameVerifier hostnameVerifier)
									throws MalformedURLException, SecurityException, IllegalArgumentException,
									IllegalAccessException {
		URL url = new URL(urlString);
		// Parsing first lets the JVM pick the default handler for the protocol, which the wrapper
		// then delegates to.
		final URLStreamHandler urlStreamHandler = (URLStreamHandler) handlerField.get(url);

		// Wrap the default handler to configure every connection opened from the returned URL
		url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(), new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL connectionUrl) throws IOException {
				try {
					URLConnection urlConnection;
					// Proxy null means the single-argument variant, which follows the default
					// proxy selection.
					if (proxy == null) {
						urlConnection = (URLConnection) openConnectionMethod.invoke(urlStreamHandler, connectionUrl);
					} else {
						urlConnection = (URLConnection) openConnectionWithProxyMethod.invoke(urlStreamHandler,
												connectionUrl, proxy);
					}

					// SSL settings apply only to HTTPS connections, and null arguments leave the
					// connection's defaults in place.
					if (urlConnection instanceof HttpsURLConnection conn) {
						if (sslSocketFactory != null) {
							conn.setSSLSocketFactory(sslSocketFactory);
						}
						if (hostnameVerifier != null) {
							conn.setHostnameVerifier(hostnameVerifier);
						}
					}
					// The handler runs last, before the connection is used, so headers and
					// authenticators it sets take effect on the request.
					if (handler != null) {
						handler.handle(urlConnection);
					}
					return urlConnection;
				} catch (Exception e) {
					// The fallback URL is parsed afresh with the default handler, so it carries
					// none of the proxy, TLS or handler settings.
					Logger.getLogger(URLUtil.class.getName()).log(Level.WARNING, "unexpected", e);
					// Fall back to a plain connection through the default handler
					return new URL(connectionUrl.toExternalForm()).openConnection();
				}
			}
		});
		return url;
	}

}

/*
 * Fetches a remote feed over HTTP for a FeedRequest and stores the response in a FeedResult. The
 * constructor fixes the base URL, and setSuffix appends to it. execute builds a fresh
 * HttpComponent, applies the matching RemoteFeedConfig, picks a proxy or firewall from the
 * request's connection settings, and then sends either a form POST or a GET. The http and result
 * fields are rebuilt on each execute call, and fillParams depends on http already being set by
 * then. The class registers itself for both kinds of HTTP events, but its handlers are empty, and
 * getInfo always throws.
 */
package GaldeTor;

/**
 * Get remote feed. This class is for remote call to get the http feed.
 * 
 */
public class RemoteFeedFetcher implements RemoteFeed, HttpEventListener, HttpStatusListener
{
	/**
	 * Stays empty unless setSuffix is called, so the request URL is then just the base URL.
	 */
	private String suffix = "";
	private FeedResult result = null;
	private String baseUrl = "";
	/**
	 * Replaced on every execute call. fillParams reads it, so it must not run before execute has
	 * created it.
	 */
	private HttpComponent http;

	/**
	 * Remote http feed.
	 * @param url feed url.
	 */
	public RemoteFeedFetcher(String url)
	{
		super();
		baseUrl  = url;
	}


	/**
	 * Encodes the request's query parameters and sends them as the POST body on the current
	 * component.
	 */
	private void fillParams(RequestInfo ri) throws ExceptionFormatter, DecodeException
	{
		http.setPostData(TextEncoding.toBytes(FeedUtils.getQueryParams(ri)));
	}

	private void setHttpProxy(ConnectionSettings settings, HttpComponent component) throws ExceptionFormatter
	{
		ProxySettings props = new ProxySettings();

		// Any non-null value other than "false" (in any case) turns on auto-detection, and all other
		// settings are then ignored.
		if(settings.autoDetect != null && !settings.autoDetect.equalsIgnoreCase("false"))
		{
			props.setAutoDetect(true);
		}
		else
		{
			if(settings.host != null)
			{
				props.setHost(settings.host);
			}

			if(settings.user != null)
			{
				props.setUser(settings.user);
			}

			if(settings.password != null)
			{
				props.setPassword(settings.password);
			}

			if(settings.port != null)
			{
				// A parsed port of 0 leaves the port unset, so the port string "0" has no effect.
				int i = FeedUtils.parseInt(settings.port);

				if(i != 0)
				{
					props.setPort(i);
				}
			}

			if(settings.authScheme != null)
			{
				// Names match in any case, and the digit codes are matched exactly. A value that
				// matches no branch leaves the auth scheme unset, and the same holds for sslMode
				// below.
				if(settings.authScheme.toLowerCase().equals("basic") || settings.authScheme.equals("0"))
				{
					props.setAuthScheme(0);
				}
				else
				if(settings.authScheme.toLowerCase().equals("digest") || settings.authScheme.equals("1"))
				{
					props.setAuthScheme(1);
				}
				else
				if(settings.authScheme.toLowerCase().equals("ntlm") || settings.authScheme.equals("4"))
				{
					props.setAuthScheme(4);
				}
			}

			if(settings.sslMode != null)
			{
				// This is a prefix match, so "automatic" also selects mode 0.
				if(settings.sslMode.toLowerCase().startsWith("auto") || settings.sslMode.equals("0"))
				{
					props.setSslMode(0);
				}
				else if(settings.sslMode.toLowerCase().equals("always") || settings.sslMode.equals("1"))	{
					props.setSslMode(1);
				}
				else if(settings.sslMode.toLowerCase().equals("never") || settings.sslMode.equals("2"))	{
					props.setSslMode(2);
				}
				else if(settings.sslMode.toLowerCase().equals("tunnel") || settings.sslMode.equals("3"))	{
					props.setSslMode(3);
				}
			}

		}

		component.setProxy(props);
	}

	private void setFirewall(ConnectionSettings settings, HttpComponent component) throws ExceptionFormatter
	{
		FirewallSettings props = new FirewallSettings();

		// This uses the same auto-detect rule as setHttpProxy.
		if(settings.autoDetect != null && !settings.autoDetect.equalsIgnoreCase("false"))
		{
			props.setAutoDetect(true);
		}
		else
		{
			if(settings.host != null)
			{
				props.setHost(settings.host);
			}

			if(settings.user != null)
			{
				props.setUser(settings.user);
			}

			if(settings.password != null)
			{
				props.setPassword(settings.password);
			}

			if(settings.port != null)
			{
				int i = FeedUtils.parseInt(settings.port);

				if(i != 0)
				{
					props.setPort(i);
				}
			}

			if(settings.proxyType != null)
			{
				// Only tunnel, socks4 and socks5 (or 1 to 3) set a type. When called from execute,
				// the type is never null or "http".
				if(settings.proxyType.toLowerCase().equals("tunnel") || settings.proxyType.equals("1"))
				{
					props.setType(1);
				}
				else if(settings.proxyType.toLowerCase().equals("socks4") || settings.proxyType.equals("2"))
				{
					props.setType(2);
				}
				else if(settings.proxyType.toLowerCase().equals("socks5") || settings.proxyType.equals("3"))
				{
					props.setType(3);
				}
			}

		}

		component.setFirewall(props);
	}

	/**
	 * Pass the added suffix to this method.
	 * @param suffix url suffix
	 */
	@Override
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	/**
	 * Call the remote feed. 
	 *
	 * @param rq the feed request.
	 */
	@Override
	public void execute(FeedRequest rq, boolean hasParameters) throws DecodeException
	{
		String url = baseUrl + suffix;

		try
		{
			// Settings are looked up by the normalized URL first, then by the shared entry under
			// the empty key.
			RemoteFeedConfig config = (RemoteFeedConfig)rq.remoteConfigs.get(FeedUtils.normalizeUrl(url));

			if(config == null)
			{
				config = (RemoteFeedConfig)rq.remoteConfigs.get("");
			}

			http = new HttpComponent(this, this);

			http.setTransferLimit(-1L);

			{
				if(config != null)
				{
					String headers = "";
					// With authToken "abc" and headers "X: 1", the result is the authorization
					// header line "…: abc", then CRLF, then "X: 1". The other headers are set even
					// when both are absent.
					if(config.authToken != null)
					{
						headers = HeaderNames.AUTHORIZATION + ": " + config.authToken;
					}

					if(config.user != null)
						http.setUser(config.user);
					if(config.password != null)
					{
						http.setPassword(config.password);
					}
					// A value of -1 for the timeout, or below 0 for maxRedirects, keeps the
					// component's default.
					if(config.timeout != -1)
					{
						http.setTimeout(config.timeout);
					}
					if(config.httpMethod != null)
					{
						http.setHttpMethod(config.httpMethod);
					}

					if(config.headers != null)
					{
						headers += (headers.equals("") ? "" : "\r\n") + config.headers;
					}

					http.setOtherHeaders(headers);

					if(config.maxRedirects > -1)
					{
						http.setMaxRedirects(config.maxRedirects);
					}

					if(config.proxyServer != null)
					{
						ProxySettings props  = new ProxySettings();
						props.setHost(config.proxyServer);
						props.setPort(config.proxyPort);

						// When proxyAuthScheme is -1, scheme 3 is used and no proxy user or
						// password is set.
						if(config.proxyAuthScheme == -1)
						{
							props.setAuthScheme(3);
						}
						else
						{
							props.setAuthScheme(config.proxyAuthScheme);
							props.setUser(config.proxyUser);
							props.setPassword(config.proxyPassword);
						}
						props.setSslMode(config.proxySslMode);

						http.setProxy(props);

					}
				}
			}

			http.addConfig("useragent=FeedHub - http://www.feedhub.example");
			http.setFollowRedirects(1);



			String protocol = rq.connection.proxyType;

			// A per-URL proxy is kept. Otherwise a null or "http" (any case) proxy type goes through
			// the HTTP proxy; every other type goes through the firewall.
			if(config != null && config.proxyServer != null)
			{
				// The per-URL proxy set above stays.
			}
			else if(protocol == null || protocol.equalsIgnoreCase("http"))
			{
				setHttpProxy(rq.connection, http);
			}
			else
			{
				setFirewall(rq.connection, http);
			}


			result = new FeedResult(rq);


			// If POST then load the parameters, otherwise get the url.
			RequestInfo ri = rq.getRequestInfo();

			// The method name is compared in lower case, so "GET" or "Get" still takes the GET
			// branch.
			if(config != null && config.httpMethod != null && !"get".equals(config.httpMethod.toLowerCase()))
			{
				fillParams(ri);
				http.setHttpMethod(config.httpMethod);
				http.setContentType("application/x-www-form-urlencoded");
				http.post(url);
			}
			else
			{
				http.get(url);
			}

			http.converter.setCharset("UTF-8");

			// When the converter reports a source charset, the body is converted to text.
			// Otherwise the raw bytes are stored.
			if(!http.converter.getSourceCharset().equals(""))
			{
				result.setText(http.converter.convert(http.getTransferredData()));
			}
			else
			{
				result.setData(http.getTransferredData());
			}

			// An error recorded on the result is turned into an exception, even after a completed
			// transfer.
			if(result.getErrorCode() != null)
			{
				throw new DecodeException(result.getErrorCode(), result.getErrorMessage());
			}

		}catch(ExceptionFormatter e)
		{
			// Component errors are wrapped with the code "rsb:remote_feed_call", and the message
			// includes the full URL.
			throw new DecodeException("rsb:remote_feed_call","Failed to get the feed '" + url + "' because of the following error. " + e.getMessage());
		}

	}





	/*
	 * HTTP event handlers
	 */
	@Override
	public void onConnected(int statusCode, String description) { }
	/**
	 * Like the other handlers here, this one has an empty body, so status, header and transfer
	 * events do not change the result.
	 */
	@Override
	public void onConnectionStatus(String event, int statusCode, String description) {  }
	@Override
	public void onDisconnected(int statusCode, String description) { }
	@Override
	public void onEndTransfer(int direction) {    }
	@Override
	public void onError(int errorCode, String description) { }
	@Override
	public void onHeader(String field, String value) { }
	@Override
	public void onRedirect(String location, boolean[] accept) {  }
	@Override
	public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure){}
	@Override
	public void onServerCertificate(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept){ }
	@Override
	public void onStatusMessage(String message){}
	@Override
	public void onStartTransfer(int direction) { }
	@Override
	public void onStatus(String httpVersion, int statusCode, String description) { }
	@Override
	public void onTransfer(int direction,long bytesTransferred,int percentDone,byte[] text) {}

	/**
	 * This method is not used for originating call.
	 * @return FeedInfo instance.
	 * @exception DecodeException always
	 */
	@Override
	public FeedInfo getInfo(FeedRequest r) throws DecodeException
	{
		// Remote feeds have no description to offer, so every call fails.
		throw new DecodeException("info_not_available", "Info is not available for remote calls.");
	}

}

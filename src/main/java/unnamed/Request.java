/*
 * Holds one HTTP request: URL, method and type codes, body, header values, a retry counter and the
 * listener to notify. The public constructor delegates to the private one, which rejects a null
 * URL and fills the header fields from type; canRetry and incrementRetries share the counter.
 */
package unnamed;

public final class Request {
	static {
		Logger.forTag("Requset");
	}
	private byte type;

	/**
	 * URL
	 */
	private String url;
	/** 
	 * メソッド
	 */
	private byte method;

	/**
	 * 送信データ
	 */
	private byte[] body;

	/**
	 * コネクションヘッダ
	 */
	private String connection;

	/**
	 * コンテンツタイプヘッダ
	 */
	private String contentType;

	/**
	 * リファラヘッダ
	 */
	private String referer;

	/**
	 * アクセプトヘッダ
	 */
	private String accept;

	/**
	 * ユーザーエージェント
	 */
	private String userAgent;

	/**
	 * リトライ回数
	 */
	private byte retries;

	/**
	 * 最大リトライ回数
	 */
	private byte maxRetries = 2;
	/**
	 * リクエストの通知先
	 */
	private RequestListener listener;

	public Request(String url, byte[] body, byte method, byte type,
			byte max_retries, RequestListener cb) {
		// もう一方のコンストラクタをコール
		this(url, body, method, type);

		// リスナーを登録
		listener = cb;
	}

	// コンストラクタ
	private Request(String url, byte[] post, byte method, byte type) {

		if (url == null) {
			throw new NullPointerException("Request() url == null");
		}

		// メンバを初期化
		this.type = type;
		this.method = method;

		// リクエストURLを設定
		this.url = url;

		// 送信データを設定
		this.body = post;

		// Type 2 sets a fixed user agent, form-encoded content type, accept list and referer; any
		// other type sets only an HTML UTF-8 content type. Both keep the connection alive, and
		// header fields not set stay null.
		switch (type) {
		case 2:
			userAgent = "Nokia7610/2.0 (6.0525.0ch) SymbianOS/7.0s Series60/2.1 Profile/MIDP-2.0 Configuration/CLDC-1.0";
			contentType = "application/x-www-form-urlencoded";
			// アクセプトヘッダ
			accept = "\"http://nds1.nds.nokia.com/uaprof/N7610r100.xml\", \"http://nds1.nds.nokia.com/uaprof/N6230r200.xml\"";
			referer = "http://nds1.nds.nokia.com/uaprof/N7610r100.xml";
			connection="Keep-Alive";
			break;
		default:
			contentType = "text/html;charset=utf-8";
			connection="Keep-Alive";
			break;
		}
	}

	public final boolean canRetry() {
		// maxRetries starts at 2, so canRetry is true after zero or one incrementRetries calls and
		// false from the second on.
		if (retries >= maxRetries) {
			return false;
		} else
			return true;

	}

	public final void incrementRetries() {
		++retries;
	}

	public final byte getType() {
		return type;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final byte getMethod() {
		return method;
	}

	public final String getConnection() {
		return connection;
	}

	public final String getContentType() {
		return contentType;
	}

	public final String getReferer() {
		return referer;
	}

	public final String getAccept() {
		return null;
	}

	public final String getUserAgent() {
		return userAgent;
	}

	/**
	 * The accept value set by the constructor is returned here, not by getAccept.
	 */
	public final String getAcceptHeader() {
		return accept;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * リクエスト中止メソッド
	 * 
	 * @return 常にfalse
	 */
	public final boolean isCancelled() {
		return false;
	}

	public final byte[] getBody() {
		return body;
	}

	public final RequestListener getListener() {
		return listener;
	}
}

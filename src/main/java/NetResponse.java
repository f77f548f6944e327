// An HTTP reply: its body and its content type
public final class NetResponse {
	private byte[] body;
	private String contentType;

	NetResponse(byte[] body, String contentType) {
		this.body = body;
		this.contentType = contentType;
	}

	public byte[] getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	// the body as UTF-8 text, or null
	public String getContent() {
		try {
			return body == null ? null : new String(body, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}

/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework;

import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.utility.Errorx;
import com.fenvoza.framework.utility.ServletUtil;

public class UIFacade {
	protected Mapx<String, Object> Request = new Mapx<>();

	protected Mapx<String, Object> Response = new Mapx<>();

	private int status = 1;

	private String message = "";

	/**
	 * The host hands each call its own request; errors are kept per request.
	 */
	public void setRequest(Mapx<String, Object> request) {
		Request = request;
		ServletUtil.setRequest(request);
		Errorx.clear();
	}

	public String $V(String key) {
		return Request.getString(key);
	}

	public long $L(String key) {
		String v = $V(key);
		try {
			return v == null ? 0 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void $S(String key, Object value) {
		Response.put(key, value);
	}

	public void success(String message) {
		status = 1;
		this.message = message;
	}

	public void fail(String message) {
		status = 0;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Mapx<String, Object> getResponse() {
		return Response;
	}
}

/*
 * Checked exception that carries an Integer error code along with its message.
 */
package com.welnerio.cl.fh.comm.network.http;

/**
 * 　自定义异常，可以在抛出异常时指定错误代码
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 4546895984097276959L;
	/**
	 * 错误代码
	 */
	private Integer code = 200;
	
	/**
	 * @param code
	 *            错误代码
	 * @param message
	 *            错误消息
	 */
	public HttpException(Integer code, String message) {
		super(message);
		// Replaces the 200 default, so a null code passed in is kept as null.
		setCode(code);
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

}

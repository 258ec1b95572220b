/*
 * Checked exception carrying an integer error code, 5000 unless the two-argument constructor sets
 * one, and a message that getMessage returns from its own field rather than from the superclass.
 */
package com.umeng.api.exp;

public class UMengException extends Exception {

	private static final long serialVersionUID = -8094300720860327354L;
	protected int _errorCode = 5000;
	private String _msg ="";
	
	
	public UMengException(int errcode,String message)
	{
		super(message);
		_errorCode = errcode;
		_msg = message;
	}
	
	public UMengException(String message)
	{
		super(message);
		_msg = message;
	}
	
	public UMengException(String message,Throwable cause)
	{
		super(message,cause);
		_msg = message;
	}

	public int getErrorCode() {
		return _errorCode;
	}
	
	public String getMessage()
	{
		return _msg;
	}
}

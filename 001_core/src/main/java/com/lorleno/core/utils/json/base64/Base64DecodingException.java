package com.lorleno.core.utils.json.base64;

/****************************************************************************
 * Thrown when BASE64 encoded data cannot be decoded.
 * 
 *****************************************************************************/
public class Base64DecodingException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public Base64DecodingException(String s) 
	{
		super(s);
	}
}

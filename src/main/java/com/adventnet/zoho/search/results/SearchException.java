/*
 * Checked exception with a numeric error code; toString joins class name, code and message with
 * colons.
 */
package com.adventnet.zoho.search.results;

public class SearchException extends Exception {
	
	private int errorCode;
	
	public SearchException(int errorCode, String errorMessage){
		super(errorMessage);
		this.errorCode = errorCode;
	}
	
	public SearchException(int errorcode,String errorMessage,Throwable t)
	{
		super(errorMessage,t);
		this.errorCode = errorcode;
	}
	
	/**
	 * Leaves errorCode at 0, so getErrorCode and toString report 0 here.
	 */
	public SearchException(String msg)
	{
		super(msg);
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	public String toString()
	{
		String className = getClass().getName();
		return className+" : "+errorCode+" : "+getMessage();
	}
}

package com.belvavik.purchase.GooglePlayV3;

/* Result of an in-app billing operation: the store's response code (0 = OK) or a helper error (-1xxx). */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }

	public String toString()
	{
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}

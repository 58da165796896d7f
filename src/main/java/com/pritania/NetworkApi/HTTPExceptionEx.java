/*
 * An HTTP status exception that can also carry a response body string; after the one-argument
 * constructor, getData returns null.
 */
package com.pritania.NetworkApi;

import javax.xml.ws.http.HTTPException;

public class HTTPExceptionEx extends HTTPException {
    private String mData;

    public HTTPExceptionEx(final int statusCode) {
        super(statusCode);
    }

    public HTTPExceptionEx(final int statusCode, final String inData) {
        super(statusCode);
        mData = inData;
    }

    public String getData() {
        return mData;
    }
}

/*
 * Names of HTTP headers and request fields; newConnection sends the user-agent, OS and Java
 * headers with every request.
 */
package com.pritania.NetworkApi;

/**
 * @info Data about setting to prepare requests
 */
public class QueryInfo {
    static public final String USER_AGENT = "User-Agent";
    static public final String PRITANIA_OS = "PritaNia-OS";
    static public final String PRITANIA_JAVA = "PritaNia-Java";
    static public final String LOGIN = "UserName";
    static public final String LICKEY = "Key";
}

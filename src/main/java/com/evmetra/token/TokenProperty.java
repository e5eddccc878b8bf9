package com.evmetra.token;

/**
 * Token properties.
 */
public enum TokenProperty {

    /**
     * login username
     */
    USERID,
    /**
     * authissuer of login server
     */
    AUTHISSUER,
    /**
     * login server's url
     */
    LOGINURL,
    /**
     * login name
     */
    PRINCIPAL,
    /**
     * identity domain
     */
    ORGANIZATION,
    /**
     * hostname for http request
     */
    HOSTNAME,
    /**
     * login authication type
     */
    AUTHTYPE,
    /**
     * host
     */
    HOST,
    /**
     * session id
     */
    SID,
    /**
     * client id
     */
    CID,
    /**
     * authication cookie domain
     */
    CDOMAIN
}

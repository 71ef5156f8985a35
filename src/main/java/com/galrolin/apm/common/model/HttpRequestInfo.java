/*
 * Request details for a controller span: URL, HTTP method, query string and remote address, filled
 * through setters by AbstractApmCollects.localClassLodeHttpRequestInfo.
 */
package com.galrolin.apm.common.model;

/**
 * controller span 的请求信息
 */
public class HttpRequestInfo {

    private String url;
    private String method;
    private String queryString;
    private String remoteAddr;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }
}

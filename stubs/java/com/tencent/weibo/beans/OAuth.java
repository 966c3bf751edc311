/*
 * Stand-in for the QQ Weibo SDK's OAuth bean (outside code that no registry serves):
 * holds the consumer and token credentials.
 */
package com.tencent.weibo.beans;

public class OAuth {
    private String oauth_consumer_key;
    private String oauth_consumer_secret;
    private String oauth_callback;
    private String oauth_token;
    private String oauth_token_secret;

    public OAuth(String consumerKey, String consumerSecret, String callback) {
        this.oauth_consumer_key = consumerKey;
        this.oauth_consumer_secret = consumerSecret;
        this.oauth_callback = callback;
    }

    public void setOauth_consumer_key(String v) { oauth_consumer_key = v; }
    public void setOauth_consumer_secret(String v) { oauth_consumer_secret = v; }
    public void setOauth_token(String v) { oauth_token = v; }
    public void setOauth_token_secret(String v) { oauth_token_secret = v; }
}

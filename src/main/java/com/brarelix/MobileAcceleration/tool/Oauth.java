/*
 * A mutable holder for one OAuth 1.0 session's credentials, signing values and tokens, which
 * OauthClient fills in step by step. The constructor sets the consumer key and secret, plus a
 * fixed version, the HMAC-SHA1 method, and the literal callback text "null". Each OauthClient call
 * resets status and then sets it to true only on success.
 */
package com.brarelix.MobileAcceleration.tool;

/**
* 
* 用来传递oauth验证信息的类
*/
public class Oauth {
 public String oauth_consumer_key = null;
 public String oauth_consumer_secret = null;
 public String oauth_nonce = null;
 public String oauth_timestamp = null;
 public String oauth_signature_method = null;
 public String oauth_signature = null;
 public String oauth_token = null;
 public String oauth_token_secret = null;
 public String oauth_version = null; 
 public String oauth_callback = null ;
 public String oauth_verifier = null; 
	
 public boolean status = false;
	
 public Oauth(String consumer_key, String consumer_secret){
   // This is the string "null", not a null reference, so URLEncoder.encode in OauthClient receives
   // a value.
   oauth_callback = "null";
   oauth_version = "1.0";
   oauth_signature_method = "HMAC-SHA1";
   
   oauth_consumer_key = consumer_key;
   oauth_consumer_secret = consumer_secret;
 }
	 
}

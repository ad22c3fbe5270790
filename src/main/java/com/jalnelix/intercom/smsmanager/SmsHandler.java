/*
 * Requests an SMS PIN for a phone number and later checks the PIN against the same server
 * endpoint. sendPINCode POSTs the international number and returns a hash from the reply.
 * verifyPINCode sends a hash back by GET with the number and the PIN. When
 * Preferences.PHONE_NUMBER_VERIFICATION_OVERRIDE is true, neither method contacts the server:
 * sending yields an empty string and verifying yields true.
 */
package com.jalnelix.intercom.smsmanager;

import android.content.Context;

import com.jalnelix.intercom.NetworkErrorException;
import com.jalnelix.intercom.Preferences;
import com.jalnelix.intercom.ServerComunicationHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler
{
	private final String KEY_HASH = "hash";
	private final String KEY_NUMBER = "number";
	private final String KEY_PIN = "pin";
	private final String KEY_VALID_RESPONSE = "valid";
	private final String VALID_RESPONSE_VALUE = "true";
	
	/**
	 * Last hash read by sendPINCode; set to null when the reply is null, left unchanged when
	 * parsing throws.
	 */
	private String mHash;
	
	
	
	
	public SmsHandler()
	{
		
	}
	
	// Replaces the leading trunk digit with the international prefix of COUNTRY_CODE
	public String adjustPhoneNumberForInternational(String number)
	{
		// For example, "0123" becomes COUNTRY_CODE followed by "123"; an empty number throws
		// StringIndexOutOfBoundsException.
		return Preferences.COUNTRY_CODE + number.substring(1);
	}
	
	public String sendPINCode(String phoneNumber, Context context) throws NetworkErrorException
	{
		String rv = null;
		
		String newPhoneNumber = adjustPhoneNumberForInternational(phoneNumber);
		
		if(Preferences.PHONE_NUMBER_VERIFICATION_OVERRIDE == true)
		{
			rv = "";
		}
		else
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(KEY_NUMBER, newPhoneNumber));
			JSONObject json = ServerComunicationHandler.getJSONFromUrlPOST("https://server.example/php-server-side/sms-manager/", params, context);
			
			try 
			{
				// org.json's getString throws JSONException for a missing key instead of returning
				// null, so that case reaches the catch and the method returns null.
				if(json != null  && json.getString(KEY_HASH) != null)
				{
					mHash = json.getString(KEY_HASH);
					rv = mHash;
				}
				else
				{
					mHash = null;
					rv = mHash;
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return rv;
	}
	
	public boolean verifyPINCode(String phoneNumber, String hash, String pinCode)
	{
		// Starts true so the override path accepts any PIN without a request.
		boolean rv = true;
		
		String newPhoneNumber = adjustPhoneNumberForInternational(phoneNumber);
		
		if(Preferences.PHONE_NUMBER_VERIFICATION_OVERRIDE == false)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(KEY_HASH, hash));
			params.add(new BasicNameValuePair(KEY_NUMBER, newPhoneNumber));
			params.add(new BasicNameValuePair(KEY_PIN, pinCode));
			JSONObject json = ServerComunicationHandler.getJSONFromUrlGET("https://server.example/php-server-side/sms-manager/", params);
			
			try 
			{
				if(json != null && json.getString(KEY_VALID_RESPONSE) != null)
				{
					// Only a "valid" value equal to "true", in any letter case, accepts; any other
					// value rejects.
					if(json.getString(KEY_VALID_RESPONSE).equalsIgnoreCase(VALID_RESPONSE_VALUE))
					{
						rv = true;
					}
					else
					{
						rv = false;
					}
				}
				else
				{
					rv = false;
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				rv = false;
			}
		}
		
		return rv;
	}
}

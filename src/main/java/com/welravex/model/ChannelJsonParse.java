/*
 * Downloads a URL's body as text, decrypts it with Security.decrypt and a fixed key, then parses
 * the result as a JSON object. getJSONFromUrl drives this flow and calls getEncryptedString for
 * the raw download. The decrypted text and the parsed object are kept in static fields, so every
 * instance shares the most recent result; a failed download, decryption or parse gives null.
 */
package com.welravex.model;

import io.vov.vitamio.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelJsonParse{

	static InputStream is = null;
	/**
	 * Shared by all instances; a call whose parse fails sets it to null.
	 */
	static JSONObject jObj = null;
	static String json = "";
	
	Security encry = new Security();
	String encry_key = "ENCRYPTION_KEY_PLACEHOLDER";

	public JSONObject getJSONFromUrl(String url) {

		String jsonString = getEncryptedString(url);
		
		try {
			// If decryption throws, json is emptied, so that no older text is parsed instead.
			json = Security.decrypt(jsonString, encry_key);
		} catch (Exception e1) {
			e1.printStackTrace();
			json = "";
		}
	

			// parsing data
		try {
			// A JSONException is logged, not rethrown, and the result is null.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			jObj = null;
		}

		return jObj;
	
	}
	
	public String getEncryptedString(String link)
	{
		URL urlLoc = null;
		try {
			urlLoc = new URL(link);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try 
        {
			urlLoc = new URL(link);
        } 
           catch(MalformedURLException e) 
           {
            e.printStackTrace();
            return "";
        } 
           URLConnection conexion = null;
        try 
        {
			conexion = urlLoc.openConnection();
        } 
           catch (IOException e1) 
           {
            e1.printStackTrace();
            return "";
        }
        // These limits apply to this connection, which is read: 4000 ms to connect and 1000 ms for
        // each read.
        conexion.setConnectTimeout(4000);
        conexion.setReadTimeout(1000);
        try 
        {
            conexion.connect();
        } 
          catch (IOException e) 
          {
            e.printStackTrace();
           }
         InputStream input = null;
         try 
         {
            input = new BufferedInputStream(conexion.getInputStream());
        } 
           catch (IOException e) 
           {
            e.printStackTrace();
            return "";
        }           
         StringBuffer responseBuffer = new StringBuffer();

         byte[] byteArray = new byte[1024];
         int size;

         try 
         {
             // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only the
             // first size bytes are decoded; a 2500-byte body takes at least three reads.
             while((size = input.read(byteArray))!=-1) 
             {
                 responseBuffer.append(new String(byteArray, 0, size, "UTF-8"));
                 byteArray = new byte[1024];
             }
             input.close();
         } 
            catch (UnsupportedEncodingException e) 
            {
                e.printStackTrace();

            } 
            catch (IOException e) 
            {
               e.printStackTrace();
            }
            // trim removes leading and trailing whitespace, such as a final newline, before the
            // text is passed to decryption.
		return responseBuffer.toString().trim();
	}
}

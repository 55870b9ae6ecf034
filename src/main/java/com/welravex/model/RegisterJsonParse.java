/*
 * Fetches encrypted text from a URL, decrypts it with Security.decrypt and a fixed key, and turns
 * it into a JSON object. getEncryptedString performs the download and getJSONFromUrl does the
 * decrypting and parsing. Both the decrypted string and the parsed object are held in static
 * fields that all instances share; a failed call gives null, not an earlier result.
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

public class RegisterJsonParse{

	static InputStream is = null;
	/**
	 * Because this field is static, its value persists across calls and across instances of this
	 * class.
	 */
	static JSONObject jObj = null;
	static String json = "";
	
	Security encry = new Security();
	String encry_key = "ENCRYPTION_KEY_PLACEHOLDER";

	public JSONObject getJSONFromUrl(String url) {

		String jsonString = getEncryptedString(url);
		
		try 
		{
			// On any exception the static json is emptied, so no text from an earlier call is
			// parsed.
			json = Security.decrypt(jsonString, encry_key);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
			json = "";
		}
	
		try 
		{
			// A parse failure is logged, and null is returned.
			jObj = new JSONObject(json);
		} 
		catch (JSONException e) 
		{
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			jObj = null;
		}

		return jObj;
	
	}
	
	public String getEncryptedString(String link)
	{
		URL urlLoc = null;
		try 
		{
			urlLoc = new URL(link);
		}
		catch (MalformedURLException e1) 
		{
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
        // Gives the connection, which is read, 4000 ms to connect and 1000 ms for each read.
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
             // Each pass decodes only the size bytes actually read, up to 1024; for a 700-byte
             // reply, one read may return all 700 bytes before the next returns -1.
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
            // Leading and trailing whitespace is trimmed so that it does not reach
            // Security.decrypt.
		return responseBuffer.toString().trim();
	}
}

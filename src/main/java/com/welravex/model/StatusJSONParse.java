/*
 * Downloads a URL's body as plain text and parses it as a JSON object, with no decryption step.
 * getJSONFromUrl calls getJSONString for the download and then builds the object. The parsed
 * result is kept in a static field that all instances share; a failed download or parse gives null.
 */
package com.welravex.model;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusJSONParse {

	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	// constructor
	public StatusJSONParse() {

	}

	public JSONObject getJSONFromUrl(String url) {

		// This local variable shadows the static json field, so the downloaded text is never
		// stored there.
		String json = getJSONString(url);

			// parsing data
		try {
			// A JSONException is only logged, and the method then returns null.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			jObj = null;
		}

		return jObj;
	
	}
	
	public String getJSONString(String link)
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
        // Sets limits on this connection, which is read: 4000 ms to connect and 1000 ms for each
        // read.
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
         ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

         byte[] byteArray = new byte[1024];
         int size;

         try 
         {
             // Up to 1024 bytes arrive per read, and only the first size bytes are kept; a
             // return of -1 marks end of stream and stops the loop.
             while((size = input.read(byteArray))!=-1) 
             {
                 responseBuffer.write(byteArray, 0, size);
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
            // The bytes are decoded as UTF-8 together, so no character is split between reads, and
            // surrounding whitespace is trimmed before the text is handed to the JSON parser.
		return new String(responseBuffer.toByteArray(), Charset.forName("UTF-8")).trim();
	}
}

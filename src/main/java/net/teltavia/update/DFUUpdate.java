package net.teltavia.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Update service, auth & co
 *
 */
@SuppressWarnings("unchecked")
public class DFUUpdate {
	
	private DFUConfig config;
	private String token;
	private String fileId;
	
	
	/**
	 * Construction makes a blocking network request for a token, so it cannot run on the Android
	 * main thread.
	 */
	public DFUUpdate(DFUConfig config) throws DFUUpdateException {
		this.config = config;

		// Request a token from the dfu api
		try {
			this.setTokenByPost();
		} catch (MalformedURLException | UnsupportedEncodingException exception) {
			// The wrapper keeps the original's message and cause, not the original exception
			// itself.
			throw new DFUUpdateException(exception.getMessage(), exception.getCause());
		} catch (IOException | ParseException exception) {
			throw new DFUUpdateException(exception.getMessage(), exception.getCause());
		}
	}
	

	public String getToken() {
		return token;
	}

	public String getFileId() {
		return fileId;
	}


	/**
	 * Get dfu service url
	 * @return url to access to dfu api
	 */
	private String getRootUrl() {
		StringBuilder builder = new StringBuilder();
		
		// Default
		builder.append(config.getProtocol());
		builder.append("://");
		builder.append(config.getHost());

		// Port
		builder.append(":");
		builder.append(config.getPort());

		// dfu api path.
		builder.append("/api/dfu/v1");

		return builder.toString();
	}
	

	/**
	 * Post the current date to the token endpoint and store the returned token
	 */
	private void setTokenByPost() throws ProtocolException, MalformedURLException, UnsupportedEncodingException, IOException, ParseException, DFUUpdateException {
		StringBuilder builder = new StringBuilder();
		builder.append(getRootUrl());
		builder.append("/token");
		String tokenPostUrl = builder.toString();
		
		JSONObject jsonData = new JSONObject();
		
		// Build time as a string to be sent.
		DateFormat dateFormat_date = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat dateFormat_time = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date();
		// Sent as "yyyy-MM-ddTHH:mm:ss" in the device's default time zone, with no offset. Two
		// patterns are joined because a bare T is not allowed inside a single pattern.
		jsonData.put("date", dateFormat_date.format(date)+'T'+dateFormat_time.format(date));
		
		HttpURLConnection connection = createConnection(tokenPostUrl, "POST");
		
		// Writing the body sends the POST. The stream is closed before the response is read.
		try (OutputStream os = connection.getOutputStream()) {
			os.write(jsonData.toString().getBytes("UTF-8"));
		}

		JSONObject answer = getAnswer(connection);
		
		// Get token and save it
		JSONObject data = (JSONObject) answer.get("data");
		// The response must contain data.token. Without data, this throws NullPointerException.
		token = (String) data.get("token");
	}
	
	/**
	 * Get the file id of the latest release for the given manufacturer and model
	 * @param manufacturer String : manufacturer to build url access
	 * @param model String : model to build url access
	 * 
	 * @return file_id to download, may be null when no release was found
	 */
	private String getLastUpdate(String manufacturer, String model) throws DFUUpdateException {

		StringBuilder builder = new StringBuilder();
		builder.append(getRootUrl());
		builder.append("/release/");
		builder.append(manufacturer);
		builder.append("/");
		builder.append(model);
		builder.append("/latest");
		String latestApiUrl = builder.toString();

		HttpURLConnection connection = null;
		JSONObject answer = null;
		// A lookup that finds no release keeps no id from an earlier one
		fileId = null;
		
		try {			
			URL url = new URL(latestApiUrl);
			// A plain GET with default settings. If opening fails, it is only logged, and answer
			// stays null.
			connection = (HttpURLConnection)url.openConnection();
		} catch (Exception exception) {
			Log.e("DFUUpdate", exception.getMessage(), exception);
		}
		
		// Check connection failure
		if(connection != null) {
			try {
				Log.i("DFUUpdate", "Getting the answer");
				answer = getAnswer(connection);
				JSONObject data = (JSONObject) answer.get("data");
				// If the body has no data, this throws NullPointerException rather than
				// DFUUpdateException.
				JSONObject release = (JSONObject) data.get("release");
				Log.i("DFUUpdate", "Got the file id : "+(release == null ? null : (String) release.get("file_id")));
			}
			catch (IOException | ParseException exception) {
				Log.e("DFUUpdate", exception.getMessage(), exception);
				throw new DFUUpdateException(exception.getMessage(), exception.getCause());
			}
		}
		else {
			Log.e("DFUUpdate", "Connection is null");
		}
		
		// Process answer
		if(answer != null && (long) answer.get("code") == 200) {
			// data is a jsonobject that must contain data, and release / file_id when a release exists
			JSONObject data = (JSONObject) answer.get("data");
			JSONObject release = (JSONObject) data.get("release");
			fileId = release == null ? null : (String) release.get("file_id");
		}	
		return fileId;
	}
	
	private HttpURLConnection createConnection(String urlString,String method) throws DFUUpdateException {
		HttpURLConnection connection;
		
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();
			// This connection is only used for POST, so a body can always be written.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestMethod(method);
		} catch (MalformedURLException e) {
			throw new DFUUpdateException(e.getMessage(), e.getCause());
		} catch (ProtocolException e) {
			throw new DFUUpdateException(e.getMessage(), e.getCause());
		} catch (IOException e) {
			throw new DFUUpdateException(e.getMessage(), e.getCause());
		}
		
		return connection;
	}
	
	/**
	 * Handle error as is everywhere with any http api. Standard JSON answer
	 * @param connection
	 * @throws IOException
	 * @throws ParseException 
	 * @throws DFUUpdateException 
	 */
	private JSONObject getAnswer(HttpURLConnection connection) throws IOException, ParseException, DFUUpdateException {
		// Read the whole response body
		StringBuilder textBuilder = new StringBuilder();

		String line;
		// For HTTP status 400 and above, this throws IOException, so the non-200 branch below sees
		// only other statuses.
		BufferedReader br = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), "UTF-8"));

		Log.i("DFUUpdate", "Start reading answer");
		while ((line = br.readLine()) != null) {
			textBuilder.append(line).append("\n");
		}
		br.close();
		Log.i("DFUUpdate", "Finishing reading answer");

		// Get response code
		int responseCode = connection.getResponseCode();
		Log.i("DFUUpdate", "Got the response code : "+responseCode);

		JSONParser parser = new JSONParser();
		JSONObject answer = (JSONObject) parser.parse(textBuilder.toString());

		// Check error
		if (responseCode != HttpURLConnection.HTTP_OK) {

			JSONObject data = (JSONObject) answer.get("data");
			String message = (String) data.get("message");
			Log.e("DFUUpdate", "Error : "+message);
			// The reported code comes from the JSON body, not the HTTP status.
			throw new DFUUpdateException("Error " + answer.get("code") + " : " + message);
		}
		else {

			// success
			Log.i("DFUUpdate", "Got the answer");
			return answer;
		}
	}
	
	/**
	 * Get the download url of zip corresponding to the arguments
	 * @param manufacturer
	 * @param model
	 * @return url where the zip can be downloaded by a GET request
	 */
	public String getZipFileUrl(String manufacturer, String model) throws DFUUpdateException {
		// First fetch the latest file id
		getLastUpdate(manufacturer, model);

		StringBuilder builder = new StringBuilder();
		builder.append(getRootUrl());
		builder.append("/files/");
		// If no release was found, this appends "null", giving ".../files/null".
		builder.append(fileId);

		return builder.toString();
	}
	
}

package com.ci123.pregnancywap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.webkit.CookieManager;

import com.ci123.pregnancywap.lazylist.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: the user preferences, the private files that hold the viewed-ids history
 * and the JSON caches, and the plain HTTP fetches.
 */
public class BaseActivity extends Activity {
	private static final String FILE_NAME = "yunqi_seleted_id.txt";

	/** The preferences file that SimpleService also reads; a missing key reads as "". */
	public String readSharedPreferences(String key) {
		return getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS).getString(key, "");
	}

	public void saveSharedPreferences(String key, String value) {
		getSharedPreferences("yunqi_user_info", Context.MODE_MULTI_PROCESS).edit().putString(key, value).commit();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** The uid cookie that the web login left for the login page, or "" when there is none. */
	public String getUserId_2() {
		String cookies = CookieManager.getInstance().getCookie(getString(R.string.login_url));
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("uid")) {
					return pair[1];
				}
			}
		}
		return "";
	}

	/** The body parsed as JSON on status 200, null on any failure. */
	public JSONObject HttpGetJsonData(String url) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return new JSONObject(EntityUtils.toString(response.getEntity()));
			}
		} catch (Exception e) {
		}
		return null;
	}

	public Bitmap getHttpBitmap(String url) {
		return ImageLoader.download(url);
	}

	/** Removes every space, tab, carriage return and line feed. */
	public String replaceBlank(String str) {
		return str == null ? "" : str.replaceAll("[ \t\r\n]", "");
	}

	public void save(String filename, String fileContent) {
		try {
			FileOutputStream outStream = openFileOutput(filename, Context.MODE_PRIVATE);
			outStream.write(fileContent.getBytes());
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads as navtop.ItemFragment does: null when the file is missing, otherwise the
	 * comma-separated pieces without the final one, the last 100 kept and written back.
	 */
	public String read(String filename) {
		try {
			String string = readFile(filename);
			String[] s = string.split(",");
			String string1 = "";
			int lastIndex = 0;
			if (s.length > 100) {
				lastIndex = s.length - 100;
				cleanFile(FILE_NAME);
			}
			for (int i = lastIndex; i < s.length - 1; i++) {
				if (i == 0) {
					string1 = s[i];
				} else {
					string1 = string1 + "," + s[i];
				}
			}
			if (lastIndex > 0) {
				save(FILE_NAME, string1 + ",");
			}
			return string1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Whole 3 KB buffers are copied, as ItemFragment reads: the padding after the text is the
	// final piece that read drops.
	private String readFile(String filename) throws IOException {
		FileInputStream inStream = openFileInput(filename);
		byte[] buffer = new byte[1024 * 3];
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		while (inStream.read(buffer) != -1) {
			byteArrayOutputStream.write(buffer, 0, buffer.length);
		}
		inStream.close();
		byteArrayOutputStream.close();
		return new String(byteArrayOutputStream.toByteArray());
	}

	private void cleanFile(String filename) {
		try {
			FileOutputStream outputStream = openFileOutput(filename, Context.MODE_WORLD_READABLE);
			outputStream.write("".getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	public void saveJsonData(String filename, JSONObject jsonObject) {
		if (jsonObject != null) {
			save(filename, jsonObject.toString());
		}
	}

	/** null when the file is missing or not valid JSON. */
	public JSONObject readJsonData(String filename) {
		try {
			return new JSONObject(readFile(filename));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

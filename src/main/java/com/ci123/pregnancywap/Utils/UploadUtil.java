package com.ci123.pregnancywap.Utils;

import com.ci123.pregnancywap.PostPublishNew;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The multipart upload that PostPublishNew.uploadFile writes: the reply as JSON, null on failure. */
public class UploadUtil {

	public static JSONObject upload(String url, Map<String, String> params, List<String> paths) {
		return PostPublishNew.uploadFile(url, params, paths);
	}

	public static JSONObject upload2(String url, Map<String, String> params, List<String> paths) {
		return upload(url, params, paths);
	}
}

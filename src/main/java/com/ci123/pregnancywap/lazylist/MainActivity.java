/*
 * An Activity that fetches a JSON post list over HTTP on a worker thread and shows it in a
 * ListView through LazyAdapter. The worker stores the parsed object in jsonobject and then posts a
 * Runnable to the UI thread, which reads the "data" array, copies its elements into a list and
 * sets the adapter with no selected ids. getServerJsonDataWithNoType does the blocking GET and
 * turns any failure into an empty object.
 */
package com.ci123.pregnancywap.lazylist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.ci123.pregnancywap.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    ListView list;
    LazyAdapter adapter;
    String url = "http://forum.example/ios/api/bbs_list.php?user_id=5&cid=2&qid=134";
    
    /**
     * Written on the worker before the UI Runnable is posted, and read only inside that Runnable.
     */
    JSONObject jsonobject  ;
    
    /**
     * The fetch runs on its own thread and the list is filled on the UI thread. getServerJsonDataWithNoType
     * never returns null, so only a missing "data" key can throw below.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_list);
        list=(ListView)findViewById(R.id.circle_list);
        
        new Thread(new Runnable() {
			public void run() {
		       	// 从服务端取得
				jsonobject = getServerJsonDataWithNoType(url);
				runOnUiThread(new Runnable() {
					public void run() {
						// 取出数组集合
						try {
							JSONArray jsArray = jsonobject.getJSONArray("data");
							List<JSONObject> dataObject = new ArrayList<JSONObject>();
							for (int i=0; i<jsArray.length(); i++) 
								dataObject.add((JSONObject) jsArray.opt(i));
							adapter = new LazyAdapter(MainActivity.this,dataObject,"");
							list.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
    }
   
    @Override
    public void onDestroy()
    {
    	list.setAdapter(null);
        super.onDestroy();
    }
    
 // 从服务器取得JSON数据
 	private JSONObject getServerJsonDataWithNoType(String url) {
 		// 首先生成一个HttpClient对象
 		HttpClient httpClient = new DefaultHttpClient();
 		// Lines are joined without their line breaks, which parsing tolerates since JSON needs no
 		// whitespace between tokens.
 		StringBuilder str = new StringBuilder();
 		// 生成HttpGet对象
 		HttpGet httpGet = new HttpGet(url);
 		JSONObject json;
 		try {
 			// 执行HttpGet对象发送请求，取得HttpResponse对象
 			HttpResponse httpRes = httpClient.execute(httpGet);

 			// 请求及响应成功，取得数据做处理
 			if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
 				// 首先取得资源
 				BufferedReader reader = new BufferedReader(new InputStreamReader(
 						httpRes.getEntity().getContent()));
 				// 循环读取数据
 				String line;
 				while ((line = reader.readLine()) != null) {
 					// 取出数据
 					str.append(line);
 				}
 				System.out.println("ok:"+str.toString());
 				try {
 					json = new JSONObject(str.toString());
 					System.out.println("\ufffd\ufffd\u0763\ufffd"+json);
 					return json;
 				} catch (JSONException e) {
 					System.out.println("error1"+ e.getLocalizedMessage());
 					e.printStackTrace();
 				}
 			} else {
 				System.out.println("error2 HttpGet Error");
 			}

 		} catch (Exception e1) {
 			// 异常错误会走这里
 			System.out.println("error3 Exception");
 		} finally {
 			// The connection manager is shut down on every path, including the early return of
 			// parsed JSON.
 			httpClient.getConnectionManager().shutdown();
 		}

 		// Reached on a non-200 status, a body that fails to parse, or any exception during the
 		// request.
 		json = new JSONObject();
 		return json;
 	}
}

/*
 * Tracks the game's pending HTTP requests and system notifications under ids drawn from one shared
 * counter, and converts between org.json values and script values. Requests are listed before they
 * start, and CommonDelegate later reports each one to the script through engine.callfunc with (id,
 * status, result, param) before dropping it from the list. Notification callbacks stay listed
 * until popNotitification takes them by id, and the constructor publishes the manager in
 * ResumeGameService.manager for that purpose. The static helpers turn JSON objects into HashMaps,
 * arrays into Vectors, numbers and booleans into Integers and strings into UTF-8 byte arrays, and
 * convert back for jsonDumps and URI encoding.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {
	
	private static final byte[] EMPTY_BYTES	= new byte[0];
	
	/**
	 * Requests waiting for a delegate report; an entry leaves on cancel, failure or finish, and
	 * reports for requests no longer listed are ignored.
	 */
	private ArrayList<GameHttpUrlRequest> requests;
	private CommonDelegate commonDelegate;
	/**
	 * Receives result callbacks through callfunc and the pending callbacks and params through
	 * touchobj.
	 */
	GameEngine engine;
	
	public GameHttpRequestManager(GameEngine gameEngine) {
		requests = new ArrayList<GameHttpUrlRequest>(10);
		commonDelegate = new CommonDelegate();
		engine = gameEngine;
		notifications = new ArrayList<NotificationCallback>(10);
		// Static assignment, so the most recently constructed manager is the one ResumeGameService
		// sees.
		ResumeGameService.manager = this;
	}
	
	/**
	 * Linear search by id; the entry is removed, so each callback can be popped only once, and
	 * null comes back for unknown or already popped ids.
	 */
	public synchronized NotificationCallback popNotitification(int id) {
		for(int i=0;i<notifications.size();i++) {
			NotificationCallback r = notifications.get(i);
			if(r.id==id) {
				return notifications.remove(i);
			}
		}
		return null;
	}
	
	
	private ArrayList<NotificationCallback> notifications;
	/**
	 * Shared by requests and notifications, so within one manager the two never reuse each other's
	 * ids; the first id handed out is 1, which leaves 0 free to mean failure in addNotification.
	 */
	int requestCount = 0;
	
	/**
	 * Icon 1 and 2 select their own drawables and any other value the third; returns the new id,
	 * or 0 if anything throws, in which case the counter has still advanced and the callback may
	 * already be listed.
	 */
	public synchronized int addNotification(String title,String text,int defaults,int icon,ObjNative callback,Object data) {
		try {
			requestCount++;
			Notification n = new Notification();
			if(icon==1) {
				n.icon = RR.drawableID("ppy_notification_i", false);
			}else if(icon==2) {
				n.icon = RR.drawableID("ppy_notification_e", false);
			}else {
				n.icon = RR.drawableID("ppy_notification_s", false);
			}
			n.when = System.currentTimeMillis();
			
			// defaults goes in unchanged. Notification.DEFAULT_ALL (-1) includes lights.
			n.defaults = defaults;
	
			// Auto-cancel clears the notification from the bar once it is tapped.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// For example defaults 4 (DEFAULT_LIGHTS) sets FLAG_SHOW_LIGHTS, while defaults 1
			// (DEFAULT_SOUND) alone does not.
			if(((defaults & Notification.DEFAULT_LIGHTS) > 0) || n.defaults == Notification.DEFAULT_ALL) {  
				n.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			
			NotificationCallback cb = new NotificationCallback();
			cb.id = requestCount;
			cb.func = callback;
			cb.param = data;
			notifications.add(cb);
			
			Intent intent = new Intent(Papaya.getApplicationContext(), ResumeGameService.class);
            // Intent.filterEquals compares the data URI but not the extras. A distinct URI per
            // notification id therefore keeps FLAG_UPDATE_CURRENT with request code 0 from
            // overwriting the "notification_id" of an earlier notification.
            intent.setData(Uri.parse("test://"+cb.id));
            intent.putExtra("notification_id", cb.id);
            PendingIntent contentIntent = PendingIntent.getService(Papaya.getApplicationContext(),0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(Papaya.getApplicationContext(), title, text, contentIntent);

			NotificationManager nm = (NotificationManager)Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is posted under the callback id, so one number names both the
			// visible notification and its listed callback.
			nm.notify(cb.id, n);
			
			
			return cb.id;
		} catch (Exception e) {
			LogUtils.w(e, "failed in showNotification");
		}
		return 0;
	}
	
	/**
	 * Starts a POST request.
	 * @return id of the new request
	 */
	public synchronized int addPost(String url, boolean parseJson, ObjNative callbackFunc,Object param,int timeout,Object extra) {
		// The request is listed before it starts, so the delegate's contains check finds it when
		// the connection reports.
		requestCount++;
		GameHttpPostRequest r = new GameHttpPostRequest(requestCount, WebUtils.createURL(url), parseJson, callbackFunc,param,timeout,extra);
		r.setDelegate(commonDelegate);
		requests.add(r);
		// On the main thread the request starts at once; otherwise the start is posted to the
		// handler thread and the id is returned before the request has begun.
		if(ViewUtils.isMainThread()) {
			r.start(false);
		}else {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					r.start(false);
				}
			});
		}
		return r.id;
	}
	
	/**
	 * Starts a GET request.
	 * @return id of the new request
	 */
	public synchronized int add(String url, boolean parseJson, ObjNative callbackFunc) {
		requestCount++;
		GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), parseJson, callbackFunc);
		r.setDelegate(commonDelegate);
		requests.add(r);
		if(ViewUtils.isMainThread()) {
			r.start(false);
		}else {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					r.start(false);
				}
			});
		}
		return r.id;
	}
	
	/**
	 * Same flow as the plain GET; param is handed back as the fourth callback argument and is also
	 * passed to touchobj while the request is pending.
	 */
	public synchronized int add(String url, boolean parseJson, ObjNative callbackFunc,int timeout,Object param) {
		requestCount++;
		GameHttpUrlRequest r = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), parseJson, callbackFunc,timeout,param);
		r.setDelegate(commonDelegate);
		requests.add(r);
		if(ViewUtils.isMainThread()) {
			r.start(false);
		}else {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					r.start(false);
				}
			});
		}
		return r.id;
	}
	
	/**
	 * Linear scan; null once the request has been cancelled, has failed or has finished.
	 */
	public synchronized GameHttpUrlRequest find(int id) {
		for(int i=0;i<requests.size();i++) {
			if(requests.get(i).id==id) {
				return requests.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Removing the request means any later delegate report for it finds it absent and calls no
	 * script function; unknown ids return false.
	 */
	public synchronized boolean cancel(int id) {
		GameHttpUrlRequest r = find(id);
		if(r!=null) {
			r.cancel();
			requests.remove(r);
			return true;
		}
		return false;
	}
	
	/**
	 * Walks every pending request and passes its non-null callback and param to engine.touchobj.
	 */
	public synchronized void touchCallbacks() {
		for(int i=0;i<requests.size();i++) {
			GameHttpUrlRequest r = requests.get(i);
			if(r.func!=null) {
				engine.touchobj(r.func);
			}
			if(r.param!=null) {
				engine.touchobj(r.param);
			}
		}
	}
	
	/**
	 * One instance serves all requests; status 0 with a null result means failure, and status 1
	 * carries the body as raw bytes or as converted JSON.
	 */
	private class CommonDelegate implements UrlConnection.Delegate {

		@Override
		public void connectionFailed(UrlConnection connection, int statusCode) {
			try {
				GameHttpUrlRequest r = (GameHttpUrlRequest) connection.getRequest();
				synchronized (GameHttpRequestManager.this) {
					// The contains check followed by removal under the manager's lock limits each
					// request to at most one callback.
					if (requests.contains(r)) {
						if (r.func != null) {
							engine.callfunc(r.func, new Object[]{r.id,0,null,r.param});
						}
						requests.remove(r);
					}
				}
			} catch (Exception e) {
				LogUtils.w("Failed to invoke request failed callback: " + e);
			}
		}

		@Override
		public synchronized  void connectionFinished(UrlConnection connection) {
			try {
				GameHttpUrlRequest r = (GameHttpUrlRequest) connection.getRequest();
				synchronized (GameHttpRequestManager.this) {
					if (requests.contains(r)) {
						if (r.func != null) {
							final byte[] data = connection.getData();
							
							// A body that fails to parse yields a null result while the status
							// stays 1.
							if(r.json) {
								Object json = jsonString2java(IOUtils.decodeData(data, "UTF-8"));
								engine.callfunc(r.func, new Object[]{r.id,1,json,r.param});
							}else {
								engine.callfunc(r.func, new Object[]{r.id,1,data,r.param});
							}
						}
						requests.remove(r);
					}
				}
			} catch (Exception e) {
				LogUtils.w("Failed to invoke request callback: " + e);
			}
		}
		
	}
	
	/**
	 * Chooses the parser by the first non-blank character and wraps scalars in an array so
	 * JSONArray can read them, e.g. "42" becomes "[42]" and then Integer 42; a parse failure or
	 * null content is logged and returns null.
	 */
	public static Object jsonString2java(String content) {
		Object json = null;
		try {
			String s = content.trim();
			if (s.startsWith("{")) {
				json = json2java(new JSONObject(s));
			} else if (s.startsWith("[")) {
				json = json2java(new JSONArray(s));
			} else {
				s = "[" + s + "]";
				json = json2java(new JSONArray(s).opt(0));
			}
		} catch (Exception e) {
			LogUtils.w("Failed to convert json to script object: " + e);
		}
		return json;
	}
	
	/**
	 * List becomes JSONArray, Map becomes JSONObject with keys decoded from UTF-8, byte[] becomes
	 * String, null becomes JSONObject.NULL, and anything else passes through; a map entry that
	 * throws is printed and left out.
	 */
	public static Object java2jsonValue(Object o) {
		Object ret = o;
		if(o instanceof List) {
			ret = new JSONArray();
			List l = (List)o;
			Object[] d = l.toArray();
			for(Object t : d) {
				((JSONArray)ret).put(java2jsonValue(t));
			}
		}else if(o instanceof Map) {
			ret = new JSONObject();
			Map m = (Map)o;
			Object[] keys = m.keySet().toArray();
			for(Object k : keys) {
				Object v = m.get(k);
				try {
					v = java2jsonValue(v);
					
					((JSONObject)ret).put(LangUtils.utf8_decode(k), v);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if (o instanceof byte[]) {
			ret = LangUtils.utf8_decode(o);
		}else if(o==null) {
			ret = JSONObject.NULL;
		}
		
		return ret;
		
	}
	
	/** Convert a json object to script object. */
	public static Object json2java(Object json) {
		// Recursive; numbers are truncated to int, so 3.9 gives 3, booleans become 1 or 0, JSON
		// null becomes Java null, and object keys and string values become UTF-8 byte arrays.
		Object o = json;
		if (json instanceof JSONObject) {
			JSONObject jo = (JSONObject) json;
			HashMap<Object, Object> table = new HashMap<Object, Object>(jo.length());
			o = table;
			JSONArray keys = jo.names();
			if (keys != null) {
				for (int i = 0; i < keys.length(); i++) {
					String k = keys.optString(i);
					table.put(LangUtils.utf8_encode(k), json2java(jo.opt(k)));
				}
			}
		} else if (json instanceof JSONArray) {
			JSONArray ja = (JSONArray) json;
			Vector<Object> vector = new Vector<Object>(ja.length());
			for (int i = 0; i < ja.length(); i++)
				vector.add(json2java(ja.opt(i)));
			o = vector;
		}else if(json instanceof Number){
			o = Integer.valueOf(((Number)json).intValue());
		}else if(json==JSONObject.NULL){
			o = null;
		}else if(json instanceof Boolean) {
			o = Integer.valueOf(((Boolean) json) ? 1 : 0);
		}else if (json instanceof String) { 
			o = LangUtils.utf8_encode((String)json);
		}
		return o;
	}

	/**
	 * JSONObject.NULL equals null, so it prints "null" as well; values of any type not listed are
	 * quoted from their toString.
	 */
	public static String valueToString(Object value) throws JSONException {
		if (value == null || value.equals(null)) {
			return "null";
		}
		if (value instanceof Number) {
			return JSONObject.numberToString((Number) value);
		}
		if (value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof JSONObject) {
			return value.toString();
		}
		if (value instanceof JSONArray) {
			return value.toString();
		}
		return JSONObject.quote(value.toString());
	}
	
	/**
	 * Any exception yields "", so an empty result means conversion failed; a map of key "a" to the
	 * bytes of "x" dumps as {"a":"x"}.
	 */
	public static String jsonDumps(Object o) {
		String ret = "";
		try {
			ret = GameHttpRequestManager.valueToString(GameHttpRequestManager.java2jsonValue(o));
		}catch (Exception e) {
		}
		return ret;
	}
	
	
	/**
	 * Byte arrays are decoded from UTF-8 and then percent-encoded; a map becomes key=value pairs
	 * in its iteration order with both sides encoded recursively, so a null value appears as the
	 * text "null".
	 */
	public static String uri_encode(Object o) {
		if(o==null) return null;
		if(o instanceof byte[]) return Uri.encode(LangUtils.utf8_decode(o));
		if(o instanceof Map) {
			Map t = (Map)o;
			StringBuilder b = new StringBuilder();
			int i=0;
			for(Object key : t.keySet()) {
				b.append(uri_encode(key)).append('=').append(uri_encode(t.get(key)));
				// i counts pairs already written, so with two entries only the first is followed
				// by '&'.
				if(i<t.size()-1) b.append('&');
				i++;
			}
			return b.toString();
		}
		return Uri.encode(o.toString());
	}
	
	/**
	 * Byte arrays are decoded from UTF-8 first; any other value, maps included, is decoded from
	 * its toString.
	 */
	public static String uri_decode(Object o) {
		if(o==null) return null;
		if(o instanceof byte[]) return Uri.decode(LangUtils.utf8_decode(o));
		return Uri.decode(o.toString());
	}
	
	
}

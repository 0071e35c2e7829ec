/*
 * Runs a payment flow for one order and keeps a list of recent order codes for each CP/game pair
 * in RmsAdapter storage. startPay copies the order fields into static fields. startToPay then
 * launches HolybladeActivity and blocks the calling thread in sleep until close() sets isPayEnd,
 * and returns the static isPayOk and resultInfo as JSON text. Order codes are kept as a JSON array
 * under the key "sdk"+cpId+gameId, which addOrder caps at 20 entries. getUnfinshOrders asks the
 * server whether each stored code is paid, then calls removeAll on the store.
 */
package com.ixtevik.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxteVikClient {

	/** 商家订单号 */
	protected static String orderCode_ = "";
	/** 价格 */
	protected static int price_ = 0;
	/** 商家的ID */
	protected static String bossId_ = "";
	/** 异步通知路径 */
	protected static String notifyUrl_ = "";
	/** 游戏扩展参数 */
	protected static String gameExtend;
	/** 商品描述 */
	protected static String productInfo_ = "";
	/** CP的ID */
	protected static String cpId_ = "";
	/** 游戏ID */
	protected static String gameId_ = "";
	/** 用户ID */
	protected static String userId_ = "";

	/**
	 * Every order-list read and write goes through this singleton with the key "sdk"+cpId+gameId.
	 */
	private static RmsAdapter sdkRms = RmsAdapter.getInstance();
	protected static Activity rmsActivity;

	/**
	 * Only close() sets this true; startPay and sleep reset it to false, and sleep polls it.
	 */
	protected static boolean isPayEnd = false;
	protected static boolean isPayOk = false;
	/**
	 * 返回结果信息
	 */
	protected static String resultInfo = "";

	/**
	 * startActivity returns at once, so the real wait is in sleep, and the result is whatever the
	 * payment screens left in the statics when close() ran. For example, after NextScreen closes,
	 * payResult is "false" and payResultInfo holds its fixed text. The caller must not be the UI
	 * thread, because blocking that thread would stop the activity from ever starting.
	 */
	protected static String startToPay(Activity activity) {
		isPayOk = false;
		resultInfo = "";
		System.out.println("begin start HolybladeActivity");
		HolybladeActivity.stage = HolybladeActivity.STAGE_PAY;
		Intent intent = new Intent(activity, HolybladeActivity.class);
		activity.startActivity(intent);
		System.out.println("has started HolybladeActivity");
		IxteVikClient.sleep(100);
		JSONObject jo = new JSONObject();
		try {
			jo.put("payResult", isPayOk ? "true" : "false");
			jo.put("payResultInfo", resultInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	/**
	 * Returns the stored JSON array text as the store gives it; every caller treats both null and
	 * "" as an empty list.
	 */
	protected static String getCurrentOrders(String cpId, String gameId) {
		return sdkRms.getString("sdk" + cpId + gameId, 0);
	}

	/**
	 * Uses cpId_/gameId_ from the last startPay, not parameters. Every entry equal to order is
	 * dropped, so ["a","b","a"] minus "a" is saved as ["b"]. If nothing is stored this returns
	 * without writing, and if the JSON fails to parse nothing is written.
	 */
	protected static void delectedOrder(String order) {
		String current = sdkRms.getString("sdk" + cpId_ + gameId_, 0);
		if (current == null || current.equals("")) {
			return;
		}
		JSONArray ja;
		try {
			ja = new JSONArray(current);
			Vector<String> cur = new Vector<String>();
			for (int i = 0; i < ja.length(); i++) {
				if (ja.getString(i).equals(order)) {
					continue;
				} else {
					cur.addElement(ja.getString(i));
				}
			}
			JSONArray ja1 = new JSONArray();
			for (int i = 0; i < cur.size(); i++) {
				ja1.put(cur.elementAt(i));
			}
			sdkRms.put("sdk" + cpId_ + gameId_, ja1.toString(), 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if order is already stored. Otherwise it appends order, keeping at most 20
	 * codes: with c1..c20 stored, adding c21 saves c2..c21.
	 */
	protected static void addOrder(String order) {
		String current = sdkRms.getString("sdk" + cpId_ + gameId_, 0);
		JSONArray jo = null;
		if (current == null || current.equals("")) {
			jo = new JSONArray();
		} else {
			try {
				jo = new JSONArray(current);
				for (int i = 0; i < jo.length(); i++) {
					if (jo.getString(i).equals(order)) {
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (jo.length() >= 20) {
			Vector<String> vec = new Vector<String>();
			for (int i = 0; i < jo.length(); i++) {
				try {
					vec.addElement(jo.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// New codes are always appended at the end, so index 0 is the oldest.
			vec.removeElementAt(0);
			vec.addElement(order);
			JSONArray ja = new JSONArray();
			for (int i = 0; i < vec.size(); i++) {
				ja.put(vec.elementAt(i));
			}

			sdkRms.put("sdk" + cpId_ + gameId_, ja.toString(), 0);
		} else {
			jo.put(order);
			sdkRms.put("sdk" + cpId_ + gameId_, jo.toString(), 0);
		}
	}


	/**
	 * Launches and blocks like startToPay, but in STAGE_NETX, and returns no result.
	 */
	protected static void showNext(Activity activity) {
		HolybladeActivity.stage = HolybladeActivity.STAGE_NETX;
		Intent intent = new Intent(activity, HolybladeActivity.class);
		activity.startActivity(intent);
		IxteVikClient.sleep(100);
	}

	/**
	 * Makes a blocking server call on the calling thread. Each doSend wait lasts up to about 10 s,
	 * and a failed response counts as unpaid.
	 */
	public static boolean getOrderResult(String order) {
		NetHander st = new NetHander();
		return st.getOrderResult(order);
	}
	/**
	 * Makes one server round trip for each stored code and returns, as JSON array text, only the
	 * codes the server reports as paid. A missing or empty list returns "[]" and leaves the store
	 * untouched. Otherwise removeAll runs after the checks even when some codes were unpaid or the
	 * JSON failed part way.
	 */
	public static String getUnfinshOrders(Activity activity,String cpId, String gameId) {
		rmsActivity=activity;
		JSONArray ret = new JSONArray();
		String current = getCurrentOrders(cpId, gameId);
		if (current == null || current.equals("")) {
			return ret.toString();
		} else {
			JSONArray ja = null;
			boolean isPaid = false;
			try {
				ja = new JSONArray(current);
				for (int i = 0; i < ja.length(); i++) {
					isPaid = IxteVikClient.getOrderResult(ja.getString(i));
					if (isPaid) {
						ret.put(ja.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sdkRms.removeAll();
		}
		return ret.toString();
	}
	


	/** 阻塞等待，直至支付流程结束（isPayEnd 被置为 true） */
	protected static void sleep(long time) {
		// Polls every 100 ms and returns only after close() sets isPayEnd. An interrupt is printed
		// and the loop keeps going.
		isPayEnd = false;
		while (!isPayEnd) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Public entry point that blocks until the payment screens call close(), then returns
	 * startToPay's JSON. Every call overwrites the order statics that the screens and the
	 * order-list methods read.
	 */
	public static String startPay(Activity activity, String orderCode,
			int price, String bossId, String notifyUrl, String productInfo,
			String cpId, String gameId, String userId,
			HashMap<String, String> info, String extend) {
		System.out.println("enter start pay!!!");
		// Only the first activity seen is kept; later calls leave rmsActivity unchanged.
		if (rmsActivity == null) {
			rmsActivity = activity;
		}
		if (activity == null) {
			System.out.println("activity= null!!");
		}
		HolybladeView.isExit = false;
		isPayEnd = false;
		orderCode_ = orderCode;
		price_ = price;
		bossId_ = bossId;
		notifyUrl_ = notifyUrl;
		gameExtend = extend;
		productInfo_ = productInfo;
		cpId_ = cpId;
		gameId_ = gameId;
		userId_ = userId;
		return startToPay(activity);
	}

	/**
	 * The payment screens call this to end the flow: it sets the view's exit flag and releases the
	 * thread blocked in sleep.
	 */
	protected static void close() {
		HolybladeView.isExit = true;
		isPayEnd=true;
	}

}

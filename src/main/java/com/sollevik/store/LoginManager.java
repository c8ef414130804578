/*
 * Runs the login cycle as a state machine advanced from tick. From the default state, update
 * starts an ATLogin task with the market's sid, MAC address and SN, then waits in the login state
 * until a LoginListener callback arrives. A success copies the returned app, token, garten and
 * first class into the market and moves to normal. A failure moves to the failed state, and update
 * retries from there once triLogin passes. In the normal state triCheckState paces a check of
 * market.isLogin, and a lost login sends the cycle back to the default state.
 */
package com.sollevik.store;

import com.lorrotra.store.family.AppsMarket;
import com.sollevik.core.Ticker;
import com.sollevik.core.Trigger;
import com.sollevik.store.work.ATLogin;
import com.sollevik.store.work.LoginListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *@note  : 登录管理
 */
public class LoginManager extends Ticker implements LoginListener {
	/** 未登录*/
	public final static int STATE_DEFAULT = 0x00;
	/** 正在登录 */
	public final static int STATE_LOGIN = 0x01;
	/** 登录失败 */
	public final static int STATE_LOGIN_FAILED = 0x02;
	/** 正常 */
	public final static int STATE_NORMAL = 0x03;
	/** 网络异常 */
	public final static int STATE_DISCONNECT = 0x04;
	
	
	/** 当前状态 */
	private int state;
	/** 当前尝试次数 */
	private int attempt;
	/** 消息 */
	private String errMsg;
	/** 登录任务 */
	private ATLogin loginTask;
	/** 间隔触发器 */
	private Trigger triLogin;
	/** 状态检测触发器 */
	private Trigger triCheckState;
	/** 主控引擎 */
	private AppsMarket market;
	
	public LoginManager(AppsMarket mk) {
		this.market = mk;
		this.state = STATE_DEFAULT;
		this.attempt = 0;
		loginTask = new ATLogin(this);
		triLogin = new Trigger(3000);
		triCheckState = new Trigger(1000);
	}
	
	
	/* (non-Javadoc)
	 * @see com.sollevik.core.Ticker#tick(long, long)
	 */
	@Override
	public void tick(long clock, long loopCost) throws Exception {
		
		update(clock, loopCost);
		
	}
	public void update(long clock, long loopCost) {
		switch (state) {
		case STATE_DEFAULT://默认状态
			// The count restarts only here, so retries from the failed state keep adding up until
			// the login is lost and the cycle starts over.
			attempt = 0;
			attemptLogin();
			// No case handles the login state, so update does nothing more until onLoginSuccess or
			// onLoginFailure changes it.
			setState(STATE_LOGIN);
			break;
		case STATE_LOGIN_FAILED://失败状态
			if(triLogin.test(loopCost)) {
				attemptLogin();
				setState(STATE_LOGIN);//重新登录
			}
			break;
		case STATE_NORMAL://正常状态
			if(triCheckState.test(loopCost) && !market.isLogin())
				setState(STATE_DEFAULT);
			break;
		}
	}
	private void setState(int state) {
		this.state = state;
	}
	/**
	 * 登录
	 */
	private void attemptLogin() {
		String sid = market.sid();
		String k_mac = market.getMacAddress();
		String k_sn = market.getSN();
		loginTask.execute(sid, k_mac, k_sn);//执行登录任务
		attempt++;
		// Resetting triLogin after each attempt restarts the wait that update tests before the
		// next retry.
		triLogin.reset();
	}
	
	@Override
	public void onLoginSuccess(JSONObject obj) {
		boolean isSuccess = false;
		try {
			JSONObject data = obj.getJSONObject("obj");
			String app_id = data.getString("app_id");
			String token_id = data.getString("token_id");
			String garten_name = data.getString("garten_name");
			JSONArray class_ids = data.getJSONArray("class_ids");
			JSONArray class_names = data.getJSONArray("class_names");
			// Only the first entry of class_ids and class_names is kept; an empty array or any
			// missing key throws, and the login counts as failed.
			String class_id = class_ids.getString(0);
			String class_name = class_names.getString(0);
			market.setAppId(app_id);
			market.setTokenId(token_id);
			market.setGartenName(garten_name);
			market.setClassId(class_id);
			market.setClassName(class_name);
			isSuccess = true;//成功
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// In this branch the market is cleared and observers are not told, so they hear only of
		// responses that parsed or that arrived as failures.
		if (!isSuccess) {
			market.clear();//失败清理数据
			setState(STATE_LOGIN_FAILED);//登录失败 (如果网络异常将尝试再次登录)
		}else {
			setState(STATE_NORMAL);//登录成功
			market.notifyLoginObservers(obj);//通知所有监听者登录的结果(成功或失败)
		}
	}
	@Override
	public void onLoginFailure(JSONObject obj) {
		try {
			// A response without msg leaves errMsg holding whatever it held before.
			errMsg = obj.getString("msg");
		} catch (Exception e) {
		}
		setState(STATE_LOGIN_FAILED);
		market.notifyLoginObservers(obj);
	}
	/**
	 * @return 当前重试次数
	 */
	public int getAttempt() {
		return attempt;
	}
	
	/**
	 * @return 获取状态
	 */
	public int getState() {
		return state;
	}
	/**
	 * @return 获取错误信息
	 */
	public String getErrMsg() {
		return errMsg;
	}
}

package com.sellerio.tosb.sdk;

import android.app.Application;
import android.content.Context;

import com.sellerio.tosb.sdk.impl.StateType;

import e.CallContext;

import g.StartRequest;
import g.StopRequest;

public class TOSBOpenApi {

	public static void init(Application application) {
		a.Initializer.init(application);
	}

	/**
	 * 进入Activity
	 * 
	 * @param activity
	 *            当前的Activity
	 * @param act
	 *            Activity的名字，如：ALActivity
	 * @param description
	 *            描述信息，可以为空
	 * @param resultCallBack
	 *            获得服务端返回数据的回调
	 */
	public static void start(Context activity, String act, String description, TOSBOpenApiCallBack resultCallBack) {
		// The short form reports the state as UNKNOWN and passes empty strings for the background
		// and source Activity names.
		start(activity, act, description, StateType.UNKNOWN, "", "", resultCallBack);
	}

	/**
	 * 进入Activity
	 * 
	 * @param activity
	 *            当前的Activity
	 * @param act
	 *            Activity的名字，如：ALActivity
	 * @param description
	 *            描述信息，可以为空
	 * @param stateType
	 *            页面加载状态, 参考 StateType
	 * @param backgroundActivity
	 *            跳到新的Activity，那么之前的Activity将变为后台
	 * @param fromActivity
	 *            这次Activity是从哪个Activity启动的
	 * @param resultCallBack
	 *            获得服务端返回数据的回调
	 */
	public static void start(Context activity, String act, String description, StateType stateType, String backgroundActivity,
			String fromActivity, TOSBOpenApiCallBack resultCallBack) {
		// stateType must not be null, since getRealState is called on it before the request is
		// built.
		StartRequest startRequest = new StartRequest(activity, act, description, stateType.getRealState(),
				backgroundActivity, fromActivity, resultCallBack);
		startRequest.execute(new CallContext(activity));
	}

	/**
	 * 离开Activity
	 * 
	 * @param activity
	 *            当前的Activity
	 * @param act
	 *            Activity的名字，如：ALActivity
	 * @param description
	 *            描述信息，可以为空
	 * @param resultCallBack
	 *            获得服务端返回数据的回调
	 */
	public static void stop(Context activity, String act, String description, TOSBOpenApiCallBack resultCallBack) {
		// Same defaults as the short start overload: UNKNOWN state and empty background and source
		// names.
		stop(activity, act, description, StateType.UNKNOWN, "", "", resultCallBack);
	}

	/**
	 * 离开Activity
	 * 
	 * @param activity
	 *            当前的Activity
	 * @param act
	 *            Activity的名字，如：ALActivity
	 * @param description
	 *            描述信息，可以为空
	 * @param stateType
	 *            页面加载状态, 参考 StateType
	 * @param backgroundActivity
	 *            跳到新的Activity，那么之前的Activity将变为后台
	 * @param fromActivity
	 *            这次Activity是从哪个Activity启动的
	 * @param resultCallBack
	 *            获得服务端返回数据的回调
	 */
	public static void stop(Context activity, String act, String description, StateType stateType, String backgroundActivity,
			String fromActivity, TOSBOpenApiCallBack resultCallBack) {
		StopRequest stopRequest = new StopRequest(activity, act, description, stateType.getRealState(), backgroundActivity,
				fromActivity, resultCallBack);
		stopRequest.execute(new CallContext(activity));
	}

	/**
	 * 配置appId，security
	 */
	public static void configAppIdAndSecurity(String appId, String security) {
		// These are static fields, so each call replaces the values for every later request.
		d.Settings.appId = appId;
		d.Settings.security = security;
	}

	/**
	 * 环境设置
	 * 
	 * @param type
	 *            仅支持(test 和 release) 两种模式
	 */
	public static void configEnvironment(String type) {
		// Only the exact, case-sensitive string "release" selects release mode. Null, "test",
		// "Release" or any typo all fall back to non-release. Calling equals on the literal keeps
		// a null type from throwing.
		d.Settings.release = "release".equals(type);
	}

	/**
	 * 配置 appId, security 和 环境参数
	 * 
	 * @param type
	 *            仅支持(test 和 release) 两种模式
	 */
	public static void config(String appId, String security, String type) {
		configAppIdAndSecurity(appId, security);
		configEnvironment(type);
	}
}

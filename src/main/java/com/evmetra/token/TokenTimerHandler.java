/*
 * Keeps a shared token refreshed in the background. init starts a Timer that runs GetTokenTask one
 * second later and then every tokenUpdateTime seconds. Each run polls the TokenHandler until it
 * returns a non-null token, then stores it in the volatile token field. Readers call getToken or
 * getTokenURLEncode, which spin until a first token has been stored. setTokenHandler must be
 * called before the first run, an interval change only affects a timer started after it, and
 * destory stops the refresh but keeps the last token.
 */
package com.evmetra.token;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存Token。
 * 使用Timer定期获取Token。
 *
 */
public final class TokenTimerHandler {

	private Logger myLogger = LoggerFactory.getLogger(TokenTimerHandler.class);
	/** Token 保存位置 */
	private volatile String token = null;
	/**Token生成器*/
	private TokenHandler tokenHandler;

	/** Token reload 时间，定时获取新token时间。 单位为秒。 */
	private Long tokenUpdateTime = 60 * 15L;
	/** Token对定时器，在初始化的时候创建，在资源销毁的时候释放。 */
	private Timer tokenTimer = null;
	/** Token快速获取间隔。 在Timer启动后，快速获取Token，直到获得新Token。 单位为秒，不得大于60秒 */
	private Long tokenUpdateFastTime = 15L; // 15 seconds

	public Long getTokenUpdateTime() {
		myLogger.debug("getTokenUpdateTime :" + tokenUpdateTime);
		return tokenUpdateTime;
	}

	public void setTokenUpdateTime(Long tokenUpdateTime) {
		// Only values from 531 to 1201 seconds are accepted; anything else is logged and the
		// current value, 900 by default, stays.
		if (tokenUpdateTime > 530L && tokenUpdateTime <= 1201L) {
			this.tokenUpdateTime = tokenUpdateTime;
			myLogger.debug("setTokenUpdateTime :" + this.tokenUpdateTime);

		} else {
			myLogger.error("Please set tokenUpdateTime in 10 to 20 min !");
		}
	}

	public Long getTokenUpdateFastTime() {
		myLogger.debug("getTokenUpdateFastTime :" + tokenUpdateFastTime);
		return tokenUpdateFastTime;
	}

	public void setTokenUpdateFastTime(Long tokenUpdateFastTime) {
		if (tokenUpdateFastTime > 0 && tokenUpdateFastTime < 61) {
			this.tokenUpdateFastTime = tokenUpdateFastTime;
			myLogger.debug("setTokenUpdateFastTime :" + this.tokenUpdateFastTime);
		} else {
			myLogger.error("Please set TokenUpdateFastTime in 1 to 60 second !");
		}
	}

	public TokenHandler getTokenHandler() {
		return tokenHandler;
	}

	public void setTokenHandler(TokenHandler tokenHandler) {
		this.tokenHandler = tokenHandler;
	}

	public String getToken() {
		// 阻塞,等待token加载
		while (token == null) {
			Thread.yield();
		}
		return token;
	}
	/**
	 * 获得转码后的Token 
	 */
	public  String getTokenURLEncode(){
		try{
			return URLEncoder.encode(getToken(),"UTF-8");
		}catch(Exception ex){
			myLogger.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}

	public synchronized void init() {
		if (tokenTimer == null) {
			tokenTimer = new Timer();
			// The period is in milliseconds, so the default 900 seconds gives 900000.
			tokenTimer.scheduleAtFixedRate(new GetTokenTask(),
										   1*1000L, 
										   tokenUpdateTime * 1000);
		}
	}

	public synchronized void destory() {
		if (tokenTimer != null) {
			tokenTimer.cancel();
			tokenTimer = null;
		}
	}
	/**
	 * 获得Token信息
	 */
	public TokenInfo getTokenInfo(){
		try {
			TokenInfo tokenInfo=new TokenInfo();
			tokenInfo.setAmHost(this.tokenHandler.getAmHost());
			return tokenInfo;
		} catch (MalformedURLException ex) {
			myLogger.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}
	class GetTokenTask extends TimerTask {
		@Override
		public void run() {
			try {
				String tempToken = null;

				// The sleep follows every attempt, including the successful one, so a refresh
				// takes at least tokenUpdateFastTime seconds.
				while (tempToken == null) {
					myLogger.debug("ready to get new token!");
					tempToken = tokenHandler.getToken();
					myLogger.debug("get new token! " + tempToken);
					// 每次获取后等待 tokenUpdateFastTime 秒；获得Token后退出循环
					Thread.sleep(tokenUpdateFastTime * 1000);
				}
				myLogger.debug("change to new token : " + tempToken);
				token = tempToken;
			} catch (Exception ex) {
				// On failure the previous token stays in place until the next scheduled run.
				myLogger.error(ex.getLocalizedMessage(), ex);
			}
		}

	}

}

/*
 * On the IntentService's worker thread, registers with GCM using Plugin's sender ID, then reads
 * the registration ID back. An ID is stored in Plugin.m_tokenId and reported through
 * Plugin.callBack with code 0. Empty text or any exception reports code 1 with empty text.
 */
package com.obririx.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

/**
 * ＧＣＭ登録サービス。Plugin の senderId で登録ＩＤを取得し、Plugin.m_tokenId に保持して
 * Unity に {"function":"register","return":0,"result":登録ＩＤ} を返す。失敗時は return 1。
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			GCMRegistrar.register(this, Plugin.getInstance().getSenderId());
			String registrationId = GCMRegistrar.getRegistrationId(this);
			if (registrationId.equals("")) {
				Plugin.callBack("register", 1, "");
				return;
			}
			Plugin.m_tokenId = registrationId;
			Plugin.callBack("register", 0, registrationId);
		} catch (Exception e) {
			Logger.e("register error " + e.getMessage());
			Plugin.callBack("register", 1, "");
		}
	}
}

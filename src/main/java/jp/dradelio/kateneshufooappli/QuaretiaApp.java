/*
 * Application subclass that keeps itself in a static field, so code without a Context can get one
 * through getInstance; that field is null until onCreate runs.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Application;

import jp.dradelio.kateneshufooappli.util.LoginManager;

/**
 * アプリケーションクラス（マニフェストで指定）。Contextが要る所からgetInstance()で使う。
 */
public class QuaretiaApp extends Application {

	private static QuaretiaApp sInstance;

	public static QuaretiaApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// LoginManager.getInstance()より前に必要
		LoginManager.init(this);
	}
}

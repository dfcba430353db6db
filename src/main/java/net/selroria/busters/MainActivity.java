package net.selroria.busters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayerNativeActivity;

import net.selroria.xapi.unity.AdwordsHelper;
import net.selroria.xapi.unity.PlatformAuth;
import net.selroria.xapi.unity.Xapi;

/**
 * Unity activity that wires in-app purchases, Xapi and platform sign-in, and forwards activity
 * results and new intents to them.
 */
public class MainActivity extends UnityPlayerNativeActivity
{

	static final String TAG = "2048busters";
	
	public static final int ANDROID_BUILD_GINGERBREAD = Build.VERSION_CODES.GINGERBREAD;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    
	private GoogleApiClient mGoogleApiClient;
	
	// Project Number for our GCM SENDER ID as listed in the Google API's console
	static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set before Xapi and PlatformAuth are initialised.
		AdwordsHelper.mMainActivity = this;
		
		// Set the hardware buttons to control the music
	 	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		{
			// Forwards each purchase event to Xapi. After a successful init it queries leftover
			// transactions with SKU details, so unconsumed purchases surface right after start.
			PurchaseModule purchaseModule = new PurchaseModule() {
				// 이자리에 게임코드에 알림을 받기위해 필요한 이벤트를 구현함
				// 게임코드에 알림받을 필요없는 이벤트는 empty로 처리함
				@Override
				protected void onListenPurchaseInitOK() {
					// 초기화를 성공하면 남겨진 트랜젝션이 있는지 조회한다.
					checkRemainTransaction(true);	// true: SKU정보 조회
				}
		
				@Override
				protected void onListenSkuDetails(String strSkuDetails) {
					Xapi.onNMSkuDetails(strSkuDetails);
				}
				@Override
				protected void onListenRemainTransaction(String strPurchases) {
					Xapi.onNMRemainTransactions(strPurchases);
				}
				@Override
				protected void onListenPurchaseFinished(String strPurchase) {
					Xapi.onNMPurchase(strPurchase);
				}
				@Override
				protected void onListenConsumeFinished(String strTransactionID) {
					Xapi.onNMConsumeSuccess(strTransactionID);
				}
				@Override
				protected void onError(int nPurchaseErrorCode, String strResposeCode, String strErrorMsg) {
					Xapi.onNMPurchaseError(nPurchaseErrorCode, strResposeCode, strErrorMsg);
				}			
			}; 	// <-- IN-App Purchase를 위한 PurchaseModule Class 정의을 완료함.
			
			
			// Google Play Developer Console 의 Base64 Public Key가 필요함.
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			
			purchaseModule.init(this, base64EncodedPublicKey, false);	// <-- RELEASE BUILD 일때는 반드시 false 여야 한다.
			// 		만약 TestingMode로 진행하고자 할때에는 true값을 설정한다. 
			
			// xapi 초기화: IAP를 처리할 클래스(purchaseModule)를 전달함
			// 		마지막 인자로 GCM 통신을 위한 Sender Id 정보를 넣는다.
			Xapi.init(this, purchaseModule, GCM_SENDER_ID);
			
			// Platform Auth 초기화
			PlatformAuth.init(this);
			mGoogleApiClient = PlatformAuth.mGoogleApiClient;
			Xapi.mGoogleApiClient = mGoogleApiClient;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Xapi gets the result first, then PlatformAuth, then the base class. Only the first
        // handler that accepts it sees it.
        if(!Xapi.handleActivityResult(requestCode, resultCode, data)) {
			if(!PlatformAuth.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by PlatformAuth.");
			}
        } else {
            Log.d(TAG, "onActivityResult handled by mXapi.");
        }
    }


	@Override
	protected void onStart() {
		super.onStart();
		Xapi.onStartActivity();
		PlatformAuth.onStartActivity();
		
	}
	
	@Override
	protected void onStop() {
		// PlatformAuth is told before super.onStop(), mirroring onStart, where both helpers run
		// after super.onStart().
		PlatformAuth.onStopActivity();
		super.onStop();
	}
    
    // 새로 전달된 인텐트(GCM 알림 등)를 Xapi에 넘김
    @Override
    public void onNewIntent(Intent intent) {
    	// Does not call setIntent, so getIntent() still returns the launching intent.
    	Xapi.onNewIntent(intent);
    }
}

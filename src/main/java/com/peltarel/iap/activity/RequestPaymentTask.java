/*
 * Runs a payment request off the UI thread and turns its outcome into a callback or an alert on
 * the owning FetLoginActivity. onPreExecute shows a progress dialog, and doInBackground calls
 * requestPayment, which writes the response fields into the activity's core object. onPostExecute
 * then dismisses the dialog and branches on the integer result: 0 for success, 1 for network
 * errors, 2 for busy errors and 4 for every other failure.
 */
package com.peltarel.iap.activity;

import android.os.AsyncTask;
import android.os.Message;

import com.peltarel.iap.client.FetException;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RequestPaymentTask extends AsyncTask<String, Integer, Integer> {
	private final int successResult = 0;
	final FetLoginActivity activity;

	private Date startTime;
	private Date endTime;

	/**
	 * 構造方法，獲取一個activity的引用
	 */
	public RequestPaymentTask(FetLoginActivity act) {
		activity = act;
	}

	@Override
	protected final Integer doInBackground(String... params) {

		return requestPayment(params);
	}

	/**
	 * Every failure is funnelled through FetException so that the single catch block at the end
	 * can map its error code to one of the results 1, 2 or 4.
	 */
	private Integer requestPayment(String... params) {
		Integer iVal;
		try {
			com.peltarel.iap.core.a core = activity.b;
			core.k = 6;
			try {
				// Any FetException from the request is rethrown as error_network, so onPostExecute
				// shows the retry dialog rather than a server message.
				core.i = com.peltarel.iap.helper.c.a(core.a, core.b, core.c, params[0], core.g, core.d,
						core.e.toString(), core.f, core.h);
			} catch (FetException ex) {
				throw new FetException("requestPayment", "error_network", "網路異常，請稍後再試。");
			}
			// A null response is recorded on core and thrown as error_op, which becomes result 2.
			if (core.i == null) {
				core.s = "error_op";
				core.t = "系統繁忙中，請稍後再試。";
				throw new FetException("requestPayment", "error_op", "系統繁忙中，請稍後再試。");
			}
			core.s = core.i.a;
			core.t = core.i.b;
			com.peltarel.iap.bean.a result = core.i;
			// map the result code to the payment state
			if (core.s == null) {
				core.k = 1;
			} else if (core.s.equals("E00000000")) {
				// On the success code, a flag of N moves core.k to 5 and replaces the code with
				// user_need_otp; any other flag value leaves core.k at 2.
				if (result.c.equals("N")) {
					core.k = 5;
					core.s = "user_need_otp";
				} else {
					core.k = 2;
				}
			} else if (core.s.equals("E04450003")) {
				core.k = 4;
			} else if (core.s.equals("E04450009")) {
				core.k = 7;
			} else {
				core.k = 3;
			}
			// Any code other than E00000000, including a null code, is thrown with the server
			// message and lands in the catch block, normally as result 4.
			if (!"E00000000".equals(core.s)) {
				throw new FetException("requestPayment", core.s, core.t);
			}
			// Even after E00000000, only a flag of Y (compared without case) succeeds; N or any
			// other value is thrown as user_need_otp and ends as result 4.
			if (!core.i.c.equalsIgnoreCase("Y")) {
				throw new FetException("requestPayment", "user_need_otp", "未開通之帳戶");
			}
			iVal = this.successResult;
		} catch (FetException ex) {
			String errorCode = ex.getErrorCode();
			if ("error_network".equals(errorCode)) {
				iVal = Integer.valueOf(1);
			} else if ("error_op".equals(errorCode)) {
				iVal = Integer.valueOf(2);
			} else {
				iVal = Integer.valueOf(4);
			}
		}
		return iVal;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		startTime = new java.sql.Date(System.currentTimeMillis());
		activity.showProgressDialog();
	}

	@Override
	protected final void onPostExecute(Integer iRet) {
		super.onPostExecute(iRet);

		long timeSpend;
		endTime = new java.sql.Date(System.currentTimeMillis());
		timeSpend = endTime.getTime()
				- startTime.getTime();
		activity.a.dismiss();
		// Results 0 and 4 both go to activity.a(); only 1 and 2 raise an alert, with the button
		// actions passed to the activity as integers in the message bundle.
		switch (iRet.intValue()) {
		case 0:
			activity.a();
			break;
		case 1:
			Message netErrorMessage = Message.obtain();
			netErrorMessage.getData().putString("Title", "遠傳電信");
			netErrorMessage.getData().putString("Message", "請檢查您的網路連線是否正常，重新嘗試登入請按確定，離開請按取消。");
			netErrorMessage.getData().putString("PositiveButtonName", "確定");
			netErrorMessage.getData().putInt("PositiveButtonAction", 4);
			netErrorMessage.getData().putString("NegativeButtonName", "取消");
			netErrorMessage.getData().putInt("NegativeButtonAction", 3);
			activity.showAlertDialogWithHandler(netErrorMessage);
			break;
		case 2:
			Message busyErrorMessage = Message.obtain();
			busyErrorMessage.getData().putString("Title", "遠傳電信");
			busyErrorMessage.getData().putString("Message", "系統繁忙中，請稍後再試。");
			busyErrorMessage.getData().putString("PositiveButtonName", "確定");
			busyErrorMessage.getData().putInt("PositiveButtonAction", 5);
			activity.showAlertDialogWithHandler(busyErrorMessage);
			break;
		default:
			activity.a();
		}
	}
}

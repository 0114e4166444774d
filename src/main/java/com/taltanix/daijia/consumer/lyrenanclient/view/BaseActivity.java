/*
 * Base screen for the app's activities, and the single place where order and notice broadcasts
 * become dialogs. It adds itself to AppManager in onCreate and removes itself in onDestroy.
 * Between onStart and onStop it registers seven receivers, each guarded by BROADCAST_PERMISSION,
 * that show an AlertDialog from the intent's "title" and "message" extras and route to a detail,
 * payment, order-list, message, login or agreement screen. The choice depends on the current
 * activity name or on flags in the shared "em" preferences. It also gives subclasses a loading
 * HUD, toasts, snack bars, a status-bar helper and a runtime permission check that reports back
 * through PermissionCallback.
 */
package com.taltanix.daijia.consumer.lyrenanclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.lyrenanclient.R;
import com.taltanix.daijia.consumer.lyrenanclient.adapter.AppManager;
import com.taltanix.daijia.consumer.lyrenanclient.app.Api;
import com.taltanix.daijia.consumer.lyrenanclient.app.App;
import com.taltanix.daijia.consumer.lyrenanclient.app.Application;
import com.taltanix.daijia.consumer.lyrenanclient.data.ShenBuOrder;
import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.lyrenanclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.lyrenanclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.lyrenanclient.utils.Utils;
import com.taltanix.daijia.consumer.lyrenanclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.lyrenanclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Implements BaseViewInterface so callers can drive loading, toasts and finishing through one
 * interface, and SnackBar's click listener so tapping a snack bar shown by snackBarShow dismisses
 * it.
 */
public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener {
  /**
   * Action strings matched by the IntentFilters built in onStart; each action has exactly one
   * receiver.
   */
  public final static String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.NEW_NOTICE_ARRIVED";
  public final static String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.NEW_ACTIVITY_ARRIVED";
  public final static String ORDER_ACCEPT = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ACCEPT";
  public final static String ORDER_ARRIVE = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_ARRIVE";
  public final static String ORDER_CONFIRM = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CONFIRM";
  public final static String ORDER_CANCEL = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_CANCEL";
  public final static String ORDER_FINISHED = "com.taltanix.daijia.consumer.lyrenanclient.view.activity.ORDER_FINISHED";
  // A signature permission: only apps signed like this one can send the broadcasts above to a screen.
  public final static String BROADCAST_PERMISSION = "com.taltanix.daijia.consumer.lyrenanclient.permission.BROADCAST";

  /**
   * Fresh receiver instances are created on every onStart and kept here so onStop can unregister
   * the very same objects.
   */
  protected NewNoticeBroadcastReceiver newNoticeReceiver;
  protected NewActivityBroadcastReceiver newActivityReceiver;
  protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
  protected OrderArriveBroadcastReceiver orderArriveReceiver;
  protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
  protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
  protected OrderPayCompleteReceiver orderPayCompleteReceiver;

  /**
   * Filled by the success callback of findOne, with its type set from the requested order type.
   */
  private ShenBuOrder mOder;
  /**
   * Set in onCreate by casting Application.getContext(); subclasses can rely on it only after
   * super.onCreate has run.
   */
  protected Application mApp;

  //透明状态栏，内容适配系统窗口
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected void setStateBar() {
    // The translucent flag lets the window draw under the status bar, and marking the content
    // view's first child fitsSystemWindows pads it back so it is not covered. Call this after
    // setContentView; before that getChildAt(0) returns null and only the flag is applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      ViewGroup mContentView = this.findViewById(Window.ID_ANDROID_CONTENT);
      View mChildView = mContentView.getChildAt(0);
      if (mChildView != null) {
        ViewCompat.setFitsSystemWindows(mChildView, true);
      }
    }

  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with removeActivity in onDestroy, so AppManager tracks every screen built on this
    // class for as long as it exists.
    AppManager.getAppManager().addActivity(this);
    mApp = (Application) Application.getContext();
    // A CrashHandler is constructed with the application context each time any screen is created.
    new CrashHandler(mApp);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Registration here and unregistration in onStop make only started screens react to the
    // broadcasts. Passing BROADCAST_PERMISSION means senders must hold it. Passing a null handler
    // runs onReceive on the main thread, which the dialog building below needs.
    newNoticeReceiver = new NewNoticeBroadcastReceiver();
    IntentFilter newNoticeFilter = new IntentFilter();
    newNoticeFilter.addAction(NEW_NOTICE_ARRIVED);
    registerReceiver(this.newNoticeReceiver, newNoticeFilter, BROADCAST_PERMISSION, null);

    newActivityReceiver = new NewActivityBroadcastReceiver();
    IntentFilter newActivityFilter = new IntentFilter();
    newActivityFilter.addAction(NEW_ACTIVITY_ARRIVED);
    registerReceiver(this.newActivityReceiver, newActivityFilter, BROADCAST_PERMISSION, null);

    orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
    IntentFilter orderAcceptFilter = new IntentFilter();
    orderAcceptFilter.addAction(ORDER_ACCEPT);
    registerReceiver(this.orderAcceptReceiver, orderAcceptFilter, BROADCAST_PERMISSION, null);

    orderArriveReceiver = new OrderArriveBroadcastReceiver();
    IntentFilter orderArriveFilter = new IntentFilter();
    orderArriveFilter.addAction(ORDER_ARRIVE);
    registerReceiver(this.orderArriveReceiver, orderArriveFilter, BROADCAST_PERMISSION, null);

    orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
    IntentFilter orderConfirmFilter = new IntentFilter();
    orderConfirmFilter.addAction(ORDER_CONFIRM);
    registerReceiver(this.orderConfirmBroadcastReceiver, orderConfirmFilter, BROADCAST_PERMISSION, null);

    orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
    IntentFilter orderCancelFilter = new IntentFilter();
    orderCancelFilter.addAction(ORDER_CANCEL);
    registerReceiver(this.orderCancelBroadcastReceiver, orderCancelFilter, BROADCAST_PERMISSION, null);

    orderPayCompleteReceiver = new OrderPayCompleteReceiver();
    IntentFilter orderPayFilter = new IntentFilter();
    orderPayFilter.addAction(ORDER_FINISHED);
    registerReceiver(this.orderPayCompleteReceiver, orderPayFilter, BROADCAST_PERMISSION, null);

  }

  /**
   * Shared by the pay-complete, confirm, arrive and accept receivers. Each one dismisses the
   * previous dialog before storing its own, so at most one of these order dialogs stays open per
   * screen.
   */
  AlertDialog alertDialog;

  class OrderPayCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
      // A missing extra yields 0 for the id and the type, and null for title and message.
      final Long orderId = intent.getLongExtra("orderId", 0);
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final int type = intent.getIntExtra("orderType", 0);
      final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // The review screen is not opened again when the current activity is already the review
          // or post-pay screen, so confirming while there only closes the dialog.
          String currentName = Utils.getCurrentActivityName(context);
          if (!currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailReview")&&!currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.PostPaid")) {
            Intent intent1 = new Intent();
            intent1.setClass(BaseActivity.this, OrderDetailReview.class);
            intent1.putExtra("orderId", orderId);
            intent1.putExtra("orderType", type);
            startActivity(intent1);
          }
        }
      });
      // show() returns the dialog, which is stored so the next order event can dismiss it.
      alertDialog = builder.show();
    }
  }

  /**
   * 订单确认，跳转支付页面
   */
  class OrderConfirmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final long orderId = intent.getLongExtra("orderId", 0);
      //  0: 代驾  1: 专车  2: 货运  3: 跑腿
      final int orderType = intent.getIntExtra("orderType", 0);
      AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      // Not cancelable, so the user must choose one of the two buttons; both of them may close a
      // running-order screen.
      builder.setCancelable(false);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          String currentName = Utils.getCurrentActivityName(context);
          // Opens the payment screen unless it is already current. Separately, finish() closes
          // this receiving activity when the reported current activity is the running-order
          // screen, so the payment screen is not stacked on top of it.
          if (!currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.PostPaid")){
            Intent intent1 = new Intent(context,PostPaid.class);
            intent1.putExtra("orderId",orderId);
            intent1.putExtra("orderType",orderType);
            startActivity(intent1);
          }
          if (currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning")) {
            finish();
          }
        }
      }).setNegativeButton(BaseActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
          String currentName = Utils.getCurrentActivityName(context);
          // Cancelling also leaves the running-order screen, without opening the payment screen.
          if (currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning")) {
            finish();
          }
        }
      });
      alertDialog = builder.show();
    }
  }

  class OrderCancelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      // serviceType is forwarded unchanged to the order list.
      final String serviceType = intent.getStringExtra("serviceType");
      AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setCancelable(false);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          String currentName = Utils.getCurrentActivityName(context);
          // When this screen is itself the order list, it refreshes in place rather than stacking
          // a second copy; otherwise the list is opened with serviceType.
          if (!(BaseActivity.this instanceof MyOrderActivity)) {
            Intent intent2 = new Intent(context, MyOrderActivity.class);
            intent2.putExtra("serviceType", serviceType);
            startActivity(intent2);
          } else {
            MyOrderActivity myOrderActivity = (MyOrderActivity) BaseActivity.this;
            myOrderActivity.onRefresh();
          }
          if (currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning")) {
            finish();
          }
        }
      });
      builder.setNegativeButton(BaseActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      });
      // This dialog is not stored in alertDialog, so later order events do not dismiss it, and it
      // does not dismiss earlier ones.
      builder.show();
    }
  }

  class OrderArriveBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
      final Long orderId = intent.getLongExtra("orderId", 0);
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final int type = intent.getIntExtra("orderType", 0);
      final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          String currentName = Utils.getCurrentActivityName(context);
          // From any other screen the running-order screen is opened. When it is already current,
          // it is finished and a new instance is started with the new orderId and orderType, so it
          // reloads the announced order.
          if (!currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning")) {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, OrderDetailRunning.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("orderType", type);
            startActivity(intent);
          } else {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, OrderDetailRunning.class);
            intent.putExtra("orderId", orderId);
            intent.putExtra("orderType", type);
            finish();
            startActivity(intent);
          }
        }
      });
      alertDialog = builder.show();
    }
  }

  class OrderAcceptBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
      // Same routing as the arrive receiver: both events lead to the running-order screen.
      final Long orderID = intent.getLongExtra("orderId", 0);
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final int type = intent.getIntExtra("orderType", 0);
      final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          String currentName = Utils.getCurrentActivityName(context);
          if (!currentName.equals("com.taltanix.daijia.consumer.lyrenanclient.view.OrderDetailRunning")) {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, OrderDetailRunning.class);
            intent.putExtra("orderId", orderID);
            intent.putExtra("orderType", type);
            startActivity(intent);
          } else {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, OrderDetailRunning.class);
            intent.putExtra("orderId", orderID);
            intent.putExtra("orderType", type);
            finish();
            startActivity(intent);
          }
        }
      });

      alertDialog = builder.show();
    }
  }

  class NewActivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          // Agreement is checked before login, and both default to false. A fresh install
          // therefore goes to AgreementActivity; isAgreed true with login false goes to
          // LoginActivity.
          SharedPreferences sp = getMyPreferences();
          boolean isLogin = sp.getBoolean("login", false);
          boolean isAgreed = sp.getBoolean("isAgreed", false);
          if (isAgreed) {
            if (isLogin) {
              Intent intent = new Intent();
              intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
              // The "message" extra is false for activity broadcasts and true for notice
              // broadcasts, which is the only difference between these two receivers.
              intent.putExtra("message", false);
              startActivity(intent);
            } else {
              Intent intent = new Intent();
              intent.setClass(BaseActivity.this, LoginActivity.class);
              startActivity(intent);
            }
          } else {
            Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
            startActivity(intent);
          }
        }
      }).show();
    }

  }

  class NewNoticeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String title = intent.getStringExtra("title");
      String message = intent.getStringExtra("message");
      final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          SharedPreferences sp = getMyPreferences();
          boolean isLogin = sp.getBoolean("login", false);
          boolean isAgreed = sp.getBoolean("isAgreed", false);
          if (isAgreed) {
            if (isLogin) {
              Intent intent = new Intent();
              intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
              // true marks this as a notice rather than an activity announcement for
              // MessageNotifiActionActivity.
              intent.putExtra("message", true);
              startActivity(intent);
            } else {
              Intent intent = new Intent();
              intent.setClass(BaseActivity.this, LoginActivity.class);
              startActivity(intent);
            }
          } else {
            Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
            startActivity(intent);
          }
        }
      }).show();
    }
  }


  @Override
  protected void onStop() {
    super.onStop();

    // Each receiver created in onStart is unregistered here. unregisterReceiver throws
    // IllegalArgumentException for a receiver that is not registered, so a subclass that overrides
    // onStart must call super, or this fails.
    unregisterReceiver(newNoticeReceiver);
    unregisterReceiver(newActivityReceiver);
    unregisterReceiver(orderAcceptReceiver);
    unregisterReceiver(orderArriveReceiver);
    unregisterReceiver(orderConfirmBroadcastReceiver);
    unregisterReceiver(orderCancelBroadcastReceiver);
    unregisterReceiver(orderPayCompleteReceiver);

  }


  @Override
  protected void onDestroy() {
    // Removed from AppManager before the framework teardown runs.
    AppManager.getAppManager().removeActivity(this);
    super.onDestroy();
  }

  /**
   * Takes a View so it can be bound as an XML onClick handler for a back button.
   */
  public void backAction(View view) {
    finish();
  }

  public SharedPreferences getMyPreferences() {
    // Private "em" file shared by all screens; the notice and activity receivers read "login" and
    // "isAgreed" from it.
    return this.getSharedPreferences("em", Context.MODE_PRIVATE);
  }

  /**
   * Lint is suppressed because the editor is handed back uncommitted; the caller must call apply()
   * or commit().
   */
  @SuppressLint("CommitPrefEdits")
  public SharedPreferences.Editor getPreferencesEditor(){
    return this.getMyPreferences().edit();
  }


  /**
   * Created on the first showLoading call and reused afterwards, so the context given on later
   * calls is ignored.
   */
  ProgressHUD dialog;

  public void showLoading(Context context) {
    // Nothing is shown while the activity is finishing, so no window is attached to a closing
    // screen.
    if (!isFinishing()) {
      if (dialog == null) {
        dialog = ProgressHUD.show(context, this.getResources().getString(R.string.please_wait), false, true, null);
      } else if (!dialog.isShowing()) {
        dialog.show();
      }
    }
  }

  public void hideLoading(Context context) {
    // Only dismisses when showing; the HUD object is kept so the next showLoading can redisplay
    // it.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  public void showMessage(Context context, String msg) {
    ToastUtil.showMessage(context, msg);
  }

  @Override
  public void finishActivity() {
    finish();
  }


  /**
   * Each call builds and shows a new short snack bar and replaces the stored reference, so
   * onMessageClick acts on the most recent one.
   */
  public void snackBarShow(String massage) {
    snackBar = new SnackBar.Builder(this)
        .withOnClickListener(this)
        .withMessage(massage)
        .withStyle(SnackBar.Style.DEFAULT)
        .withBackgroundColorId(R.color.sb__snack_bkgnd)
        .withDuration(SnackBar.SHORT_SNACK)
        .show();
  }

  SnackBar snackBar;
  String message = "";

  @Override
  public void onMessageClick(Parcelable token) {
    // The null check covers clicks before any snackBarShow call. clear() then hide() removes
    // queued messages as well as the visible one.
    if (snackBar != null) {
      snackBar.clear();
      snackBar.hide();
    }
  }


  /**
   * Maps orderType 0 to 3 to the matching lookup endpoint. Any other value issues no request.
   */
  private void findOnOrder(long orderID, int orderType) {
    if (orderType == 0) {   // orderType为0是代驾
      findOne("http://wx.service.example/api/daijia/findOne?", orderID, orderType);
    } else if (orderType == 1) { //专车
      findOne("http://wx.service.example/api/zhuanche/findOne?", orderID, orderType);
    } else if (orderType == 2) { //货运
      findOne("http://wx.service.example/api/freight/findByOrderId?", orderID, orderType);
    } else if (orderType == 3) { //跑腿
      findOne("http://wx.service.example/api/errand/v2/orders/findOne?", orderID, orderType);
    }
  }

  /**
   * Shows the loading HUD and asks Api for one order by id. On success the JSON is parsed into
   * mOder and tagged with the caller's type; the error callbacks build a Message carrying the
   * error text.
   */
  private void findOne(String urlHost, long orderID, final int type) {

    showLoading(this);
    Api.getInstance().findOne(urlHost, orderID, new Api.ApiCallbackJson1() {
      @Override
      public void doSuccess(JsonElement data) {
        Gson gson = new Gson();
        mOder = gson.fromJson(data, ShenBuOrder.class);
        // The type comes from the caller because it is set after parsing, overriding whatever the
        // JSON held.
        mOder.setType(type);
      }

      @Override
      public void doError(String message) {
        Message msg = new Message();
        msg.what = 15;
        msg.obj = message;
      }

      @Override
      public void connErr() {
        Message msg = new Message();
        msg.what = 15;
        msg.obj = getResources().getString(R.string.conn_error);
      }
    });
  }




  /**
   * If every permission is already granted, perAccept runs at once. Otherwise the first denial
   * requests them directly, a denial with a rationale shows shouldShowStr with a button to request
   * again, and a later denial shows refuseStr with a button that opens the app's system settings.
   * Results of the requests arrive in onRequestPermissionsResult, not through the callback.
   */
  @TargetApi(Build.VERSION_CODES.M)
  protected void myCheckPermission(final String[] permissions, String shouldShowStr, String refuseStr, final int requestCode, View rootView, PermissionCallback callback) {
    int[] permissionInt = new int[permissions.length];
    boolean canNext = true;
    for (int i = 0; i < permissions.length; i++) {
      permissionInt[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
      // Non-short-circuit AND, so every permission is checked and one denial makes canNext false.
      // An empty array leaves canNext true, so the callback runs and permissions[0] is never read.
      canNext = canNext & permissionInt[i] == PackageManager.PERMISSION_GRANTED;
    }
    if (canNext) {
      callback.perAccept();
    } else {
      // Only the first permission decides whether the rationale snack bar is shown.
      boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
      Log.e("shouldShow", shouldShow + "");
      if (shouldShow) {

        Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
          }
        }).show();

      } else {

        SharedPreferences preferences = App.me().getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The flag key includes the request code, so each request tracks its own first attempt;
        // requestCode 1, for example, uses "notFirstLocPer1". It lives in App.me()'s preferences,
        // not the "em" file.
        boolean notFirstShow = preferences.getBoolean("notFirstLocPer" + requestCode, false);
        if (notFirstShow) {
          Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // If the package lookup throws NameNotFoundException, packageName stays empty and
              // the URI becomes just "package:".
              PackageManager packageManager = getPackageManager();
              String packageName = "";
              try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                packageName = packageInfo.packageName;
              } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
              }
              Uri packageURI = Uri.parse("package:" + packageName);
              // Opens the system details page for this app so the user can grant the permission by
              // hand.
              Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
              startActivity(intent);

            }
          }).show();

        } else {
          // The request goes out before the flag is saved. Any later call that is still denied
          // without a rationale then reaches the settings snack bar instead of asking again.
          requestPermissions(permissions, requestCode);
          editor.putBoolean("notFirstLocPer" + requestCode, true);
          editor.apply();

        }
      }
    }
  }


  /**
   * Called only when every requested permission is already granted at check time.
   */
  public interface PermissionCallback {

    void perAccept();
  }
}

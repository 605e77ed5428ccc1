/*
 * Builds and runs a vehicle login screen whose widgets are created in code, not in XML. The layout
 * is inflated once in onCreateView, and a background thread then waits 700 ms and posts
 * addLoginViews to the main thread, which fills the login frame, clears the busy state and shows
 * the header. The "next" image reads a 4-character car number and an up-to-11-character phone
 * number, validates them, and forwards both in a Bundle as the "MYCAR_LOGIN" event through the
 * inherited listener. A static config flag decides whether the box ends with a registration block
 * that sends a request or with three information texts, and while the screen is resumed the back
 * key is swallowed.
 */
package jp.gartador.tokaijikou.fragment.mycar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.common.base.BaseFragment;
import jp.gartador.tokaijikou.common.method.BitmapUtils;
import jp.gartador.tokaijikou.storage.StoragePaths;

public class MycarLoginFragment extends BaseFragment implements Runnable {

    /**
     * Host activity, cast in onCreate and used by every other method for scale, screen width,
     * header, alerts and requests.
     */
    RootActivityImpl activity;
    /**
     * Inflated root, built once per instance; onDestroy sets it back to null, and the delayed UI
     * task checks it before adding views.
     */
    RelativeLayout layoutRoot;
    Resources resources;
    DisplayMetrics displayMetrics;
    /**
     * Last guide dialog shown; the guide text's click handler checks it to decide whether a new
     * one may open.
     */
    GuideDialog guideDialog;
    /**
     * Created by addLoginViews; showErrorText and the next button's handler depend on it having
     * been built first.
     */
    TextView errorText;

    /**
     * Recomputed on every guide tap rather than kept in sync with the dialog's lifecycle.
     */
    boolean guideDialogShown = false;

    @Override
    public View getView() {
        return super.getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a RootActivityImpl; any other activity makes this cast throw.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Busy state stays on until the posted task in run() clears it once the views are built.
        activity.setBusy(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating only when layoutRoot is null means a recreated view reuses the already-built
        // widgets, and the builder thread starts at most once per root.
        if (null == layoutRoot) {
            // Inflated with no parent; the returned view is attached by the fragment framework.
            layoutRoot = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_mycar_login, null);
            layoutRoot.setBackgroundColor(Color.WHITE);

            //画面更新
            new Thread(this).start();
        }
        return layoutRoot;
    }

    @Override
    public void onDestroy() {
        // 残っているViewを全て削除し、Viewを作っていた参照を削除する
        if (null != layoutRoot) {
            // Detaching children and dropping the reference lets a still-pending posted task see
            // null and skip adding views.
            layoutRoot.removeAllViews();
            layoutRoot = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != activity) {
            // Header and footer state is reapplied on every resume because other screens may have
            // changed it.
            activity.unlockLayout();
            //画面設定
            if (null != activity.headerBar) {
                // Header buttons and icons are set to fixed modes whose meaning lives in the
                // header bar class.
                activity.headerBar.setLeftButtonMode(0);
                activity.headerBar.setRightButtonMode(0);
                activity.headerBar.setLeftIconMode(2);
                activity.headerBar.setRightIconMode(2);
            }
            // The root must be focusable and focused to receive key events, otherwise the listener
            // below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true for KEYCODE_BACK consumes both the down and up events, so the
                    // back key does nothing on this screen; other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //backキー押下時に何もしない
                        return true;
                    }
                    return false;
                }
            });
            // The footer menu is emptied and locked only when the activity has one.
            if (null != activity.footerMenu) {
                activity.setMenuItem("", null);
                activity.setMenuItemLocked(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void run() {
        try {
            // Runs on the thread started in onCreateView; the 700 ms pause happens off the UI
            // thread so the screen is not blocked.
            Thread.sleep(700);

            // メインスレッド(UIスレッド)へPostする（ こうすればUIスレッドでかける）
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //ログイン画面のView追加
                    if (null != layoutRoot) {
                        addLoginViews();
                    }

                    // Busy is cleared even when layoutRoot was destroyed in the meantime and
                    // nothing was built.
                    activity.setBusy(false);

                    if (null != activity && null != activity.headerBar) {
                        activity.setHeaderVisible(true);
                    }
                }
            });
        } catch (Exception e) {
            // Catches the InterruptedException from sleep; in that case nothing is posted and busy
            // stays set.
            e.printStackTrace();
        }
    }

    public void addLoginViews() {
        // Spacing values are given in dp units and converted below by multiplying with sizeDp.
        int frame_padding = 20;
        int frame_margin_big = 15;
        int frame_margin_small = 6;
        int frame_margin_top_big = 18;
        int frame_margin_top_small = 10;

        LinearLayout loginFrame = layoutRoot.findViewById(R.id.scrollView1).findViewById(R.id.mycar_login_frame);

        /*dp変換*/
        int sizeDp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getScale() / activity.scaleBase);
        int padding = sizeDp * frame_padding;
        int margin_big = sizeDp * frame_margin_big;
        int margin_small = sizeDp * frame_margin_small;
        int margin_top_big = sizeDp * frame_margin_top_big;
        int margin_top_small = sizeDp * frame_margin_top_small;

        // Header image comes from the storage image path; it must decode, since its size is read
        // right after.
        String mtinfoImgInputHeader = StoragePaths.getInstance(getContext()).getImagePath() + "gnote/input_header.png";

        Bitmap headerBitmap = BitmapFactory.decodeFile(new File(mtinfoImgInputHeader).getAbsolutePath());
        // Bitmaps are resized only when the scale differs from 1, each side multiplied by the
        // scale; for example, 300×100 at scale 1.5 becomes 450×150.
        if (activity.getScale() != 1) {
            headerBitmap = BitmapUtils.resize(headerBitmap, headerBitmap.getWidth() * activity.getScale(), headerBitmap.getHeight() * activity.getScale());
        }

        //タイトル画像表示
        ImageView inputHeader = new ImageView(getActivity());
        inputHeader.setImageBitmap(headerBitmap);
        // The header spans the full screen width while keeping the bitmap's own (possibly scaled)
        // height.
        int height = headerBitmap.getHeight();
        int width = (int) activity.getScreenWidth();
        inputHeader.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        loginFrame.addView(inputHeader);

        //タイトル部表示
        TextView loginTitleView = new TextView(getActivity());
        loginTitleView.setText(R.string.title_mycar_login);
        // setTextSize with one argument uses sp, so 14 × scale gives 21 sp at scale 1.5.
        loginTitleView.setTextSize(14 * activity.getScale());
        loginTitleView.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams txtLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtLLP.gravity = Gravity.CENTER_HORIZONTAL;
        txtLLP.topMargin = margin_big;
        loginTitleView.setLayoutParams(txtLLP);
        loginFrame.addView(loginTitleView);

        //タイトル下文章
        TextView loginGuideView = new TextView(getActivity());
        loginGuideView.setText(R.string.body_mycar_login);
        loginGuideView.setTextSize(14 * activity.getScale());
        loginGuideView.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams descLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLLP.gravity = Gravity.CENTER_HORIZONTAL;
        descLLP.topMargin = margin_small;
        loginGuideView.setLayoutParams(descLLP);
        loginFrame.addView(loginGuideView);

        //ログインフレーム(LinearLayout)
        LinearLayout loginBoxFrame = new LinearLayout(getActivity());
        //横幅を画面サイズの90%にする
        LinearLayout.LayoutParams loginBoxFrameLLP = new LinearLayout.LayoutParams((int) (activity.getScreenWidth() * 0.9), LayoutParams.WRAP_CONTENT);
        loginBoxFrameLLP.gravity = Gravity.CENTER_HORIZONTAL;
        loginBoxFrameLLP.topMargin = margin_big;
        loginBoxFrame.setLayoutParams(loginBoxFrameLLP);
        loginBoxFrame.setPadding(padding, 0, padding, padding);
        loginBoxFrame.setOrientation(LinearLayout.VERTICAL);
        loginBoxFrame.setBackground(getResources().getDrawable(R.drawable.bg_login_box_mycar));

        /***** ログインフレーム内 *****/
        //ログインBOXタイトル
        TextView loginTitleTxt = new TextView(getActivity());
        loginTitleTxt.setText(R.string.title_mycar_login_box);
        loginTitleTxt.setTypeface(null, Typeface.BOLD);
        loginTitleTxt.setTextSize(14 * activity.getScale());
        loginTitleTxt.setTextColor(Color.rgb(57, 57, 57));
        LinearLayout.LayoutParams loginTitleTxtLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginTitleTxtLLP.gravity = Gravity.CENTER_HORIZONTAL;
        // sizeDp * 18 gives the same value as margin_top_big.
        loginTitleTxtLLP.topMargin = sizeDp * 18;
        loginTitleTxt.setLayoutParams(loginTitleTxtLLP);
        loginBoxFrame.addView(loginTitleTxt);

        // The caution icon is read from the common image path, unlike the other images, which use
        // getImagePath.
        String pathMtinfoImgCaution = StoragePaths.getInstance(getContext()).getCommonImagePath() + "gnote/caution.png";
        Bitmap cautionImg = BitmapFactory.decodeFile(new File(pathMtinfoImgCaution).getAbsolutePath());

        if (activity.getScale() != 1) {
            cautionImg = BitmapUtils.resize(cautionImg, cautionImg.getWidth() * activity.getScale(), cautionImg.getHeight() * activity.getScale());
        }

        // The icon is wrapped as a Drawable so it can sit left of the error text at its intrinsic
        // size.
        Drawable cautionDrawable = new BitmapDrawable(getResources(), cautionImg);

        //エラー表示文言
        errorText = new TextView(getActivity());
        errorText.setText("エラー　詳細情報入力画面から入力をお願いします");
        errorText.setTextSize(11 * activity.getScale());
        errorText.setTextColor(Color.rgb(255, 1, 21));
        LinearLayout.LayoutParams errorTextLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorTextLLP.topMargin = margin_top_small;
        errorText.setLayoutParams(errorTextLLP);
        errorText.setCompoundDrawablesWithIntrinsicBounds(cautionDrawable, null, null, null);
        errorText.setCompoundDrawablePadding(sizeDp * 4);
        // GONE takes no layout space, so the box does not shift until showErrorText reveals the
        // message.
        errorText.setVisibility(View.GONE);
        loginBoxFrame.addView(errorText);

        //「車番(4桁)
        EditText carNumberEdit = new EditText(getActivity());
        // This size uses the dip unit and ignores getScale(), unlike the phone field, which uses
        // scale × 14 sp.
        carNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        carNumberEdit.setHint(R.string.hint_mycar_login_car_number);
        carNumberEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        carNumberEdit.setHintTextColor(Color.rgb(154, 154, 154));
        carNumberEdit.setTextColor(Color.rgb(34, 34, 34));
        carNumberEdit.setPadding(sizeDp * 16, 0, 0, 0);
        carNumberEdit.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        carNumberEdit.setMaxLines(1);
        // Plain text input: nothing restricts the field to digits, only the length filter limits
        // it to 4 characters.
        carNumberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        carNumberEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });
        // Field height is 12% of screen width, for example 129 px on a 1080 px screen; the next
        // and registration images use the same height.
        LinearLayout.LayoutParams carNumberEditLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        carNumberEditLLP.gravity = Gravity.CENTER_HORIZONTAL;
        carNumberEditLLP.topMargin = margin_top_small;
        carNumberEdit.setLayoutParams(carNumberEditLLP);

        carNumberEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the ENTER key-down is handled; returning true consumes it so the field does
                // not act on it, and the keyboard is hidden.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // キーボードを隠す
                    im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    // TextVewに入力文字を表示
                    carNumberEdit.setText(carNumberEdit.getText().toString());
                    return true;
                }

                return false;
            }
        });
        loginBoxFrame.addView(carNumberEdit);

        //ガイド表示文言
        TextView guideTxt = new TextView(getActivity());
        LinearLayout.LayoutParams guideTxtLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        guideTxtLLP.gravity = Gravity.CENTER_HORIZONTAL;
        guideTxtLLP.topMargin = margin_top_small;
        guideTxt.setLayoutParams(guideTxtLLP);
        guideTxt.setTextColor(Color.rgb(0, 160, 233));
        guideTxt.setTextSize(11 * activity.getScale());
        guideTxt.setText(R.string.text_mycar_login_guide);
        guideTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A dialog counts as shown only if one exists and is still added, so repeated taps
                // do not stack dialogs, but one can open again after it is dismissed.
                guideDialogShown = null != guideDialog && guideDialog.isAdded();
                if (!guideDialogShown) {
                    //guidDialog表示処理
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                    guideDialog = GuideDialog.newInstance();
                    guideDialog.show(ft, "Tag");
                }
            }
        });
        loginBoxFrame.addView(guideTxt);

        EditText phoneNumberEdit = new EditText(getActivity());
        phoneNumberEdit.setTextSize(activity.getScale() * 14);
        phoneNumberEdit.setHint(R.string.hint_mycar_login_phone_number);
        phoneNumberEdit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        phoneNumberEdit.setHintTextColor(Color.rgb(154, 154, 154));
        phoneNumberEdit.setTextColor(Color.rgb(34, 34, 34));
        // Left padding is sizeDp-scaled; the right padding of 16 is raw pixels.
        phoneNumberEdit.setPadding(sizeDp * 16, 0, 16, 0);
        phoneNumberEdit.setBackground(getResources().getDrawable(R.drawable.bg_input_login_mycar));
        phoneNumberEdit.setMaxLines(1);
        phoneNumberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps the field at 11 characters, hyphens included.
        phoneNumberEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(11)
        });
        LinearLayout.LayoutParams phoneNumberEditLLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        phoneNumberEditLLP.gravity = Gravity.CENTER_HORIZONTAL;
        phoneNumberEditLLP.topMargin = margin_top_small;
        phoneNumberEdit.setLayoutParams(phoneNumberEditLLP);
        phoneNumberEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // キーボードを隠す
                    im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    // TextVewに入力文字を表示
                    phoneNumberEdit.setText(phoneNumberEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        loginBoxFrame.addView(phoneNumberEdit);


        String mtinfoImgNextBtn = StoragePaths.getInstance(getContext()).getImagePath() + "gnote/input_button_next.png";

        Bitmap nextImg = BitmapFactory.decodeFile(new File(mtinfoImgNextBtn).getAbsolutePath());
        if (activity.getScale() != 1) {
            nextImg = BitmapUtils.resize(nextImg, nextImg.getWidth() * activity.getScale(), nextImg.getHeight() * activity.getScale());
        }

        //「次へ」画像
        ImageView nextBtnImg = new ImageView(getActivity());
        nextBtnImg.setImageBitmap(nextImg);
        LinearLayout.LayoutParams nextBtnImgLLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
        nextBtnImgLLP.gravity = Gravity.CENTER_HORIZONTAL;
        nextBtnImgLLP.topMargin = margin_big;
        nextBtnImg.setLayoutParams(nextBtnImgLLP);
        nextBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //エラー表示を非表示とする。
                errorText.setVisibility(View.GONE);

                String carNumber = carNumberEdit.getText().toString();
                String phoneNumber = phoneNumberEdit.getText().toString();

                // The Bundle is filled before validation but is only sent on the success path.
                Bundle bundle = new Bundle();
                bundle.putString("USER_CAR_NUMBER", carNumber);
                bundle.putString("USER_PHONE_NUMBER", phoneNumber);
                // The car number is tested without trimming, so "   " passes this check, while a
                // phone number of only spaces counts as empty and shows the alert.
                if (carNumber.equals("") || phoneNumber.trim().equals("")) {
                    String alertMessage = resources.getString(R.string.dialog_not_input_mycar);
                    activity.showAlert(alertMessage);

                } else {

                    // Accepts only digits and hyphens with at least one digit; for example,
                    // "090-1234" matches, while "---" or "090 1234" fall to showErrorText.
                    if (phoneNumber.matches("[0-9\\-]*[0-9][0-9\\-]*")) {
                        // The event name and Bundle keys are what the inherited listener receives;
                        // fragmentName comes from the base class.
                        listener.onFragmentEvent(fragmentName,
                                "MYCAR_LOGIN",
                                bundle);
                    } else {
                        //電話番号エラー時
                        showErrorText();
                    }

                }
            }
        });
        loginBoxFrame.addView(nextBtnImg);

        // A static app config flag picks between the registration block and the information texts;
        // both branches add to loginBoxFrame before it is attached.
        if (RootActivityImpl.appConfig.gnoteInputEnabled) {
            //文書　その１
            TextView loginErrorGuideTxt1 = new TextView(getActivity());
            LinearLayout.LayoutParams loginErrorGuideTxtLLP1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loginErrorGuideTxtLLP1.gravity = Gravity.CENTER_HORIZONTAL;
            loginErrorGuideTxtLLP1.topMargin = margin_top_big;
            loginErrorGuideTxt1.setLayoutParams(loginErrorGuideTxtLLP1);
            loginErrorGuideTxt1.setTextColor(Color.rgb(57, 57, 57));
            loginErrorGuideTxt1.setTextSize(12 * activity.getScale());
            // Adds 1.5 dp, converted to pixels, between lines with the multiplier left at 1.
            loginErrorGuideTxt1.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
            loginErrorGuideTxt1.setText(R.string.text_mycar_login_error_1);
            loginBoxFrame.addView(loginErrorGuideTxt1);

            //文書　その２
            TextView loginErrorGuideTxt2 = new TextView(getActivity());
            LinearLayout.LayoutParams loginErrorGuideTxtLLP2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loginErrorGuideTxtLLP2.gravity = Gravity.CENTER_HORIZONTAL;
            loginErrorGuideTxtLLP2.topMargin = margin_small;
            loginErrorGuideTxt2.setLayoutParams(loginErrorGuideTxtLLP2);
            loginErrorGuideTxt2.setTextColor(Color.rgb(57, 57, 57));
            loginErrorGuideTxt2.setTextSize(12 * activity.getScale());
            loginErrorGuideTxt2.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()), 1);
            loginErrorGuideTxt2.setText(R.string.text_mycar_login_error_2);
            loginBoxFrame.addView(loginErrorGuideTxt2);

            String mtinfoImgInputBtnInput = StoragePaths.getInstance(getContext()).getImagePath() + "gnote/input_button_input.png";

            Bitmap registrationImg = BitmapFactory.decodeFile(new File(mtinfoImgInputBtnInput).getAbsolutePath());
            if (activity.getScale() != 1) {
                registrationImg = BitmapUtils.resize(registrationImg, registrationImg.getWidth() * activity.getScale(), registrationImg.getHeight() * activity.getScale());
            }

            //入力ボタン画像
            ImageView registrationBtnImg = new ImageView(getActivity());
            registrationBtnImg.setImageBitmap(registrationImg);
            LinearLayout.LayoutParams registrationBtnImgLLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (activity.getScreenWidth() * 0.12));
            registrationBtnImgLLP.gravity = Gravity.CENTER_HORIZONTAL;
            registrationBtnImgLLP.topMargin = sizeDp * 12;
            registrationBtnImg.setLayoutParams(registrationBtnImgLLP);
            registrationBtnImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a request named "request_ott_gnote" with an empty deeplink and a null
                    // result; this fragment does not handle any reply itself.
                    String deeplink = "";
                    String url = "request_ott_gnote";
                    Object result = null;
                    activity.sendRequest(deeplink, url, result);
                }
            });
            loginBoxFrame.addView(registrationBtnImg);
        } else {
            //ログインBOXのお知らせ　その１
            TextView loginInfoTxt1 = new TextView(getActivity());
            LinearLayout.LayoutParams loginInfoTxtLLP1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loginInfoTxtLLP1.gravity = Gravity.CENTER_HORIZONTAL;
            loginInfoTxtLLP1.topMargin = margin_top_big;
            loginInfoTxt1.setLayoutParams(loginInfoTxtLLP1);
            loginInfoTxt1.setTextColor(Color.rgb(57, 57, 57));
            loginInfoTxt1.setTextSize(12 * activity.getScale());
            loginInfoTxt1.setText(R.string.text_mycar_login_information_1);
            loginInfoTxt1.setGravity(Gravity.CENTER);//文字のセンタリング
            loginBoxFrame.addView(loginInfoTxt1);

            //ログインBOXのお知らせ　その２
            TextView loginInfoTxt2 = new TextView(getActivity());
            LinearLayout.LayoutParams loginInfoTxtLLP2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loginInfoTxtLLP2.gravity = Gravity.CENTER_HORIZONTAL;
            loginInfoTxtLLP2.topMargin = margin_small;
            loginInfoTxt2.setLayoutParams(loginInfoTxtLLP2);
            loginInfoTxt2.setTextColor(Color.rgb(57, 57, 57));
            loginInfoTxt2.setTextSize(12 * activity.getScale());
            loginInfoTxt2.setText(R.string.text_mycar_login_information_2);
            loginInfoTxt2.setGravity(Gravity.CENTER);
            loginBoxFrame.addView(loginInfoTxt2);

            //ログインBOXのお知らせ　その３
            TextView loginInfoTxt3 = new TextView(getActivity());
            LinearLayout.LayoutParams loginInfoTxtLLP3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            loginInfoTxtLLP3.gravity = Gravity.CENTER_HORIZONTAL;
            // Uses the 20 dp frame padding as a larger gap above the third notice.
            loginInfoTxtLLP3.topMargin = padding;
            loginInfoTxt3.setLayoutParams(loginInfoTxtLLP3);
            loginInfoTxt3.setTextColor(Color.rgb(57, 57, 57));
            loginInfoTxt3.setTextSize(12 * activity.getScale());
            loginInfoTxt3.setText(R.string.text_mycar_login_information_3);
            loginInfoTxt3.setGravity(Gravity.CENTER);
            loginBoxFrame.addView(loginInfoTxt3);
        }

        // The box is attached only after all its children are added, placing it after the guide
        // text in the scrolling frame.
        loginFrame.addView(loginBoxFrame);

        //下部文章その１
        TextView contentTxt1 = new TextView(getActivity());
        LinearLayout.LayoutParams contentTxtLLP1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentTxtLLP1.gravity = Gravity.CENTER_HORIZONTAL;
        contentTxtLLP1.topMargin = sizeDp * 16;
        contentTxt1.setLayoutParams(contentTxtLLP1);
        contentTxt1.setTextColor(Color.rgb(57, 57, 57));
        contentTxt1.setTextSize(11 * activity.getScale());
        contentTxt1.setText(R.string.text_mycar_login_content_1);
        loginFrame.addView(contentTxt1);

        //下部文章その２
        TextView contentTxt2 = new TextView(getActivity());
        LinearLayout.LayoutParams contentTxtLLP2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentTxtLLP2.gravity = Gravity.CENTER_HORIZONTAL;
        contentTxtLLP2.topMargin = margin_small;
        // A 120 dp bottom margin leaves empty space below the last text at the end of the scroll
        // view.
        contentTxtLLP2.bottomMargin = sizeDp * 120;
        contentTxt2.setLayoutParams(contentTxtLLP2);
        contentTxt2.setTextColor(Color.rgb(57, 57, 57));
        contentTxt2.setTextSize(11 * activity.getScale());
        contentTxt2.setText(R.string.text_mycar_login_content_2);
        loginFrame.addView(contentTxt2);
    }

    /**
     * Only reveals the message; the next button's handler hides it again at the start of each tap.
     */
    public void showErrorText() {

        //エラーを表示させる
        errorText.setVisibility(View.VISIBLE);

    }

}

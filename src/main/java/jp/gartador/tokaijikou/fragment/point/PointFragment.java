/*
 * Builds a member card screen inside a pull-to-refresh scroll view. Creating the view the first
 * time starts a background thread; after a short pause it posts to the main thread, where
 * buildLayout fills the point frame if member info reports status "200" and no reload is running.
 * The point mode decides what is built: "3" gives a rank-specific card with name labels and rows
 * of buttons, "2" gives a numbered card with an optional info image and text lines.
 * selectCardDrawable or selectMembersCard set cardDrawableId and layoutMode, which buildLayout and
 * updateViews then read. The refreshing flag is set by a pull-to-refresh reload and is cleared, in
 * this class, only by updateViews.
 */
package jp.gartador.tokaijikou.fragment.point;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.common.custom_layout.DrawableResolver;
import jp.gartador.tokaijikou.common.fragment.BaseFragment;
import jp.gartador.tokaijikou.common.method.BitmapUtils;
import jp.gartador.tokaijikou.network.client.ImageLoader;
import jp.gartador.tokaijikou.storage.StoragePaths;

/**
 * As a Runnable, its run method performs the delayed first build; the ImageLoader.Callback method
 * is implemented with an empty body.
 */
public class PointFragment extends BaseFragment implements Runnable, ImageLoader.Callback {

    /**
     * Cached in onCreate; all settings, member info, navigation events and screen metrics are read
     * through it.
     */
    RootActivityImpl activity;
    RelativeLayout _rootView;
    /**
     * Replaced by a new dialog instance on every tap of the barcode row.
     */
    CartPlusDialog _cartPlusDialog;

    SwipeRefreshLayout _refreshLayout;

    public boolean enabled = false;
    /**
     * Rank string as resolved by buildLayout or updateViews, with "1" substituted when the source
     * is null or empty; reset to "" in onDestroyView.
     */
    String memberRank = "";
    /**
     * Read once in onCreate, so it keeps that value for this fragment's lifetime; selects the
     * barcode symbology while online.
     */
    String _stampType;

    // 再リクエストフラグ
    public boolean refreshing = false;

    //リソース関連
    Resources resources;

    // ドローアブル名からリソースIDを取得する
    DrawableResolver resourceResolver;

    //レイアウト関係
    LinearLayout infoLayout;
    TextView nameLabel;
    TextView secondLabel;
    FrameLayout cardContainer;
    /**
     * Rows built only in point mode "3"; updateViews toggles their visibility or padding according
     * to layoutMode.
     */
    FrameLayout beforeChangeLayout, ownerLayout, useLayout, couponLayout, lscLayout;
    /**
     * actionButton is reassigned for every button built, so after buildLayout it refers only to
     * the last one created (the maintenance button).
     */
    ImageView beforeChangeButton, ownerButton, actionButton, cardImage;
    TextView infoLine1;
    TextView infoLine2;
    TextView infoLine3;
    LinearLayout _pointFrame;

    /**
     * Always overwritten by selectCardDrawable or selectMembersCard before buildLayout reads it;
     * "A" shows the use and coupon rows, any other value the owner and LSC rows.
     */
    String layoutMode = "A";

    /**
     * Casts the host to RootActivityImpl, so any other host activity throws ClassCastException
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag identifies this screen in navigator.navigate and activity.sendEvent calls made from
        // the click handlers.
        tag = "PointFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The progress indicator stays on until run succeeds and hides it; on a non-"200" status
        // it is not hidden here.
        activity.setProgressVisible(true);

        _stampType = activity.appSettings.getStampType();

        // Used by selectMembersCard to turn a "members_card_NN" name into a drawable id.
        resourceResolver = new DrawableResolver(getContext());

    }
    /**
     * Returns the same root view across view recreations; a cached root is first detached from its
     * old parent, because a view with a parent cannot be added to the new container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (_rootView != null) {
            ViewGroup parent = (ViewGroup)_rootView.getParent();
            if (parent != null) {
                parent.removeView(_rootView);
            }
        } else {

            // Inflation and the build thread happen only when there is no cached root and no saved
            // state; with saved state and no cached root, null is returned and nothing is built.
            if (savedInstanceState == null) {

                // Inflated with a null parent because the framework attaches the returned view to
                // the container.
                _rootView  = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_details_cart_plus, null);

                _rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

                // 初回のみ起動
                new Thread(this).start();

            }
        }

        return _rootView;

    }
    /**
     * onDestroy drops the cached root so that a later onCreateView inflates and builds a fresh
     * one.
     */
    @Override
    public void onDestroy() {

        if (_rootView != null) {

            // _rootViewの子View全てを一度削除
            _rootView.removeAllViews();

            _rootView = null;
        }

        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the rank so that stale rank text is not carried into the next view.
        memberRank = "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Each resume refreshes activity state, sets pageState to 2, and syncs the tab bar from
     * firstTab and secondTab.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.refreshState();
            activity.pageState = 2;

            if (activity.tabBar != null) {

                // タブバー対応
                if (firstTab >= 0) {
                    // A non-negative firstTab is selected into slot 0; a negative one resets slot
                    // 0 instead.
                    activity.tabBar.selectTab(firstTab, 0);
                    activity.tabBar.selectTabLabel(firstTab, 0);
                } else {
                    activity.tabBar.resetTab(0);
                    activity.tabBar.resetTabLabel(0);
                }
                // A non-negative secondTab is selected into slot 1, while a negative one clears
                // index 2 rather than 1.
                if (secondTab >= 0) {
                    activity.tabBar.selectTab(secondTab, 1);
                    activity.tabBar.selectTabLabel(secondTab, 1);
                } else {
                    activity.tabBar.clearTab(2);
                    activity.tabBar.clearTabLabel(2);
                }
            }

            // The side menu refresh and the loading indicator are both tied to the side menu being
            // present.
            if (activity.sideMenu != null) {
                activity.sideMenu.refresh();
                activity.setLoadingVisible(true);
            }

        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Left empty; no bitmap delivered through this callback is used.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, String url) {

    }

    /**
     * Runs on the background thread from onCreateView: it sleeps 400 ms, then posts the build to
     * the main looper, because views may only be touched on the UI thread. Any exception,
     * including an interrupted sleep, ends the method without posting.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // 必要な設定を取得できたら
                    if (activity.memberInfo.statusCode.equals("200")) {

                        // While a pull-to-refresh reload is in progress the build and the progress
                        // hide are both skipped.
                        if (!refreshing) {
                            // create view
                            if (_rootView != null) {
                                // onDestroy may have nulled _rootView during the pause; the build
                                // is then skipped but progress is still hidden.
                                buildLayout();
                            }
                            activity.setProgressVisible(false);
                        }

                    } else {
                        // The error view is shown only when the activity and its tab bar both
                        // exist.
                        if (activity != null && activity.tabBar != null) {
                            activity.setErrorVisible(true);
                        }
                    }

                }
            });
        } catch(Exception e){}

    }

    // バーコード画像の生成にZXingライブラリを用いる
    private Bitmap encodeBarcode(String content, BarcodeFormat format, int width, int height) throws WriterException {
        // Renders content as a black-on-white ARGB bitmap. Returns null for null content or when
        // the writer rejects the format or content with IllegalArgumentException, so callers can
        // retry another format; a WriterException propagates.
        if (content == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // A CHARACTER_SET hint is passed only for content with a character above 0xFF; otherwise
        // hints stay null and the writer's default encoding applies.
        String encoding = getEncodingHint(content);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The requested width and height are the sizes asked of the writer; the bitmap is
            // sized from the returned matrix, which can differ from 1450x250.
            result = writer.encode(content, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int _width = result.getWidth();
        int _height = result.getHeight();
        // Row-major buffer with one int per matrix cell: cell (x, y) lands at y*width+x, e.g. x=3,
        // y=2 in a 1450-wide matrix is index 2903.
        int[] pixels = new int[_width * _height];
        for (int y = 0; y < _height; y++) {
            int offset = y * _width;
            for (int x = 0; x < _width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        // Stride equals the width, matching the row-major layout of the pixel buffer.
        bitmap.setPixels(pixels, 0, _width, 0, 0, _width, _height);
        return bitmap;
    }
    /**
     * Returns "UTF-8" as soon as it meets a character above 0xFF (e.g. a kanji), and null when
     * every character is within 0x00–0xFF or the content is empty.
     */
    private static String getEncodingHint(CharSequence content) {
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Appends views to _pointFrame in order: card, divider, barcode row, divider, then the mode
     * "3" button rows or the mode "2" info section, and finally wires pull-to-refresh. Must run on
     * the main thread after _rootView is inflated; run calls it only once per build.
     */
    private void buildLayout() {

        // Display metrics are updated first so that the later getScale and getScreenWidth calls
        // use current values.
        activity.updateDisplayMetrics();
        activity.getScale();

        // The up/down refresh layout
        _refreshLayout = _rootView.findViewById(R.id.refresh_point_cart);

        // info scroll view
        ScrollView sv = _refreshLayout.findViewById(R.id.scrollView1);
        // info root layout
        _pointFrame = sv.findViewById(R.id.point_frame);

        // カードのレイアウトを配置
        Context context = getActivity();

        cardContainer = new FrameLayout(context);
        // 背景色は白固定
        cardContainer.setBackgroundColor(Color.parseColor("#ffffff"));

        // 会員ランクを取得する
        memberRank = activity.memberInfo.getRank();
        // An empty or missing rank is treated as "1", which selectCardDrawable maps to its default
        // card and selectMembersCard parses as 1.
        if (memberRank == null || memberRank.equals("")) {
            memberRank = "1";
        }

        // 会員ランクに応じたドローアブルを取得、初期化する
        if (activity.memberSettings.getPointMode().equals("3")) {
            selectCardDrawable(memberRank);
        } else if (activity.memberSettings.getPointMode().equals("2")) {
            selectMembersCard(memberRank);
        }

        int membersCardResId = cardDrawableId;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes at the resource's stored pixel size, so the only resizing applied
        // is the explicit activity.getScale step.
        options.inScaled = false;
        Bitmap membersCard = BitmapFactory.decodeResource(resources, membersCardResId, options);

        context = getActivity();
        cardImage = new ImageView(context);

        if (membersCard != null) {
            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                // Both sides are multiplied by the scale, e.g. a 600x380 card at scale 1.5 is
                // requested as 900x570; the layout size is then read from the returned bitmap.
                membersCard = BitmapUtils.scaleBitmap(membersCard, membersCard.getWidth() * activity.getScale(), membersCard.getHeight() * activity.getScale());
            }
            cardImage.setImageBitmap(membersCard);

            int imageWidth = membersCard.getWidth();
            int imageHeight = membersCard.getHeight();
            LayoutParams mParams = new LayoutParams(imageWidth, imageHeight);
            mParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImage.setLayoutParams(mParams);
        } else {
            // 読み込めない場合はmembers_card_01のサイズで配置する
            Bitmap backup = BitmapFactory.decodeResource(resources, R.drawable.members_card_01, options);

            int imageWidth = backup.getWidth();
            int imageHeight = backup.getHeight();
            LayoutParams mParams = new LayoutParams(imageWidth, imageHeight);
            mParams.gravity = Gravity.CENTER_HORIZONTAL;
            cardImage.setLayoutParams(mParams);

            cardContainer.setBackgroundColor(Color.WHITE);
        }

        cardContainer.addView(cardImage);
        _pointFrame.addView(cardContainer);

        //会員ランクに合せて色を設定する
        if (activity.memberSettings.getPointMode().equals("3")) {
            context = getActivity();
            nameLabel = new TextView(context);

            // card name layout(position)
            nameLabel.bringToFront();
            nameLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // setTextSize takes sp; 55 times the scale is truncated, e.g. scale 1.5 gives 82.
            nameLabel.setTextSize((int) (55 * activity.getScale()));
            nameLabel.setMaxLines(1);
            // Names longer than five characters are blanked instead of being shown.
            if (activity.memberInfo.getName().length() > 5) {
                nameLabel.setText("");
            } else {
                nameLabel.setText(activity.memberInfo.getName());
            }
            nameLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            nameLabel.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // Ranks "4" and "6" get black text; every other rank gets white.
            if (memberRank.equals("4") || memberRank.equals("6")) {
                // 黒色 rank 4 6
                nameLabel.setTextColor(Color.BLACK);
            } else {
                nameLabel.setTextColor(Color.WHITE);
            }
            nameLabel.setBackground(null);
            // Label box is 55% of screen width by 15%, e.g. 594x162 on a 1080-wide screen,
            // anchored to the card's top-right.
            LayoutParams nameLayout = new LayoutParams((int)((int) activity.getScreenWidth() * 0.55), (int)(activity.getScreenWidth() * 0.15));
            nameLayout.gravity = Gravity.RIGHT; nameLayout.gravity |= Gravity.TOP;
            // An exactly 1440-wide screen uses 36% for the top margin (518); any other width uses
            // 35%, e.g. 378 on 1080.
            if (activity.getScreenWidth() == 1440) {
                nameLayout.topMargin = (int)(activity.getScreenWidth() * 0.36);
            } else {
                nameLayout.topMargin = (int)(activity.getScreenWidth() * 0.35);
            }
            // Right margin of 14% of width, e.g. 151 on a 1080-wide screen.
            nameLayout.rightMargin = (int)(activity.getScreenWidth() * 0.14);

            nameLabel.setLayoutParams(nameLayout);
            cardContainer.addView(nameLabel);

            context = getActivity();
            secondLabel = new TextView(context);

            // layout(position)
            secondLabel.bringToFront();
            secondLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            secondLabel.setText(activity.memberInfo.getSecondLabel());
            secondLabel.setMaxLines(1);
            secondLabel.setTextSize((int) (14 * activity.getScale()));
            secondLabel.setTypeface(Typeface.SANS_SERIF);
            if (memberRank.equals("4") || memberRank.equals("6")) {
                // 黒色 rank 4 6
                secondLabel.setTextColor(Color.BLACK);
            } else {
                secondLabel.setTextColor(Color.WHITE);
            }
            secondLabel.setBackground(null);
            // Same box size as the name label but lower and further right: right margin 8% and top
            // 51%, e.g. 86 and 550 on a 1080-wide screen.
            LayoutParams secondLayout = new LayoutParams((int)((int) activity.getScreenWidth() * 0.55), (int)(activity.getScreenWidth() * 0.15));
            secondLayout.gravity = Gravity.RIGHT; secondLayout.gravity |= Gravity.TOP;
            secondLayout.rightMargin = (int )(activity.getScreenWidth() * 0.08);
            secondLayout.topMargin = (int)(activity.getScreenWidth() * 0.51);
            secondLabel.setLayoutParams(secondLayout);
            cardContainer.addView(secondLabel);
        }

        // 仕切り線
        context = getActivity();
        // One-pixel, full-width divider between the card and the barcode row.
        FrameLayout _blackFrame = new FrameLayout(context);
        LayoutParams _blackFrameLayout = new LayoutParams((int)activity.getScreenWidth(), 1);
        _blackFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        _blackFrame.setLayoutParams(_blackFrameLayout);
        _pointFrame.addView(_blackFrame);

        // バーコード表示枠
        context = getActivity();
        FrameLayout barcodeLayout = new FrameLayout(context);
        // Barcode row is full width and 25% of the width tall, e.g. 270 px on a 1080-wide screen.
        LayoutParams bfLayout = new LayoutParams((int)activity.getScreenWidth(), (int)(activity.getScreenWidth() * 0.25));
        barcodeLayout.setLayoutParams(bfLayout);
        barcodeLayout.setBackgroundColor(Color.WHITE);

        // 空白を除去する
        String tempBarcodeString = activity.memberSettings.getCardCode().replaceAll(" ", "");
        // Spaces are stripped from the card code before the suffix is appended, e.g. "1234 5678"
        // plus suffix "9" encodes "123456789".
        tempBarcodeString = tempBarcodeString + activity.memberInfo.getSuffix();

        // オフライン時はEAN_13
        ImageView barcodeImage = new ImageView(getActivity());
        try {
            // EAN_13 is used whenever the activity is offline, whatever the stamp type.
            BarcodeFormat b_format = BarcodeFormat.EAN_13;
            if (!activity.isOffline) {
                // Online, stamp type "0" maps to CODE_128, "1" to EAN_13, "2" to CODABAR, "3" to
                // CODE_39, and anything else to CODE_128.
                switch (_stampType) {
                    case "0":
                        b_format = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        b_format = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        b_format = BarcodeFormat.CODABAR;
                        // Codabar content is wrapped in A–D start and stop characters before
                        // encoding.
                        tempBarcodeString = normalizeCodabar(tempBarcodeString);
                        break;
                    case "3":
                        b_format = BarcodeFormat.CODE_39;
                        break;
                    default:
                        b_format = BarcodeFormat.CODE_128;
                        break;
                }
            }

            Bitmap bitmap = encodeBarcode(tempBarcodeString, b_format, 1450, 250);
            // 作れない場合はCODE_128でつくる。
            if (bitmap == null) {
                bitmap = encodeBarcode(tempBarcodeString, BarcodeFormat.CODE_128, 1450, 250);
            }

            // If encoding throws WriterException this line is skipped, the image stays empty and
            // the rest of the layout still builds.
            barcodeImage.setImageBitmap(bitmap);

        } catch (WriterException e) {

        }
        // The bitmap is shown in a full-width box 15% of the width tall and is fitted into it by
        // the ImageView's default scale type.
        LayoutParams barcodeImageParams = new LayoutParams(
                (int)activity.getScreenWidth(),
                (int)(activity.getScreenWidth() * 0.15)
        );

        barcodeImageParams.gravity = Gravity.CENTER;
        barcodeImage.setLayoutParams(barcodeImageParams);

        barcodeLayout.addView(barcodeImage);
        // Tapping anywhere in the barcode row opens CartPlusDialog with TYPE "CART_PLUS_SYSTEM" in
        // its arguments.
        barcodeLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // DialogFragment.show with a transaction adds the dialog and commits that
                // transaction.
                FragmentTransaction fragmentTransaction =
                        getActivity().getSupportFragmentManager().beginTransaction();

                // Create and show the dialog.
                CartPlusDialog.newInstance();
                _cartPlusDialog = CartPlusDialog.newInstance();

                Bundle bundle = new Bundle();
                bundle.putString("TYPE", "CART_PLUS_SYSTEM");
                _cartPlusDialog.setArguments(bundle);
                _cartPlusDialog.show(fragmentTransaction, "Tag");
            }

        });

        _pointFrame.addView(barcodeLayout);

        // 仕切り線
        context = getActivity();
        FrameLayout blackFrame = new FrameLayout(context);
        LayoutParams blackFrameLayout = new LayoutParams((int)activity.getScreenWidth(), 1);
        blackFrame.setBackgroundColor(Color.parseColor("#c8c7cc"));
        blackFrame.setLayoutParams(blackFrameLayout);
        _pointFrame.addView(blackFrame);

        // Mode "3" builds, in order: owner row, use/about row, before-change row, the stamp/coupon
        // row when stamps are enabled, and the LSC/maintenance row.
        if (activity.memberSettings.getPointMode().equals("3")) {
            // 保有者ボタン
            context = getActivity();
            Bitmap button = null;

            ownerLayout = new FrameLayout(context);
            button = BitmapFactory.decodeResource(resources, R.drawable.point_btn_owner, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                // Same scale-by-factor step as the card image; each button's layout size is taken
                // from the scaled bitmap.
                button = BitmapUtils.scaleBitmap(button, button.getWidth() * activity.getScale(), button.getHeight() * activity.getScale());
            }

            context = getActivity();
            ownerButton = new ImageView(context);
            ownerButton.setImageBitmap(button);

            int imageWidth = button.getWidth();
            int imageHeight = button.getHeight();
            LayoutParams ownerMParams = new LayoutParams(imageWidth, imageHeight);
            ownerMParams.gravity = Gravity.TOP; ownerMParams.gravity |= Gravity.CENTER_HORIZONTAL;
            // Top and bottom margins of 4% of width, e.g. 43 px on a 1080-wide screen.
            ownerMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
            ownerMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.04);

            ownerButton.setLayoutParams(ownerMParams);
            ownerLayout.addView(ownerButton);
            _pointFrame.addView(ownerLayout);

            // 保有者URLがあればWeb表示、なければCartPlusログインへ
            if (activity.appSettings.ownerUrl != null && !activity.appSettings.ownerUrl.equals("")) {
                ownerButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final Bundle bundle = new Bundle();
                        bundle.putString("MOVE_URL", activity.appSettings.ownerUrl);

                        navigator.navigate(tag, "move_web", bundle);
                    }

                });
            } else {
                ownerButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The login target is stored before the event is sent, for the login flow
                        // to read.
                        StoragePaths.getInstance(getContext()).setLoginTarget(activity.loginTarget);

                        activity.sendEvent(tag, "move_login_cart_plus", null);
                    }

                });
            }

            // 利用ボタン
            context = getActivity();
            // useLayout holds the use button on the left and the about button on the right, so
            // both share one row and one visibility switch.
            useLayout = new FrameLayout(context);

            Bitmap button2 = BitmapFactory.decodeResource(resources, R.drawable.point_btn_use, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                button2 = BitmapUtils.scaleBitmap(button2, button2.getWidth() * activity.getScale(), button2.getHeight() * activity.getScale());
            }

            context = getActivity();
            actionButton = new ImageView(context);
            actionButton.setImageBitmap(button2);

            imageWidth = button2.getWidth();
            imageHeight = button2.getHeight();
            LayoutParams useMParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
            useMParams.gravity = Gravity.TOP; useMParams.gravity |= Gravity.LEFT;
            useMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
            // Left margin of 4.5% of width, e.g. 48 px on a 1080-wide screen; the about button
            // uses the same as a right margin.
            useMParams.leftMargin = (int)(activity.getScreenWidth() * 0.045);
            useMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.04);
            actionButton.setLayoutParams(useMParams);
            useLayout.addView(actionButton);

            _pointFrame.addView(useLayout);
            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appSettings.useUrl);
                    navigator.navigate(tag, "move_web", bundle);
                }

            });

            Bitmap button3 = BitmapFactory.decodeResource(resources, R.drawable.point_btn_about_j, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                button3 = BitmapUtils.scaleBitmap(button3, button3.getWidth() * activity.getScale(), button3.getHeight() * activity.getScale());
            }

            context = getActivity();
            actionButton = new ImageView(context);
            actionButton.setImageBitmap(button3);

            imageWidth = button3.getWidth();
            imageHeight = button3.getHeight();
            LayoutParams aboutMParams = new LayoutParams(imageWidth, imageHeight);
            aboutMParams.gravity = Gravity.TOP; aboutMParams.gravity |= Gravity.RIGHT;
            aboutMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
            aboutMParams.rightMargin = (int)(activity.getScreenWidth() * 0.045);
            aboutMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.04);
            actionButton.setLayoutParams(aboutMParams);

            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appSettings.aboutUrl);
                    navigator.navigate(tag, "move_web", bundle);
                }

            });
            useLayout.addView(actionButton);

            // Layout "A" shows the use/about row and hides the owner row; any other mode does the
            // reverse.
            if (layoutMode.equalsIgnoreCase("A")) {
                ownerLayout.setVisibility(View.GONE);
                useLayout.setVisibility(View.VISIBLE);
            } else {
                ownerLayout.setVisibility(View.VISIBLE);
                useLayout.setVisibility(View.GONE);
            }

            // 変更前ボタン
            context = getActivity();
            beforeChangeLayout = new FrameLayout(context);

            button = BitmapFactory.decodeResource(resources, R.drawable.point_btn_before_change, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                button = BitmapUtils.scaleBitmap(button, button.getWidth() * activity.getScale(), button.getHeight() * activity.getScale());
            }

            context = getActivity();
            beforeChangeButton = new ImageView(context);
            beforeChangeButton.setImageBitmap(button);

            imageWidth = button.getWidth();
            imageHeight = button.getHeight();
            final LayoutParams beforeMParams = new LayoutParams(imageWidth, imageHeight);
            beforeMParams.gravity = Gravity.TOP; beforeMParams.gravity |= Gravity.CENTER_HORIZONTAL;

            // Only layout "A" without stamps adds bottom padding of 20% of width (216 on 1080) so
            // the last visible row is not at the very bottom; layout "A" with stamps leaves the
            // padding as it is.
            if (layoutMode.equalsIgnoreCase("A")) {
                if (!activity.appSettings.stampEnabled) {
                    beforeChangeLayout.setPadding(0, 0, 0, (int) (activity.getScreenWidth() * 0.2));
                }
            } else {
                beforeChangeLayout.setPadding(0, 0, 0, 0);
            }

            beforeChangeButton.setLayoutParams(beforeMParams);
            beforeChangeLayout.addView(beforeChangeButton);

            _pointFrame.addView(beforeChangeLayout);

            beforeChangeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Routed as an event through the activity rather than through navigator.
                    activity.sendEvent(tag, "move_settingtrans", null);
                }

            });

            // スタンプ・クーポンボタン
            if (activity.appSettings.stampEnabled) {
                context = getActivity();
                couponLayout = new FrameLayout(context);

                button2 = BitmapFactory.decodeResource(resources, R.drawable.point_btn_stamp, options);

                // 画面倍率に合わせて拡大縮小
                if (activity.getScale() != 1f) {
                    button2 = BitmapUtils.scaleBitmap(button2, button2.getWidth() * activity.getScale(), button2.getHeight() * activity.getScale());
                }

                context = getActivity();
                actionButton = new ImageView(context);
                actionButton.setImageBitmap(button2);

                imageWidth = button2.getWidth();
                imageHeight = button2.getHeight();
                LayoutParams couponMParams = new LayoutParams(imageWidth, imageHeight);
                couponMParams.gravity = Gravity.TOP; couponMParams.gravity |= Gravity.LEFT;
                couponMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
                couponMParams.leftMargin = (int)(activity.getScreenWidth() * 0.045);
                // Bottom margin of 20% of width (216 on 1080) leaves space below this row.
                couponMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.2);
                actionButton.setLayoutParams(couponMParams);

                couponLayout.addView(actionButton);
                actionButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        activity.sendEvent(tag, "move_stamp_cart_plus", null);
                    }

                });

                button = BitmapFactory.decodeResource(resources, R.drawable.point_btn_coupon, options);

                // 画面倍率に合わせて拡大縮小
                if (activity.getScale() != 1f) {
                    button = BitmapUtils.scaleBitmap(button, button.getWidth() * activity.getScale(), button.getHeight() * activity.getScale());
                }

                context = getActivity();
                actionButton = new ImageView(context);
                actionButton.setImageBitmap(button);

                imageWidth = button.getWidth();
                imageHeight = button.getHeight();
                LayoutParams btnMParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                btnMParams.gravity = Gravity.TOP; btnMParams.gravity |= Gravity.RIGHT;
                btnMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
                btnMParams.rightMargin = (int)(activity.getScreenWidth() * 0.045);
                btnMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.2);
                actionButton.setLayoutParams(btnMParams);
                couponLayout.addView(actionButton);

                _pointFrame.addView(couponLayout);

                actionButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        activity.sendEvent(tag, "move_coupon", null);
                    }

                });

            }

            // LSCボタン
            context = getActivity();
            // lscLayout holds the LSC button on the left and the maintenance button on the right
            // in one row.
            lscLayout = new FrameLayout(context);

            button2 = BitmapFactory.decodeResource(resources, R.drawable.point_btn_lsc, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                button2 = BitmapUtils.scaleBitmap(button2, button2.getWidth() * activity.getScale(), button2.getHeight() * activity.getScale());
            }

            context = getActivity();
            actionButton = new ImageView(context);
            actionButton.setImageBitmap(button2);

            imageWidth = button2.getWidth();
            imageHeight = button2.getHeight();
            LayoutParams lscMParams = new LayoutParams(imageWidth, imageHeight);
            lscMParams.gravity = Gravity.TOP; lscMParams.gravity |= Gravity.LEFT;
            lscMParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
            lscMParams.leftMargin = (int)(activity.getScreenWidth() * 0.045);
            lscMParams.bottomMargin = (int)(activity.getScreenWidth() * 0.2);
            actionButton.setLayoutParams(lscMParams);
            lscLayout.addView(actionButton);

            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appSettings.lscUrl);
                    // Each web-opening button reads its URL from appSettings when tapped, so it
                    // uses the value current at that moment.
                    navigator.navigate(tag, "move_web", bundle);

                }

            });

            // アフターメンテナンスボタン
            button = BitmapFactory.decodeResource(resources, R.drawable.point_btn_after_mainte, options);

            // 画面倍率に合わせて拡大縮小
            if (activity.getScale() != 1f) {
                button = BitmapUtils.scaleBitmap(button, button.getWidth() * activity.getScale(), button.getHeight() * activity.getScale());
            }

            context = getActivity();
            actionButton = new ImageView(context);
            actionButton.setImageBitmap(button);

            imageWidth = button.getWidth();
            imageHeight = button.getHeight();
            LayoutParams lscMainteParams = new LayoutParams(imageWidth, imageHeight);
            lscMainteParams.gravity = Gravity.TOP; lscMainteParams.gravity |= Gravity.RIGHT;
            lscMainteParams.topMargin = (int)(activity.getScreenWidth() * 0.04);
            lscMainteParams.rightMargin = (int)(activity.getScreenWidth() * 0.045);
            lscMainteParams.bottomMargin = (int)(activity.getScreenWidth() * 0.2);
            actionButton.setLayoutParams(lscMainteParams);

            lscLayout.addView(actionButton);

            _pointFrame.addView(lscLayout);

            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final Bundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", activity.appSettings.mainteUrl);
                    navigator.navigate(tag, "move_web", bundle);
                }

            });

            // Layout "A" hides the LSC row and shows the coupon row; other modes show LSC and hide
            // coupon. This mirrors the owner/use switch above.
            if (layoutMode.equalsIgnoreCase("A")) {
                lscLayout.setVisibility(View.GONE);
                if (activity.appSettings.stampEnabled) {
                    couponLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lscLayout.setVisibility(View.VISIBLE);
                if (activity.appSettings.stampEnabled) {
                    couponLayout.setVisibility(View.GONE);
                }
            }
        } else if (activity.memberSettings.getPointMode().equals("2")) {

            // In mode "2" an info image is added only when the settings flag it and the file
            // exists in the image directory under "point/members-card_info_btn.png".
            if (activity.pointSettings.hasInfoImage) {

                context = getActivity();
                FrameLayout memberInfoImageContainer = new FrameLayout(context);
                String infoImageFileName =
                        StoragePaths
                                .getInstance(activity.getApplicationContext())
                                .getImageDirectory() + "point/members-card_info_btn.png";

                File _file = new File(infoImageFileName);
                if (_file.exists()) {

                    // Loaded from storage with density scaling, then multiplied by the activity
                    // scale like the other images.
                    Bitmap bitmap = BitmapFactory.decodeFile(_file.getAbsolutePath());
                    if (activity.getScale() != 1f) {
                        bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getScale(), bitmap.getHeight() * activity.getScale());
                    }

                    context = getActivity();
                    ImageView infoImage = new ImageView(context);
                    infoImage.setImageBitmap(bitmap);

                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    LayoutParams mParams = new LayoutParams(imageWidth, imageHeight);
                    mParams.gravity = Gravity.TOP; mParams.gravity |= Gravity.CENTER_HORIZONTAL;
                    mParams.topMargin = (int) (activity.getScreenWidth() * 0.04);
                    infoImage.setLayoutParams(mParams);

                    memberInfoImageContainer.addView(infoImage);
                    _pointFrame.addView(memberInfoImageContainer);

                    // 案内URLをWeb表示
                    infoImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The info URL is read on each tap; an empty or null URL makes the tap
                            // do nothing, otherwise it opens with ACCESS "1".
                            String moveUrl = activity.pointSettings.getInfoUrl();
                            if (!TextUtils.isEmpty(moveUrl)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("MOVE_URL", moveUrl);
                                bundle.putString("ACCESS", "1");
                                navigator.navigate(tag, "move_web", bundle);
                            }
                        }
                    });
                }
            }


            // When the feature is enabled, three single-line text rows from member info are
            // stacked vertically, each cut with an ellipsis at the end.
            if (activity.appSettings.isCartPlusEnabled()) {
                context = getActivity();
                infoLayout = new LinearLayout(context);
                infoLayout.setOrientation(LinearLayout.VERTICAL);

                LayoutParams infoLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                infoLayoutParams.gravity = Gravity.LEFT;

                // left
                infoLayoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.06);
                // right
                infoLayoutParams.rightMargin = (int) (activity.getScreenWidth() * 0.06);
                // top
                infoLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.04);
                infoLayout.setLayoutParams(infoLayoutParams);

                context = getActivity();
                infoLine1 = new TextView(context);
                infoLine1.setGravity(Gravity.LEFT);
                infoLine1.setText(activity.memberInfo.getInfoLine1());
                infoLine1.setMaxLines(1);
                infoLine1.setEllipsize(TextUtils.TruncateAt.END);
                infoLine1.setTextSize((int) (14 * activity.getScale()));
                infoLine1.setTypeface(Typeface.SANS_SERIF);
                infoLine1.setTextColor(Color.BLACK);

                infoLayout.addView(infoLine1);

                context = getActivity();
                infoLine2 = new TextView(context);
                infoLine2.setGravity(Gravity.LEFT);
                infoLine2.setText(activity.memberInfo.getInfoLine2());
                infoLine2.setMaxLines(1);
                infoLine2.setEllipsize(TextUtils.TruncateAt.END);
                infoLine2.setTextSize((int) (14 * activity.getScale()));
                infoLine2.setTypeface(Typeface.SANS_SERIF);
                infoLine2.setTextColor(Color.BLACK);
                LayoutParams line2Layout = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                line2Layout.gravity = Gravity.LEFT;
                // A 1% top margin separates the second and third lines from the one above, e.g. 10
                // px on a 1080-wide screen.
                line2Layout.topMargin = (int) (activity.getScreenWidth() * 0.01);
                infoLine2.setLayoutParams(line2Layout);

                infoLayout.addView(infoLine2);

                context = getActivity();
                infoLine3 = new TextView(context);
                infoLine3.setGravity(Gravity.LEFT);
                infoLine3.setText(activity.memberInfo.getInfoLine3());
                infoLine3.setMaxLines(1);
                infoLine3.setEllipsize(TextUtils.TruncateAt.END);
                infoLine3.setTextSize((int) (14 * activity.getScale()));
                infoLine3.setTypeface(Typeface.SANS_SERIF);
                infoLine3.setTextColor(Color.BLACK);
                LayoutParams line3Layout = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                line3Layout.gravity = Gravity.LEFT;
                line3Layout.topMargin = (int) (activity.getScreenWidth() * 0.01);
                infoLine3.setLayoutParams(line3Layout);

                infoLayout.addView(infoLine3);

                _pointFrame.addView(infoLayout);
            }

        }


        // The settings of refresh layout
        _refreshLayout.setRefreshing(false);
        // A pull clears the spinner at once and then, 2000 ms later, starts one reload: member
        // points in mode "3", card points otherwise. The refreshing flag blocks further reloads
        // until updateViews clears it.
        _refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                _refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (!refreshing) {

                            // リロード開始
                            refreshing = true;
                            if (activity.memberSettings.getPointMode().equals("3")) {
                                activity.reloadMemberPoints();
                            } else {
                                activity.reloadCardPoints();
                            }
                        }

                    }

                }, 2000);

            }

        });

    }

    /**
     * Set by the two card selectors and read by buildLayout and updateViews; it keeps its previous
     * value if neither selector runs.
     */
    int cardDrawableId;
    /**
     * Ranks "2" to "10" each map to their own card and layout "B"; any other string, including the
     * default "1", gets the default card and layout "A".
     */
    private void selectCardDrawable(String rank) {

        // 描画するカードを選択する
        switch (rank) {
            case "2":
                cardDrawableId = R.drawable.point_card_amcj;
                layoutMode = "B";
                break;
            case "3":
                cardDrawableId = R.drawable.point_card_cozy_cyo;
                layoutMode = "B";
                break;
            case "4":
                cardDrawableId = R.drawable.point_card_cozy_fu;
                layoutMode = "B";
                break;
            case "5":
                cardDrawableId = R.drawable.point_card_cozy;
                layoutMode = "B";
                break;
            case "6":
                cardDrawableId = R.drawable.point_card_interdeco;
                layoutMode = "B";
                break;
            case "7":
                cardDrawableId = R.drawable.point_card_inzone_m;
                layoutMode = "B";
                break;
            case "8":
                cardDrawableId = R.drawable.point_card_inzone;
                layoutMode = "B";
                break;
            case "9":
                cardDrawableId = R.drawable.point_card_johnson;
                layoutMode = "B";
                break;
            case "10":
                cardDrawableId = R.drawable.point_card_naturie;
                layoutMode = "B";
                break;

            // それ以外
            default:
                cardDrawableId = R.drawable.point_card_jpoint;
                layoutMode = "A";
                break;
        }
    }

    /**
     * A null, empty or "0" rank uses members_card_01. Otherwise the rank is parsed and padded to
     * two digits, e.g. "3" or "03" gives "members_card_03" and "12" gives "members_card_12". A
     * non-numeric rank throws NumberFormatException. Layout is always "A".
     */
    private void selectMembersCard(String rank) {

        if (rank == null || rank.equals("") || rank.equals("0")) {
            // データなしの時はmembers_card_01
            cardDrawableId = R.drawable.members_card_01;
        } else {
            //会員ランクに応じたドローアブルを取得する
            int rankValue = Integer.parseInt(rank);
            String drawableAssetName = "members_card_" + rankValue;
            if (rankValue < 10) {
                drawableAssetName = "members_card_0" + rankValue;
            }
            // The id comes from the resolver by name; if it does not point to a decodable image,
            // buildLayout falls back to the members_card_01 size.
            cardDrawableId = resourceResolver.getDrawableId(drawableAssetName);
        }
        layoutMode = "A";

    }

    private String normalizeCodabar(String codabar) {

        // 末尾・先頭がA～Dでなければ"A"を付与する
        if(!codabar.substring(codabar.length()-1).matches("^[A-D]$")){
            // The check is case-sensitive: a lowercase a–d does not count as a start or stop
            // character.
            codabar += "A";
        }
        if(!codabar.substring(0,1).matches("^[A-D]$")){
            // e.g. "123456" becomes "A123456A", and "B123" becomes "B123A" because only the end
            // needed a stop character.
            codabar = "A" + codabar;
        }
        return codabar;
    }

    // 表示更新
    public void updateViews() {

        // 会員ランクを取得する
        memberRank = activity.memberInfo.getRank();
        // updateViews re-reads the rank after a reload and updates the existing views in place
        // without rebuilding them, using the same defaulting, card selection and colour rules as
        // buildLayout. It ends by clearing the spinner and the refreshing flag.
        if (memberRank == null || memberRank.equals("")) {
            // 会員ランクが空であれば 1 とする
            memberRank = "1";
        }

        // 会員ランクに応じたドローアブルを取得、初期化する
        if (activity.memberSettings.getPointMode().equals("3")) {
            selectCardDrawable(memberRank);
        } else if (activity.memberSettings.getPointMode().equals("2")) {
            selectMembersCard(memberRank);
        }

        int membersCardResId = cardDrawableId;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // There is no fallback here; if the card cannot be decoded, a null bitmap is set and the
        // image is cleared.
        Bitmap membersCard = BitmapFactory.decodeResource(resources, membersCardResId, options);

        // 画面倍率に合わせて拡大縮小
        if (membersCard != null && activity.getScale() != 1f) {
            membersCard = BitmapUtils.scaleBitmap(membersCard, membersCard.getWidth() * activity.getScale(), membersCard.getHeight() * activity.getScale());
        }
        // cardImage is null until buildLayout has run, in which case only the rank and card
        // selection are updated.
        if (cardImage != null) {
            cardImage.setImageBitmap(membersCard);
        }

        // Name and second-label text and colours are refreshed only in mode "3", where those
        // labels exist.
        if (activity.memberSettings.getPointMode().equals("3")) {

            if (nameLabel != null) {
                if (activity.memberInfo.getName().length() > 5) {
                    nameLabel.setText("");
                } else {
                    nameLabel.setText(activity.memberInfo.getName());
                }
            }

            if (memberRank.equals("4") || memberRank.equals("6")) {
                // 黒色 rank 4 6
                nameLabel.setTextColor(Color.BLACK);
            } else {
                nameLabel.setTextColor(Color.WHITE);
            }

            if (secondLabel != null) {
                secondLabel.setText(activity.memberInfo.getSecondLabel());
            }

            if (memberRank.equals("4") || memberRank.equals("6")) {
                // 黒色 rank 4 6
                secondLabel.setTextColor(Color.BLACK);
            } else {
                secondLabel.setTextColor(Color.WHITE);
            }

            if (activity.memberSettings.getPointMode().equals("3")) {
                // 変更前ボタンのパディング
                if (layoutMode.equalsIgnoreCase("A")) {
                    if (!activity.appSettings.stampEnabled) {
                        beforeChangeLayout.setPadding(0, 0, 0, (int) (activity.getScreenWidth() * 0.2));
                    }
                } else {
                    beforeChangeLayout.setPadding(0, 0, 0, 0);
                }
            }

            // 保有者ボタン・利用ボタンの切り替え
            if (layoutMode.equalsIgnoreCase("A")) {
                ownerLayout.setVisibility(View.GONE);
                useLayout.setVisibility(View.VISIBLE);
            } else {
                ownerLayout.setVisibility(View.VISIBLE);
                useLayout.setVisibility(View.GONE);
            }

            // LSCボタン・スタンプボタンの切り替え
            if (layoutMode.equalsIgnoreCase("A")) {
                lscLayout.setVisibility(View.GONE);
                if (activity.appSettings.stampEnabled) {
                    couponLayout.setVisibility(View.VISIBLE);
                }
            } else {
                lscLayout.setVisibility(View.VISIBLE);
                if (activity.appSettings.stampEnabled) {
                    couponLayout.setVisibility(View.GONE);
                }
            }

        }

        // The settings of refresh layout
        _refreshLayout.setRefreshing(false);
        // Clearing the flag here re-enables pull-to-refresh reloads and lets a later delayed build
        // run.
        refreshing = false;
    }
}

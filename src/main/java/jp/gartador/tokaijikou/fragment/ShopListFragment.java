/*
 * Builds a scrolling table of shop rows from the shared list `RootActivityImpl.shopDetails`. The
 * rows are either the shops of one category, the favourite shops, or every shop for a map search,
 * and they are built on the main thread about 300 ms after the view is first inflated. When the
 * fragment's view is reused, the rows are rebuilt about 400 ms later. Each row queues its shop
 * image in `pendingImages`; `loadNextImage` and `onImageLoaded` then fetch the queue one entry at
 * a time, in row order, through `ImageLoader`. Tapping a star either edits a comma-separated id
 * string in storage directly, or sends `FAVORITE_CHANGE` through `eventBus` and polls
 * `RootActivityImpl.favorites` until the change shows up. The `paused` flag, set by the lifecycle
 * callbacks, stops new image requests while the fragment is paused.
 */
package jp.gartador.tokaijikou.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.common.fragment.BaseFragment;
import jp.gartador.tokaijikou.common.method.BitmapUtils;
import jp.gartador.tokaijikou.model.ShopDetailList;
import jp.gartador.tokaijikou.network.client.ImageLoader;
import jp.gartador.tokaijikou.storage.StoragePaths;

/**
 * Implements `Runnable` so the first build can wait on a background thread, and
 * `ImageLoader.Callback` so it can receive each image requested from the `pendingImages` queue.
 */
public class ShopListFragment extends BaseFragment implements Runnable, ImageLoader.Callback {
    private final int defaultCategoryId = -1;
    private final int defaultShopId = -1;
    View rootView;
    Resources resources;
    TableLayout listLayout;
    /**
     * Read from the `CATEGORY_ID` argument in `populateShops`. A negative value selects the
     * favourites list; any other value is matched against each shop's category id, except in map
     * search.
     */
    int categoryId;
    String categoryShop;
    RootActivityImpl activity;
    /**
     * Comes from the `CategoryToShop` argument. When true, favourites are kept as a
     * comma-separated string in storage under `activity.favoriteKey` and tapping a row does not
     * navigate; when false, favourites come from `RootActivityImpl.favorites` and changes go
     * through `eventBus`.
     */
    boolean fromCategory;
    /**
     * Set in `onPause` and cleared in `onStart` and `onResume`. While it is true, `loadNextImage`
     * requests nothing and `ShopRow.onImageLoaded` drops what it receives.
     */
    boolean paused = false;
    /**
     * Replaced in `onCreate` by the `TYPE_SEARCH` argument. The value `search_map` shows every
     * shop with its distance, a taller photo column and a title taken from resources.
     */
    String searchType = "";
    /**
     * Set when the rows were built from `RootActivityImpl.favorites`. Removing a favourite then
     * hides the whole row instead of just swapping the stars.
     */
    private boolean favoriteListActive = false;
    /**
     * Counts failed loads. `onImageLoaded` raises it on each failure and does not reset it on
     * success; when `loadNextImage` finds it at 5 or more, it drops the head of the queue and
     * resets it to 0.
     */
    public int retryCount = 0;
    /**
     * FIFO queue of images still to fetch. Index 0 is always the one being requested; `buildRow`
     * appends entries, and they leave on success, after the retry limit, or when
     * `clearPendingImages` runs.
     */
    private ArrayList<PendingImage> pendingImages = new ArrayList<PendingImage>();

    /**
     * Pairs the id sent to the loader with the view that should show the result. The field named
     * `shopId` actually receives the shop's image id from `buildRow`, and that same string is the
     * loader tag `findPendingImage` matches on.
     */
    private class PendingImage {
        String shopId;
        ImageView imageView;

        public PendingImage(String shopId, ImageView imageView) {
            this.shopId = shopId;
            this.imageView = imageView;
        }
    }

    /**
     * One table row per shop. `buildRow` fills it and wires the star and row click handlers; its
     * own loader and callback scale a received bitmap on a background thread and put it into
     * `imageView`.
     */
    private class ShopRow extends TableRow implements Runnable, ImageLoader.Callback {
        ImageView imageView;
        Bitmap bitmap;
        /**
         * Created when the row is constructed, using the fragment's activity; the constructor
         * registers this row as its callback.
         */
        ImageLoader loader = new ImageLoader(getActivity());

        public ShopRow(Context context) {
            super(context);
            loader.setCallback(this);
        }


        /**
         * `position` indexes the full `RootActivityImpl.shopDetails.getShops()` list, not the
         * filtered rows, so callers pass the shop's index in that list. The tree stacks a divider,
         * an overlay frame (name, photo column, text column), a second divider and a spacer, then
         * adds all of it to this row.
         */
        private TableRow buildRow(final int position) {
            // ディスプレイ情報
            float density = activity.getDensity() * activity.getScaleRatio();
            // dpをpxに変換
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getActivity().getResources().getDisplayMetrics());
            // `width` and `height` are reused for each decoded bitmap's size. Every dp-like
            // constant below is multiplied by `density`, which is the device density times the app
            // scale ratio. For example, density 2 and ratio 1.5 give 3, so a margin of 15 becomes
            // 45 px.
            int width;
            int height;

            // 店舗画像
            imageView = new ImageView(getActivity());
            // `FIT_CENTER` keeps a loaded shop image's aspect ratio inside the fixed box sized
            // from the placeholder below.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            /////////////////////////////////////////////////////////////////////
            /// 1行目から順に貼り付け MainLayout(横) ///
            /////////////////////////////////////////////////////////////////////

            //画面の横幅
            float mainLayoutWidth = activity.getScreenWidth();

            /////////////////////////////////
            // 縦のレイアウト//
            /////////////////////////////////
            LinearLayout rowLayout = new LinearLayout(getActivity());
            // Children are stacked top to bottom in the order added: divider, content frame,
            // second divider, spacer.
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            /////////////////////////////////
            // 横のレイアウト //
            /////////////////////////////////
            FrameLayout frameLayout = new FrameLayout(getActivity());

            // 区切り線
            String path = StoragePaths.getInstance(activity.getApplicationContext()).getBaseDir() + "common/common_line.png";
            // `BitmapFactory.decodeFile` returns null when the file is absent or unreadable. With
            // a scale ratio other than 1, the `getHeight` call below then throws; with a ratio of
            // 1, the divider view simply shows nothing.
            File lineFile = new File(path);
            Bitmap lineBitmap = BitmapFactory.decodeFile(lineFile.getAbsolutePath());
            // 幅補正
            if (activity.getScaleRatio() != 1.0f) {
                // The divider is stretched to the screen width while its height follows the ratio;
                // for example, a 4 px high image at ratio 1.5 becomes 6 px high.
                float lineWidth = activity.getScreenWidth();
                float lineHeight = lineBitmap.getHeight() * activity.getScaleRatio();
                lineBitmap = BitmapUtils.scale(lineBitmap, lineWidth, lineHeight);
            }

            ImageView horizontalLineLayoutBar = new ImageView(getActivity());
            horizontalLineLayoutBar.setImageBitmap(lineBitmap);
            horizontalLineLayoutBar.setScaleType(ImageView.ScaleType.FIT_XY);
            // The view height is fixed at 2 × `density` no matter what the bitmap height is;
            // `FIT_XY` stretches the bitmap into that box.
            FrameLayout.LayoutParams horizontalLineLayoutBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            horizontalLineLayoutBarParams.gravity = Gravity.TOP | Gravity.LEFT;
            horizontalLineLayoutBar.setLayoutParams(horizontalLineLayoutBarParams);

            rowLayout.addView(horizontalLineLayoutBar);

            // テキスト
            TextView horizontalLayoutTextview = new TextView(getActivity());

            // The name spans the full screen width at the top of the frame, on one line, cut with
            // an ellipsis; the photo and text columns sit below it through their own top margins.
            width = (int) activity.getScreenWidth();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            params.topMargin = (int) (15 * density);
            horizontalLayoutTextview.setEllipsize(TextUtils.TruncateAt.END);
            horizontalLayoutTextview.setLayoutParams(params);
            horizontalLayoutTextview.setSingleLine();
            horizontalLayoutTextview.setPadding(
                    (int) (15 * density), //Left
                    (int) (2 * density), //Top
                    (int) (15 * density), //Right
                    (int) (2 * density)  //Bottom
            );
            horizontalLayoutTextview.setTypeface(null, Typeface.BOLD);
            horizontalLayoutTextview.setTextColor(Color.parseColor("#646464"));
            // `setTextSize(float)` takes sp. The size is 14 scaled by the ratio and divided by
            // `activity.textScale`; for example, ratio 1.5 and `textScale` 1.2 give 17.5 sp.
            horizontalLayoutTextview.setTextSize(14 * activity.getScaleRatio() / activity.textScale);
            horizontalLayoutTextview.setText(RootActivityImpl.shopDetails.getShops().get(position).getShopName());
            frameLayout.addView(horizontalLayoutTextview);

            // 画像部分 相対按分
            FrameLayout photoLayout = new FrameLayout(getActivity());

            FrameLayout.LayoutParams photoLayoutParams = null;
            // Map rows get a taller photo column (230 instead of 213) so there is room for the
            // distance label placed at 190 below.
            if (searchType.equals("search_map")) {
                photoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (230 * density));
            } else {
                photoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (213 * density));
            }
            photoLayoutParams.gravity = Gravity.LEFT;
            // The 70 × `density` top margin places the photo column below the name line; the right
            // and bottom margins use the 10 dp `padding` converted from display metrics.
            photoLayoutParams.setMargins(
                    (int) (16 * density), //left
                    (int) (70 * density), //top
                    padding / 2,
                    padding
            );
            photoLayout.setLayoutParams(photoLayoutParams);


            // 画像未設定時の画像
            path = StoragePaths.getInstance(activity.getApplicationContext()).getBaseDir() + "multi/no_img.png";
            File no_img_file = new File(path);
            // The placeholder's scaled size also fixes the image box for every row, so a
            // downloaded image is fitted into the same box (see `stateParams`).
            Bitmap no_img_bitmap = BitmapFactory.decodeFile(no_img_file.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                no_img_bitmap = BitmapUtils.scale(no_img_bitmap,
                        no_img_bitmap.getWidth() * activity.getScaleRatio(),
                        no_img_bitmap.getHeight() * activity.getScaleRatio());
            }

            // This size feeds `stateParams`, which also sets the left offset of the text column.
            height = no_img_bitmap.getHeight();
            width = no_img_bitmap.getWidth();

            String imageId = RootActivityImpl.shopDetails.getShops().get(position).getShopImageId();
            // A null or empty id becomes `"0"` and shows the placeholder; `parseInt` throws on any
            // other non-numeric text. For example, `""` gives the placeholder, while `"57"` is
            // queued with tag `"57"`.
            imageId = imageId == null || imageId.equals("") ? "0" : imageId;
            int shopImageId = Integer.parseInt(imageId);
            if (shopImageId > 0) {
                // Only queued here. Loading starts when the caller runs `loadNextImage` after all
                // rows are built, and the placeholder is not set in this branch, so the view stays
                // empty until the image arrives.
                PendingImage pendingImage = new PendingImage(imageId, imageView);
                pendingImages.add(pendingImage);
            } else {
                imageView.setImageBitmap(no_img_bitmap);
            }

            // The `stateParams` width is reused below to offset the text column past the image
            // box.
            FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(width, height);
            imageView.setLayoutParams(stateParams);

            photoLayout.addView(imageView);

            // 追加部分
            // マーク状態の変更
            ImageView favoriteOff = new ImageView(getActivity());

            // The star and icon images come from `getLayoutDir`, while the divider and placeholder
            // come from `getBaseDir`.
            path = StoragePaths.getInstance(activity.getApplicationContext()).getLayoutDir() + "multi/multi_list_star_off.png";
            File favoriteFile = new File(path);
            Bitmap favoriteBitmap_off = BitmapFactory.decodeFile(favoriteFile.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                float favoriteWidth = favoriteBitmap_off.getWidth() * activity.getScaleRatio();
                float favoriteHeight = favoriteBitmap_off.getHeight() * activity.getScaleRatio();
                favoriteBitmap_off = BitmapUtils.scale(favoriteBitmap_off, favoriteWidth, favoriteHeight);
            }

            width = favoriteBitmap_off.getWidth();
            height = favoriteBitmap_off.getHeight();

            FrameLayout.LayoutParams favoriteOffParams = new FrameLayout.LayoutParams(width, height);
            favoriteOffParams.gravity = Gravity.CENTER_HORIZONTAL;
            // The off star is centred in the photo column at 136 × `density` from its top; the on
            // star below copies only this top margin.
            favoriteOffParams.topMargin = (int) (136 * density);
            favoriteOff.setLayoutParams(favoriteOffParams);

            favoriteOff.setImageBitmap(favoriteBitmap_off);

            photoLayout.addView(favoriteOff);

            // マーク状態の変更
            final ImageView favoriteOn = new ImageView(getActivity());

            path = StoragePaths.getInstance(activity.getApplicationContext()).getLayoutDir() + "multi/multi_list_star_on.png";
            File favoriteOnFile = new File(path);
            Bitmap favoriteBitmapOn = BitmapFactory.decodeFile(favoriteOnFile.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                float favoriteWidth = favoriteBitmapOn.getWidth() * activity.getScaleRatio();
                float favoriteHeight = favoriteBitmapOn.getHeight() * activity.getScaleRatio();
                favoriteBitmapOn = BitmapUtils.scale(favoriteBitmapOn, favoriteWidth, favoriteHeight);
            }

            width = favoriteBitmapOn.getWidth();
            height = favoriteBitmapOn.getHeight();

            FrameLayout.LayoutParams favoriteOnParams = new FrameLayout.LayoutParams(width, height);
            favoriteOnParams.topMargin = favoriteOffParams.topMargin;
            favoriteOn.setLayoutParams(favoriteOnParams);

            favoriteOn.setImageBitmap(favoriteBitmapOn);

            photoLayout.addView(favoriteOn);

            // Default state is "not a favourite"; the checks below overwrite it.
            favoriteOn.setVisibility(ImageView.GONE);
            favoriteOff.setVisibility(ImageView.VISIBLE);

            if (fromCategory) {
                String favorite = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                // Favourites are stored as ids followed by commas, such as `"12,40,"`. `split`
                // drops the trailing empty string, giving `["12","40"]`, so the shop id is
                // compared as a string; id 40 shows the on star.
                List<String> favoriteIdList = new ArrayList<>(Arrays.asList(favorite.split(",")));
                if (!favoriteIdList.contains(String.valueOf(RootActivityImpl.shopDetails.getShops().get(position).getId()))) {
                    favoriteOn.setVisibility(ImageView.GONE);
                    favoriteOff.setVisibility(ImageView.VISIBLE);
                } else {
                    favoriteOn.setVisibility(ImageView.VISIBLE);
                    favoriteOff.setVisibility(ImageView.GONE);
                }
            } else {
                // Outside category mode, membership comes from
                // `RootActivityImpl.favorites.getIds()`. A null or empty list means no favourites.
                if (RootActivityImpl.favorites.getIds() != null
                        && RootActivityImpl.favorites.getIds().size() != 0
                        && RootActivityImpl.favorites.getIds().contains(RootActivityImpl.shopDetails.getShops().get(position).getId())) {
                    favoriteOn.setVisibility(ImageView.VISIBLE);
                    favoriteOff.setVisibility(ImageView.GONE);
                } else {
                    favoriteOn.setVisibility(ImageView.GONE);
                    favoriteOff.setVisibility(ImageView.VISIBLE);
                }
            }

            // マップ距離部分
            if (searchType.equals("search_map")) {

                // 距離表示
                LinearLayout distanceLayout = new LinearLayout(getActivity());
                distanceLayout.setOrientation(LinearLayout.HORIZONTAL);

                FrameLayout.LayoutParams distanceLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                distanceLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                distanceLayoutParams.topMargin = (int) (190 * density);

                distanceLayout.setLayoutParams(distanceLayoutParams);

                // `String.format` without a locale uses the device default, so 1.234 shows as
                // `"1.23"`, or `"1,23"` in locales that use a comma, followed by a separate `km`
                // label.
                String strDistance = String.format("%.2f", RootActivityImpl.shopDetails.getShops().get(position).getDistance());

                // テキスト
                TextView distanceTextview = new TextView(getActivity());

                // Unlike the name, the distance and unit sizes are not divided by
                // `activity.textScale`.
                distanceTextview.setTextSize(14 * activity.getScaleRatio());
                distanceTextview.setText(strDistance);
                distanceTextview.setTypeface(Typeface.DEFAULT_BOLD);
                distanceTextview.setTextColor(Color.rgb(7, 140, 216));
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                distanceLayout.addView(distanceTextview);

                // テキスト
                TextView unitTextview = new TextView(getActivity());

                unitTextview.setTextSize(11 * activity.getScaleRatio());
                unitTextview.setText("km");
                unitTextview.setTextColor(Color.rgb(7, 140, 216));
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                distanceLayout.addView(unitTextview);


                photoLayout.addView(distanceLayout);
            }

            // Added after the name text, so within the frame the photo column is drawn over the
            // name's area where they overlap.
            frameLayout.addView(photoLayout);

            ////////////////////////////////////////////////////////
            ///        横(1行目から順に貼り付け 相対按分		 ///
            ////////////////////////////////////////////////////////

            // リニアレイアウト(縦)
            LinearLayout verticalLayout = new LinearLayout(getActivity());

            FrameLayout.LayoutParams verticalLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            verticalLayoutParams.topMargin = (int) (61 * density);
            // The text column starts right of the image box. For example, a 200 px box at density
            // 3 gives a left margin of 200 + 90 = 290 px, and a top margin of 183 px.
            verticalLayoutParams.leftMargin = (int) (stateParams.width + (30 * density));
            verticalLayout.setLayoutParams(verticalLayoutParams);

            verticalLayout.setOrientation(LinearLayout.VERTICAL);


            // 店舗説明文
            TextView explainTextview = new TextView(getActivity());

            // The description is 70% of the screen wide and limited to two lines with an ellipsis;
            // the address, phone and holiday texts use 60%.
            FrameLayout.LayoutParams explainTextviewParams = new FrameLayout.LayoutParams((int) (mainLayoutWidth * 0.7), FrameLayout.LayoutParams.WRAP_CONTENT);
            explainTextview.setLayoutParams(explainTextviewParams);
            explainTextview.setEllipsize(TextUtils.TruncateAt.END);
            explainTextview.setMaxLines(2);
            explainTextview.setPadding(0, 0, (int) (15 * density), (int) (15 * density));
            explainTextview.setTextColor(Color.parseColor("#9b9b9b"));
            explainTextview.setTextSize(12 * activity.getScaleRatio() / activity.textScale);
            explainTextview.setText(RootActivityImpl.shopDetails.getShops().get(position).getShopExplain());
            verticalLayout.addView(explainTextview);

            // リニアレイアウト(横)
            LinearLayout horizontalSubLayout = new LinearLayout(getActivity());

            FrameLayout.LayoutParams horizontalSubLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            horizontalSubLayout.setLayoutParams(horizontalSubLayoutParams);

            horizontalSubLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView addressImage = new ImageView(getActivity());

            path = StoragePaths.getInstance(activity.getApplicationContext()).getLayoutDir() + "multi/multi_list_address.png";
            File addressFile = new File(path);
            Bitmap addressBitmap = BitmapFactory.decodeFile(addressFile.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                float addressWidth = addressBitmap.getWidth() * activity.getScaleRatio();
                float addressHeight = addressBitmap.getHeight() * activity.getScaleRatio();
                addressBitmap = BitmapUtils.scale(addressBitmap, addressWidth, addressHeight);
            }

            width = addressBitmap.getWidth();
            height = addressBitmap.getHeight();

            FrameLayout.LayoutParams addressImageParams = new FrameLayout.LayoutParams(width, height);
            addressImage.setLayoutParams(addressImageParams);

            addressImage.setImageBitmap(addressBitmap);
            horizontalSubLayout.addView(addressImage);

            ////////////////////////////////////////////////////
            // 店舗番地
            ///////////////////////////////////////////////////
            TextView address = new TextView(getActivity());

            FrameLayout.LayoutParams addressParams = new FrameLayout.LayoutParams(
                    (int) (mainLayoutWidth * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );      //幅x高さ
            address.setLayoutParams(addressParams);

            address.setEllipsize(TextUtils.TruncateAt.END);
            address.setMaxLines(2);
            address.setPadding(
                    (int) (15 * density), //Left
                    0, //Top
                    (int) (15 * density), //Right
                    (int) (5 * density) //Bottom
            );
            address.setTextColor(Color.parseColor("#9b9b9b"));
            // The address size ignores `activity.textScale`, while the phone and holiday sizes
            // divide by it. `setLineSpacing(0.1f, 1.2f)` adds 0.1 px to 1.2 times the normal line
            // height.
            address.setTextSize(11 * activity.getScaleRatio() );
            address.setLineSpacing(0.1f, 1.2f);
            address.setText(RootActivityImpl.shopDetails.getShops().get(position).getShopAddress());
            horizontalSubLayout.addView(address);

            verticalLayout.addView(horizontalSubLayout);

            // リニアレイアウト(横)
            LinearLayout telLayout = new LinearLayout(getActivity());

            FrameLayout.LayoutParams telLayoutParamas = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            telLayout.setLayoutParams(telLayoutParamas);

            telLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView telImage = new ImageView(getActivity());

            path = StoragePaths.getInstance(activity.getApplicationContext()).getLayoutDir() + "multi/multi_list_tel.png";
            File telFile = new File(path);
            Bitmap telBitmap = BitmapFactory.decodeFile(telFile.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                float telWidth = telBitmap.getWidth() * activity.getScaleRatio();
                float telHeight = telBitmap.getHeight() * activity.getScaleRatio();
                telBitmap = BitmapUtils.scale(telBitmap, telWidth, telHeight);
            }

            width = telBitmap.getWidth();
            height = telBitmap.getHeight();

            FrameLayout.LayoutParams telImageParams = new FrameLayout.LayoutParams(width, height);
            telImage.setLayoutParams(telImageParams);

            telImage.setImageBitmap(telBitmap);
            telLayout.addView(telImage);

            ////////////////////////////////////////////////////
            // 店舗電話番号
            ///////////////////////////////////////////////////
            TextView tel = new TextView(getActivity());

            FrameLayout.LayoutParams telParams = new FrameLayout.LayoutParams(
                    (int) (mainLayoutWidth * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );      //幅x高さ
            tel.setLayoutParams(telParams);

            tel.setEllipsize(TextUtils.TruncateAt.END);
            tel.setSingleLine();
            tel.setPadding(
                    (int) (15 * density), //left
                    0, //Top
                    (int) (15 * density), //Right
                    (int) (10 * density)  //Bottom
            );
            tel.setTextColor(Color.parseColor("#9b9b9b"));
            tel.setTextSize(11 * activity.getScaleRatio() / activity.textScale);
            tel.setText(RootActivityImpl.shopDetails.getShops().get(position).getShopTel());
            telLayout.addView(tel);

            verticalLayout.addView(telLayout);

            // リニアレイアウト(横)
            LinearLayout holidayLayout = new LinearLayout(getActivity());

            FrameLayout.LayoutParams holidayLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            holidayLayout.setLayoutParams(holidayLayoutParams);

            holidayLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView holidayImage = new ImageView(getActivity());

            path = StoragePaths.getInstance(activity.getApplicationContext()).getLayoutDir() + "multi/multi_list_holiday.png";
            File holidayFile = new File(path);
            Bitmap holidayBitmap = BitmapFactory.decodeFile(holidayFile.getAbsolutePath());
            if (activity.getScaleRatio() != 1.0f) {
                float holidayWidth = holidayBitmap.getWidth() * activity.getScaleRatio();
                float holidayHeight = holidayBitmap.getHeight() * activity.getScaleRatio();
                holidayBitmap = BitmapUtils.scale(holidayBitmap, holidayWidth, holidayHeight);
            }

            width = holidayBitmap.getWidth();
            height = holidayBitmap.getHeight();

            FrameLayout.LayoutParams holidayImageParams = new FrameLayout.LayoutParams(width, height);
            holidayImage.setLayoutParams(holidayImageParams);

            holidayImage.setImageBitmap(holidayBitmap);
            holidayLayout.addView(holidayImage);

            ////////////////////////////////////////////////////
            // 店舗定休日
            ///////////////////////////////////////////////////
            TextView holiday = new TextView(getActivity());

            FrameLayout.LayoutParams holidayParams = new FrameLayout.LayoutParams((int) (mainLayoutWidth * 0.6),
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );      //幅x高さ
            holiday.setLayoutParams(holidayParams);

            holiday.setEllipsize(TextUtils.TruncateAt.END);
            holiday.setSingleLine();
            holiday.setPadding(
                    (int) (15 * density), //left
                    0, //Top
                    (int) (15 * density), //Right
                    (int) (10 * density)  //Bottom
            );
            holiday.setTextColor(Color.parseColor("#9b9b9b"));
            holiday.setTextSize(11 * activity.getScaleRatio() / activity.textScale);
            holiday.setText(RootActivityImpl.shopDetails.getShops().get(position).getShopHoliday());
            holidayLayout.addView(holiday);

            verticalLayout.addView(holidayLayout);
            frameLayout.addView(verticalLayout);

            rowLayout.addView(frameLayout);

            // The divider file is decoded and scaled a second time for the bottom line, with the
            // same rules as the top one.
            String path2 = StoragePaths.getInstance(activity.getApplicationContext()).getBaseDir() + "common/common_line.png";
            File lineTowFile = new File(path2);
            Bitmap lineBitmapTow = BitmapFactory.decodeFile(lineTowFile.getAbsolutePath());
            // 幅補正
            if (activity.getScaleRatio() != 1.0f) {
                float lineWidth = activity.getScreenWidth();
                float lineHeight = lineBitmapTow.getHeight() * activity.getScaleRatio();
                lineBitmapTow = BitmapUtils.scale(lineBitmapTow, lineWidth, lineHeight);
            }

            ImageView horizontalLayoutBar2 = new ImageView(getActivity());
            horizontalLayoutBar2.setImageBitmap(lineBitmapTow);
            horizontalLayoutBar2.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams horizontalLayoutBarParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            horizontalLayoutBarParams2.gravity = Gravity.TOP | Gravity.LEFT;
            horizontalLayoutBar2.setLayoutParams(horizontalLayoutBarParams2);

            rowLayout.addView(horizontalLayoutBar2);

            // A 10 × `density` spacer, in the same colour as the root background, separates this
            // row from the next.
            View horizontalLayoutbottomView = new View(getActivity());
            horizontalLayoutbottomView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (10 * density))
            );
            horizontalLayoutbottomView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            rowLayout.addView(horizontalLayoutbottomView);

            // Adds the whole stack to this `TableRow`, which `buildRow` returns to be added to the
            // table.
            addView(rowLayout);

            // Adding a favourite follows one of four paths, chosen by `fromCategory` and
            // `activity.favoriteEnabled`.
            favoriteOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In category mode with `favoriteEnabled`, only one favourite is allowed. Any
                    // non-empty stored string, such as `"12,"`, shows the limit dialog; an empty
                    // one is replaced by `"<id>,"`.
                    if (fromCategory) {
                        if (activity.favoriteEnabled) {
                            //お気に入り登録のデータが読み込まれる
                            String favoriteIds = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                            if (favoriteIds.length() >= 1){
                                //すでにお気に入りがある場合
                                showMaxFavoriteDialog();
                                return;
                            }
                            int id = RootActivityImpl.shopDetails.getShops().get(position).getId();
                            // IDをStorageのデータに追加
                            StoragePaths.getInstance(activity.getApplicationContext())
                                    .write(activity.favoriteKey, favoriteIds + id + ",");
                        } else {
                            // Without `favoriteEnabled`, the id is appended with no duplicate
                            // check; for example, `"12,"` plus 40 becomes `"12,40,"`.
                            int id = RootActivityImpl.shopDetails.getShops().get(position).getId();
                            // IDをStorageのデータに追加
                            String favoriteIds = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                            StoragePaths.getInstance(activity.getApplicationContext())
                                    .write(activity.favoriteKey, favoriteIds + id + ",");
                        }
                        // 表示切換え
                        favoriteOn.setVisibility(VISIBLE);
                        favoriteOff.setVisibility(GONE);
                    } else {
                        // Outside category mode and without `favoriteEnabled`, the change is sent
                        // as `FAVORITE_CHANGE` with `FAVORITE_REGIST` true, and the stars are
                        // swapped only once the id appears in `RootActivityImpl.favorites`.
                        if (!activity.favoriteEnabled) {

                            // `new Handler()` binds to the looper of the thread running the click,
                            // which is the main thread, so the posted checks run where the views
                            // may be touched.
                            final Handler handler = new Handler();
                            String message = resources.getString(R.string.dialog_load_message);
                            final ProgressDialog pd = new ProgressDialog(getActivity());
                            pd.setMessage(message);
                            pd.setIndeterminate(false);
                            pd.setCancelable(false);
                            // The dialog cannot be cancelled by the user; only the polling code
                            // below dismisses it.
                            pd.show();

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("FAVORITE_REGIST", true);
                            final int id = RootActivityImpl.shopDetails.getShops().get(position).getId();
                            bundle.putInt("FAVORITE_ID", id);
                            eventBus.requestAction(screenName, "FAVORITE_CHANGE", bundle);
                            Thread progressThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Checks 100 times, 200 ms apart, for about 20 seconds. The
                                    // loop does not stop when the id appears, so the posted checks
                                    // keep running for the whole period.
                                    for (int i = 0; i < 100; i++) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (RootActivityImpl.favorites.getIds().contains(id)) {
                                                    pd.dismiss();
                                                    // 表示切換え
                                                    favoriteOn.setVisibility(VISIBLE);
                                                    favoriteOff.setVisibility(GONE);
                                                }
                                            }
                                        });
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    // 時間内に反映されなければダイアログを閉じる
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pd.dismiss();
                                        }
                                    });
                                }
                            });
                            progressThread.start();
                        } else {
                            //お気に入り登録のデータが読み込まれる
                            String favoriteIds = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                            // With `favoriteEnabled`, adding is blocked if the stored string is
                            // non-empty or `RootActivityImpl.favorites` already has an item;
                            // otherwise the same send-and-poll steps as above run.
                            if (favoriteIds.length() >= 1 || RootActivityImpl.favorites.getItems().size() >= 1) {
                                //すでにお気に入りがある場合
                                showMaxFavoriteDialog();
                            } else {
                                final Handler handler = new Handler();
                                String message = resources.getString(R.string.dialog_load_message);
                                final ProgressDialog pd = new ProgressDialog(getActivity());
                                pd.setMessage(message);
                                pd.setIndeterminate(false);
                                pd.setCancelable(false);
                                pd.show();

                                Bundle bundle = new Bundle();
                                bundle.putBoolean("FAVORITE_REGIST", true);
                                final int id = RootActivityImpl.shopDetails.getShops().get(position).getId();
                                bundle.putInt("FAVORITE_ID", id);
                                eventBus.requestAction(screenName, "FAVORITE_CHANGE", bundle);
                                Thread progressThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        for (int i = 0; i < 100; i++) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (RootActivityImpl.favorites.getIds().contains(id)) {
                                                        pd.dismiss();
                                                        // 表示切換え
                                                        favoriteOn.setVisibility(VISIBLE);
                                                        favoriteOff.setVisibility(GONE);
                                                    }
                                                }
                                            });
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        // 時間内に反映されなければダイアログを閉じる
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pd.dismiss();
                                            }
                                        });
                                    }
                                });
                                progressThread.start();
                            }
                        }
                    }
                }
            });

            favoriteOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In category mode, removal rewrites the stored string without this shop's id.
                    // For example, `"12,40,"` with id 12 becomes `["40"]` and is written back as
                    // `"40,"`; removing the last id writes `""`.
                    if (fromCategory) {
                        // ID取得
                        int id = RootActivityImpl.shopDetails.getShops().get(position).getId();

                        // 削除する情報
                        // string→配列
                        String data = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey); //文字列
                        List<String> result = Arrays.asList(data.split(",")); //配列

                        // リストにする
                        List<String> dataArray = new ArrayList<String>(result);

                        // IDがマッチしたらremove
                        for (int i = 0; dataArray.size() > i; i++) {
                            if (dataArray.get(i).equals(String.valueOf(id))) {
                                dataArray.remove(i);
                            }
                        }

                        // Storageに書き込みするための文字列を作成
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; dataArray.size() > i; i++) {
                            String val = dataArray.get(i);
                            str.append(val).append(",");
                        }
                        StoragePaths.getInstance(activity.getApplicationContext())
                                .write(activity.favoriteKey, str.toString());

                        // 表示切換え
                        favoriteOn.setVisibility(GONE);
                        favoriteOff.setVisibility(VISIBLE);
                    } else {
                        // Outside category mode, removal sends `FAVORITE_REGIST` false. With
                        // `favoriteEnabled` it also drops the id from storage first, then polls
                        // until the id leaves `RootActivityImpl.favorites`.
                        final Handler handler = new Handler();
                        String message = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog pd = new ProgressDialog(getActivity());
                        pd.setMessage(message);
                        pd.setIndeterminate(false);
                        pd.setCancelable(false);
                        pd.show();

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("FAVORITE_REGIST", false);
                        final int id = RootActivityImpl.shopDetails.getShops().get(position).getId();
                        if (activity.favoriteEnabled) {
                            removeFavorite(id);
                        }
                        bundle.putInt("FAVORITE_ID", id);
                        eventBus.requestAction(screenName, "FAVORITE_CHANGE", bundle);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < 100; i++) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!RootActivityImpl.favorites.getIds().contains(id)) {
                                                pd.dismiss();
                                                // 表示切換え
                                                if (favoriteListActive) {
                                                    setVisibility(GONE);
                                                } else {
                                                    favoriteOn.setVisibility(GONE);
                                                    favoriteOff.setVisibility(VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // 時間内に反映されなければダイアログを閉じる
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pd.dismiss();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

            // A row tap navigates to `move_access` with `shop_id` and `is_from_shop` only outside
            // category mode; in category mode the tap has no effect.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("shop_id", RootActivityImpl.shopDetails.getShops().get(position).getId());
                    bundle.putBoolean("is_from_shop", true);

                    if (!fromCategory) {
                        eventBus.requestMove(screenName, "move_access", bundle);
                    }
                }
            });

            setBackgroundColor(Color.WHITE);
            return this;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap, String tag) {
            if (tag.equals("maintenance")) {
                eventBus.requestAction(screenName, "maintenance", null);
                return;
            }
            if (bitmap == null) return;
            if (paused) return;
            this.bitmap = bitmap;
            new Thread(this).start();

        }

        @Override
        public void run() {

            float width;
            float scale;
            try {
                width = activity.getScreenWidth();
            } catch (Exception e) {
                return;
            }
            // 画像サイズの上限決定
            int limit = (int) (width * 0.281);
            // 比率の小さい方に合わせる
            try {
                float wratio = (float) limit / bitmap.getWidth();
                float hratio = (float) limit / bitmap.getHeight();
                scale = wratio < hratio ? wratio : hratio;
                // 計算結果がイヤならそのまま
                if (scale != 0) {
                    bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
                }

                //ImageViewに表示
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both arguments are ignored; every row gets `MATCH_PARENT` width and height.
     */
    private TableLayout.LayoutParams createRowParams(int colNum, int rowNum) {
        return new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns without writing when nothing is stored. Otherwise it removes the matching id and
     * rewrites the rest, each followed by a comma; for example, `"7,"` with id 7 writes `""`.
     */
    private void removeFavorite(int shopId) {
        //お気に入り登録のデータが読み込まれる
        String favoriteIds = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
        if (favoriteIds.length() < 1) {
            return;
        }
        List<String> data = new ArrayList<>(Arrays.asList(favoriteIds.split(",")));
        for (int i = 0; data.size() > i; i++) {
            if (data.get(i).equals(String.valueOf(shopId))) {
                data.remove(i);
            }
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; data.size() > i; i++) {
            String val = data.get(i);
            str.append(val).append(",");
        }
        favoriteIds = str.toString();
        StoragePaths.getInstance(activity.getApplicationContext())
                .write(activity.favoriteKey, favoriteIds);
    }

    /**
     * Linear search by tag that returns the first match, or null. A callback whose tag was cleared
     * from the queue is therefore ignored unless a rebuild has queued the same image id again.
     */
    private PendingImage findPendingImage(String tag) {
        for (PendingImage pending : pendingImages) {
            if (pending.shopId.equals(tag)) {
                return pending;
            }
        }
        return null;
    }

    /**
     * Requires `rootView` and the `CATEGORY_ID` and `CATEGORY_SHOP` arguments. It sets the title,
     * builds a new table of rows, starts the image queue and adds the table to `news_frame` inside
     * `scrollView1`.
     */
    private void populateShops() {
        // ディスプレイ情報
        float density = activity.getDensity() * activity.getScaleRatio();

        ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = scrollView.findViewById(R.id.news_frame);

        Bundle bundle = getArguments();
        // `Bundle.getInt` returns 0 when the key is missing, so a missing id filters for category
        // 0 rather than showing favourites.
        categoryId = bundle.getInt("CATEGORY_ID");
        categoryShop = bundle.getString("CATEGORY_SHOP");

        LinearLayout.LayoutParams params = null;
        TextView shopText = rootView.findViewById(R.id.titlecate);

        float fontSize = 0;
        // The two branches differ only in the title text and size: the category name at 20, or the
        // `category_shop` string at 14, each scaled by the ratio.
        if (!searchType.equals("search_map")) {
            categoryId = bundle.getInt("CATEGORY_ID");
            categoryShop = bundle.getString("CATEGORY_SHOP");
            fontSize = 20;
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (100 * density));
            params.topMargin = (int) (5 * density);
            shopText.setLayoutParams(params);
            shopText.setText(categoryShop);
            shopText.setBackgroundColor(Color.WHITE);
            shopText.setGravity(Gravity.CENTER_VERTICAL);
            shopText.setPadding(
                    (int) (10 * density),
                    (int) (10 * density),
                    (int) (15 * density),
                    (int) (15 * density)
            );
            shopText.setSingleLine();
            shopText.setTextColor(Color.rgb(64, 64, 64));
            shopText.setTextSize(fontSize * activity.getScaleRatio());
        } else {
            categoryShop = getString(R.string.category_shop);
            fontSize = 14;
            params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (100 * density));
            params.topMargin = (int) (5 * density);
            shopText.setLayoutParams(params);
            shopText.setText(categoryShop);
            shopText.setBackgroundColor(Color.WHITE);
            shopText.setGravity(Gravity.CENTER_VERTICAL);
            shopText.setPadding(
                    (int) (10 * density),
                    (int) (10 * density),
                    (int) (15 * density),
                    (int) (15 * density)
            );
            shopText.setSingleLine();
            shopText.setTextColor(Color.rgb(64, 64, 64));
            shopText.setTextSize(fontSize * activity.getScaleRatio());
        }

        // This is the same list `buildRow` reads, so the index `i` passed to it refers to the same
        // shop.
        ArrayList<ShopDetailList> shopDetailList = RootActivityImpl.shopDetails.getShops();

        // Each call makes a new table and adds it to the frame; this method does not remove an
        // earlier table.
        listLayout = new TableLayout(getActivity());

        // The queue is emptied before the new rows append their images to it.
        clearPendingImages();
        if (categoryId < 0) {
            //retrieve favorites template
            if (fromCategory) {
                String favorite = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                List<String> favoriteIdList = new ArrayList<>(Arrays.asList(favorite.split(",")));
                for (int i = 0; i < shopDetailList.size(); i++) {
                    if (favoriteIdList.contains(String.valueOf(RootActivityImpl.shopDetails.getShops().get(i).getId()))) {
                        listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                    }
                }
            } else if (RootActivityImpl.favorites.getIds() != null && RootActivityImpl.favorites.getIds().size() != 0) {
                favoriteListActive = true;
                //お気に入りの画面の順番を逆転させるため、forの条件を変える
                for (int k = RootActivityImpl.favorites.getIds().size() - 1; k >= 0; k--) {
                    for (int i = 0; i < shopDetailList.size(); i++) {
                        if (shopDetailList.get(i).getId() == (RootActivityImpl.favorites.getIds()).get(k)) {
                            listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                        }
                    }
                }
            }
        } else {
            // 店舗情報取得
            if (searchType.equals("search_map")) {
                for (int i = 0; i < shopDetailList.size(); i++) {
                    listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                }
            } else {
                for (int i = 0; i < shopDetailList.size(); i++) {
                    if (shopDetailList.get(i).getCategoryId() == categoryId) {
                        listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                    }
                }
            }

        }
        // Starts the queue only after every row has added its entry, so images arrive in row
        // order.
        loadNextImage();
        // 行パラメータ
        FrameLayout.LayoutParams lytPRow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lytPRow.gravity = Gravity.TOP;

        // Outside category mode the table keeps 108 × `density` free at the bottom; for example,
        // 324 px at density 3.
        if (fromCategory) {
            lytPRow.bottomMargin = 0;
        } else {
            lytPRow.bottomMargin = (int) (108 * density);
        }

        listLayout.setLayoutParams(lytPRow);

        // 追加
        frameLayout.addView(listLayout);
    }

    /**
     * The `OK` button has no listener, so it only closes the dialog.
     */
    public void showMaxFavoriteDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(resources.getString(R.string.set_max_text_shop_favorite));
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Reads the arguments, sets the activity's home/back flags, hides overlays and shows progress;
     * `run` hides the progress after the first build.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `screenName` is the source name sent with every `eventBus` request from this fragment.
        this.screenName = "ShopFragment";
        Bundle bundle = getArguments();
        fromCategory = bundle.getBoolean("CategoryToShop");
        searchType = bundle.getString("TYPE_SEARCH");
        activity = (RootActivityImpl) getActivity();
        activity.homeVisible = false;
        activity.backVisible = true;
        activity.hideOverlays();
        applyFromCategoryFlag();
        resources = getActivity().getResources();
        activity.setProgressVisible(true);
    }

    /**
     * Copies `fromCategory` into `activity.categoryMode`.
     */
    public void applyFromCategoryFlag() {
        activity.categoryMode = fromCategory;
    }

    /**
     * On the first call it inflates the layout and schedules `populateShops` through `run`. On
     * later calls, while `rootView` is kept, it returns the same view and rebuilds the rows in
     * place.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootViewがnullでない場合は、以前に作成したrootViewを再利用する
        if (rootView != null) {
            // A view can only have one parent, so it is detached from the old container; otherwise
            // adding it to the new container would throw `IllegalStateException`.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            // After 400 ms the rows are rebuilt on the main thread into the existing `listLayout`,
            // with the same selection rules as `populateShops`; the table itself is not added
            // again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(400);

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listLayout.removeAllViews();
                                clearPendingImages();
                                ArrayList<ShopDetailList> shopDetailList = RootActivityImpl.shopDetails.getShops();

                                if (categoryId < 0) {

                                    //retrieve favorites template
                                    if (fromCategory) {
                                        String favorite = StoragePaths.getInstance(activity.getApplicationContext()).read(activity.favoriteKey);
                                        List<String> favoriteIdList = new ArrayList<>(Arrays.asList(favorite.split(",")));
                                        for (int i = 0; i < shopDetailList.size(); i++) {
                                            if (favoriteIdList.contains(String.valueOf(RootActivityImpl.shopDetails.getShops().get(i).getId()))) {
                                                listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                                            }
                                        }
                                    } else if (RootActivityImpl.favorites.getIds() != null && RootActivityImpl.favorites.getIds().size() != 0) {
                                        favoriteListActive = true;
                                        //お気に入りの画面の順番を逆転させるため、forの条件を変える
                                        for (int k = RootActivityImpl.favorites.getIds().size() - 1; k >= 0; k--) {
                                            for (int i = 0; i < shopDetailList.size(); i++) {
                                                if (shopDetailList.get(i).getId() == (RootActivityImpl.favorites.getIds()).get(k)) {
                                                    listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // 店舗情報取得
                                    if (searchType.equals("search_map")) {
                                        for (int i = 0; i < shopDetailList.size(); i++) {
                                            listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                                        }
                                    } else {
                                        for (int i = 0; i < shopDetailList.size(); i++) {
                                            if (shopDetailList.get(i).getCategoryId() == categoryId) {
                                                listLayout.addView(new ShopRow(getActivity()).buildRow(i), createRowParams(-1, -1));
                                            }
                                        }
                                    }

                                }

                                // Only this rebuild path calls `setRefreshing(true)`, and only
                                // when the activity and its tab bar exist.
                                if (activity != null && activity.tabBar != null) {
                                    activity.setRefreshing(true);
                                }

                                loadNextImage();
                            }

                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else {
            // When there is saved state and no kept view, nothing is inflated and the method
            // returns null.
            if (savedInstanceState == null) {
                rootView = inflater.inflate(R.layout.fragment_shop, container, false);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                // Runs this fragment's `run` on a background thread, which delays and then posts
                // `populateShops`.
                new Thread(this).start();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing `rootView` sends the next `onCreateView` down the inflate path. `System.gc()`
        // is only a request to the runtime.
        if (rootView != null) {
            rootView = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops new requests. An image already in flight can still arrive and be shown, but the
        // next one is not requested until `onResume` calls `loadNextImage`.
        paused = true;
    }

    @Override
    public void onResume() {
        // Continues the image queue from its head, then restores the tab bar, filter and map state
        // for this screen.
        super.onResume();
        paused = false;
        loadNextImage();
        if (activity != null) {
            activity.hideOverlays();
            if (activity.tabBar != null) {
                // A negative `selectedTab` resets tab 1 instead. With no `selectedSubTab` outside
                // category mode, tab 2 gets its colour and background set.
                if (selectedTab >= 0) {
                    activity.tabBar.setTabState(selectedTab, 0);
                    activity.tabBar.setTabIcon(selectedTab, 0);
                } else {
                    activity.tabBar.resetTabState(1);
                    activity.tabBar.resetTabIcon(1);
                }
                if (selectedSubTab >= 0) {
                    activity.tabBar.setTabState(selectedSubTab, 1);
                    activity.tabBar.setTabIcon(selectedSubTab, 1);
                } else {
                    if (!fromCategory) {
                        activity.tabBar.setTabColor(2);
                        activity.tabBar.setTabBackground(2);
                    }
                }
            }
            // Outside category mode the filter shows when `shopFilter` exists, and is hidden again
            // while `filterActive`; category mode always hides it.
            if (!fromCategory) {
                if (activity.shopFilter != null) {
                    activity.setFilterVisible(true);
                    if (activity.filterActive) {
                        activity.setFilterVisible(false);
                    }
                }
            } else {
                activity.setFilterVisible(false);
            }
            // Map search clears the map overlay and refreshes the title when it comes back to this
            // list.
            if (searchType.equals("search_map")) {
                activity.clearMapOverlay();
                activity.updateTitle();

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only clears the flag; `onResume`, which follows, restarts loading.
        paused = false;
    }

    /**
     * Waits 300 ms off the main thread, then builds the list on the main thread. The progress
     * indicator is hidden even when `rootView` is null; an interruption is only printed.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(300);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        populateShops();
                    }
                    activity.setProgressVisible(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the head of the queue with query `id=<imageId>` and the image id as tag, using a
     * new loader each time. For example, once `retryCount` reaches 5 the head is dropped and the
     * next entry is requested with the count back at 0. Exceptions are swallowed, so the queue
     * waits until the next call.
     */
    private void loadNextImage() {
        if (paused) return;
        try {
            ImageLoader loader = new ImageLoader(getActivity());
            loader.setCallback(this);
            if (retryCount >= 5) {
                pendingImages.remove(0);
                retryCount = 0;
            }
            if (pendingImages.size() <= 0) return;
            PendingImage pending = pendingImages.get(0);
            loader.load(getActivity(), "id=" + pending.shopId, pending.shopId);
        } catch (Exception e) {
        }
    }


    /**
     * Also resets the retry count so failures from the old rows do not count against the new
     * queue.
     */
    private void clearPendingImages() {
        pendingImages.clear();
        retryCount = 0;
    }

    /**
     * Scales the image to the same 28.1%-of-screen-width square as `ShopRow.run`, but on the
     * callback's thread. Success removes the entry and requests the next one, so loads run
     * strictly one at a time.
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String tag) {
        PendingImage pending = findPendingImage(tag);
        if (pending == null) return;
        ImageView imageView = pending.imageView;
        float width;
        float scaleRatio;
        try {
            // If the screen width cannot be read, it counts as a failure and the same head is
            // requested again.
            width = activity.getScreenWidth();
        } catch (Exception e) {
            retryCount++;
            loadNextImage();
            return;
        }
        // For example, on a 1080 px screen the limit is 303, and a 600 × 600 bitmap is scaled by
        // 0.505 to 303 × 303.
        int limit = (int) (width * 0.281);
        try {
            float widthRatio = (float) limit / bitmap.getWidth();
            float hratio = (float) limit / bitmap.getHeight();
            scaleRatio = widthRatio < hratio ? widthRatio : hratio;
            // 計算結果がイヤならそのまま
            if (scaleRatio != 0) {
                bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * scaleRatio, bitmap.getHeight() * scaleRatio);
            }

            // ImageViewに表示
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            pendingImages.remove(pending);
            loadNextImage();
            return;
        } catch (Exception e) {
        }
        // Reached after any exception in scaling or display, including a null bitmap failing at
        // `getWidth`. The head is retried until `retryCount` reaches 5 and `loadNextImage` drops
        // it.
        retryCount++;
        loadNextImage();
    }
 }

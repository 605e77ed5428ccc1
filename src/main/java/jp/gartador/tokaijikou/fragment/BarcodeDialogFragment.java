/*
 * Shows a member card number as a barcode in a full-screen dialog over a translucent overlay, with
 * the number as text, a close button and, when allowed, a delete button. onCreate reads the
 * hosting activity's settings and the fragment arguments, sets up the window, then calls
 * buildDialogContent. That method picks the number and a barcode format, renders the barcode with
 * ZXing into a Bitmap, and places images loaded from app storage, scaled by the activity's scale
 * factor. onCreateDialog returns the dialog already built, and closing, deleting or destroying
 * resets the activity's dialog state.
 */
package jp.gartador.tokaijikou.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
import jp.gartador.tokaijikou.common.method.BitmapUtils;
import jp.gartador.tokaijikou.storage.StoragePaths;

/**
 * Relies on the host being a RootActivityImpl, which is cast in onCreate and read throughout for
 * screen size, scale factor, member data and flags.
 */
public class BarcodeDialogFragment extends DialogFragment {

	int currentIndex = 0;
	boolean enabled = false;

	private RootActivityImpl activity;
	private Dialog dialog;
	private FrameLayout dialogFrame;

	/**
	 * Holds the delete confirmation while it is open. Cancel sets it back to null.
	 */
	AlertDialog deleteDialog;
	/**
	 * Barcode type code from the app settings, read in onCreate. "0" to "3" select a format in
	 * buildDialogContent, and any other value falls back to CODE_128.
	 */
	String barcodeType;

	Resources resources;
	int screenWidth;
	Bundle arguments;

	/**
	 * Returns null for null contents or for a format the writer rejects with
	 * IllegalArgumentException, such as EAN_13 given content it cannot encode. The caller then
	 * retries with CODE_128. WriterException is left to the caller.
	 */
	private Bitmap createBarcodeBitmap(String contents, BarcodeFormat type, int desiredWidth, int desiredHeight) throws WriterException {
		String contentsToEncode = contents;
		if (null == contentsToEncode) {
			return null;
		}

		// the hints are built but not passed to the writer
		@SuppressWarnings("unchecked") Map<EncodeHintType, Object> hints = null;
		String encoding = detectEncoding(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter _writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = _writer.encode(contentsToEncode, type, desiredWidth, desiredHeight);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}

		// The bitmap takes its size from the encoded matrix, not from the requested width and
		// height.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Each matrix cell becomes one opaque pixel, row by row: black where the module is
				// set and white elsewhere.
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE; // 黒か白か
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Asks for UTF-8 only when some character lies above 0xFF. For example, "AB12" returns null,
	 * while text containing a kanji returns "UTF-8".
	 */
	private static String detectEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}


	/**
	 * Makes sure the data starts and ends with a Codabar start/stop letter A to D, adding "A"
	 * where one is missing. For example, "12345" becomes "12345A" and then "A12345A", while
	 * "A123B" is left as is. The data must be non-empty, because substring(length - 1) throws on
	 * an empty string.
	 */
	private String wrapCodabarData(String data) {
		String endParam = data.substring(data.length() - 1);
		if (!endParam.matches("^[A-D]$")) {
			data += "A";
		}
		String startParam = data.substring(0, 1);
		if (!startParam.matches("^[A-D]$")) {
			data = "A" + data;
		}

		return data;
	}

	public static BarcodeDialogFragment newInstance() {
		return new BarcodeDialogFragment();
	}

	/**
	 * Builds the text shown under the barcode. It drops the last character of an 8- or
	 * 13-character code and, for 13, also removes indices 1 to 5. For example, "12345670" becomes
	 * "1234567", and "4901234567894" becomes "490123456789" and then "4456789". Other lengths pass
	 * through unchanged, and null gives "".
	 */
	private String trimBarcodeData(String barcode) {
		if (barcode == null) return "";

		String data;
		if (barcode.length() == 8) {
			data = barcode.substring(0, barcode.length() - 1);
		} else if (barcode.length() == 13) {
			data = barcode.substring(0, barcode.length() - 1);
			StringBuilder stringBuilder = new StringBuilder(data);
			stringBuilder.delete(1, 6);
			data = stringBuilder.toString();
		} else {
			data = barcode;
		}
		return data;
	}

	/**
	 * Needs dialog, activity, resources, barcodeType and arguments already set, so onCreate calls
	 * it last.
	 */
	private void buildDialogContent() {
		// dialog自体 フレーム
		dialogFrame = dialog.findViewById(R.id.barcode_dialog_fragment);

		// ディオログ外側
		ScrollView dialogScrollView = dialog.findViewById(R.id.scrollView1);
		// Both views come from dialog_barcode_layout, so setContentView must have run first.
		FrameLayout dialogBase = dialogScrollView.findViewById(R.id.layout_dialog_barcode_frame);

		// 背景クリア
		RelativeLayout baseLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams((int) activity.getScreenWidth(), (int) activity.getScreenHeight());
		baseLayout.setLayoutParams(cParam);
		// Alpha 204 of 255 makes a white layer 80% opaque, sized to the full screen, behind the
		// card.
		baseLayout.setBackgroundColor(Color.argb(204, 255, 255, 255));
		dialogBase.addView(baseLayout);


		// ダイアログコンテントレイアウト
		FrameLayout contentFrame = new FrameLayout(getActivity());

		// BG
		final StoragePaths storagePaths = StoragePaths.getInstance(this.activity.getApplicationContext());
		String dialogPic = storagePaths.getContentDirectory() + "member/member_popup.png";
		File picFile = new File(dialogPic);

		Bitmap bgBmp = BitmapFactory.decodeFile(picFile.getAbsolutePath());

		if (this.activity.getScaleFactor() != 1.0f) {
			// Scales the popup image by the activity's scale factor. For example, a 600x400 image
			// at factor 1.5 becomes 900x600.
			bgBmp = BitmapUtils.resizeBitmap(bgBmp, bgBmp.getWidth() * this.activity.getScaleFactor(), bgBmp.getHeight() * this.activity.getScaleFactor());
		}
		ImageView bgView = new ImageView(getActivity());
		FrameLayout.LayoutParams bgParam = new FrameLayout.LayoutParams(bgBmp.getWidth(), bgBmp.getHeight());
		bgParam.gravity = Gravity.CENTER;
		bgView.setLayoutParams(bgParam);
		bgView.setImageBitmap(bgBmp);
		// The content frame is the background plus 44 by 200 scaled pixels. At factor 1.5 with a
		// 900x600 background, that gives 966x900, which leaves room for the close button above.
		FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams((int) (bgBmp.getWidth() + 44 * this.activity.getScaleFactor()), (int) (bgBmp.getHeight() + 200 * this.activity.getScaleFactor()));
		contentParam.gravity = Gravity.CENTER;
		contentFrame.setLayoutParams(contentParam);

		contentFrame.addView(bgView);

		// バーコードのデータ
		String barcodeData;
		if (activity.memberCardListMode) {
			barcodeData = arguments.getString("MEMBERSHIP_NUMBER");
		} else {
			barcodeData = activity.memberData.getCardNumber();
		}

		// ベアコード画面遷移だったかどうか
		int barcodePosition = arguments.getInt("POSITION");
		// Bundle.getInt returns 0 for a missing key. If neither position is supplied, they compare
		// equal and MEMBERSHIP_NUMBER is used.
		int cardNumberPosition = arguments.getInt("MEMBERSHIP_POSITION");

		// ベアコード画面遷移だったか、からバーコードデータの中身を取り替える
		if (barcodePosition == cardNumberPosition) {
			barcodeData = arguments.getString("MEMBERSHIP_NUMBER");
		}

		Bitmap barcodeBitmap = null;
		// バーコード
		ImageView barcodeView = new ImageView(getActivity());
		try {
			BarcodeFormat type;
			String data;
			// forceEan13 overrides every other rule. Under the app id check, a position different
			// from the membership position chooses the format by length, and an equal position
			// uses CODE_128. Other apps map the settings code.
			if (activity.forceEan13) {
				data = barcodeData;
				type = BarcodeFormat.EAN_13;
			} else {
				// カードナンバー画面の遷移だったらtypeをcode128にする
				if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
					if (barcodePosition != cardNumberPosition) {
						// 13桁はEAN13、8桁はEAN8、それ以外はCODABARにする
						if (barcodeData.length() == 13) {
							type = BarcodeFormat.EAN_13;
							data = barcodeData;
						} else if (barcodeData.length() == 8) {
							type = BarcodeFormat.EAN_8;
							data = barcodeData;
						} else {
							type = BarcodeFormat.CODABAR;
							data = wrapCodabarData(barcodeData);
						}
					} else {
						type = BarcodeFormat.CODE_128;
						data = barcodeData;
					}
				} else {

					if (barcodeType.equals("0")) {
						type = BarcodeFormat.CODE_128;
						data = barcodeData;
					} else if (barcodeType.equals("1")) {
						type = BarcodeFormat.EAN_13;
						data = barcodeData;
					} else if (barcodeType.equals("2")) {
						type = BarcodeFormat.CODABAR;
						data = wrapCodabarData(barcodeData);
					} else if (barcodeType.equals("3")) {
						type = BarcodeFormat.CODE_39;
						data = barcodeData;
					} else {
						type = BarcodeFormat.CODE_128;
						data = barcodeData;
					}
				}
			}
			Log.e("BarcodeDialog", "type: " + type + "-" + "data: " + data);

			// Barcode size follows screen width. On a 1080-pixel-wide screen, 0.6 and 0.18 give
			// 648 by 194 pixels.
			int barcordWidth = (int) (this.activity.getScreenWidth() * 0.6);
			int barcordHeight = (int) (this.activity.getScreenWidth() * 0.18);

			barcodeBitmap = createBarcodeBitmap(data, type, barcordWidth, barcordHeight);

			if (barcodeBitmap == null) {
				// Falls back to CODE_128 with the same data when the chosen format returned null.
				// A WriterException skips straight to the catch, leaving the view without an
				// image.
				barcodeBitmap = createBarcodeBitmap(data, BarcodeFormat.CODE_128, barcordWidth, barcordHeight);
			}
			barcodeView.setImageBitmap(barcodeBitmap);

		} catch (WriterException _e) {
			// バーコード画像なしで続ける
		}

		final FrameLayout.LayoutParams barcodeParam;
		if (barcodeBitmap != null) {
			barcodeParam = new FrameLayout.LayoutParams(barcodeBitmap.getWidth(), barcodeBitmap.getHeight());
		} else {
			// With no bitmap, the empty view wraps its content so the layout can still be built.
			barcodeParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}

		barcodeParam.gravity = Gravity.CENTER;
		// Top margins of 0.1 and 0.23 screen widths place the barcode and then the text below it.
		// On a 1080-pixel screen, these are 108 and 248 pixels.
		barcodeParam.topMargin = (int) (this.activity.getScreenWidth() * 0.1);
		barcodeView.setLayoutParams(barcodeParam);

		contentFrame.addView(barcodeView);

		TextView dataTextView = new TextView(getActivity());
		dataTextView.setTextColor(Color.parseColor("#000000"));

		String barcodeText;
		if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
			// Only the app matched by this id shows the shortened number. Elsewhere the text
			// equals the encoded data.
			barcodeText = trimBarcodeData(barcodeData);
		} else {
			barcodeText = barcodeData;
		}
		dataTextView.setText(barcodeText);

		// setTextSize uses sp units, which the system multiplies by the font scale. Dividing by
		// fontScale cancels that, so at factor 1.5 the text renders at 18 scaled pixels whatever
		// the user's font setting is.
		dataTextView.setTextSize((12 * (this.activity.getScaleFactor())) / this.activity.fontScale);

		FrameLayout.LayoutParams dataViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		dataViewParam.gravity = Gravity.CENTER;
		dataViewParam.topMargin = (int) (this.activity.getScreenWidth() * 0.23);
		dataTextView.setLayoutParams(dataViewParam);

		contentFrame.addView(dataTextView);

		// Close ボタン
		String picBtn = storagePaths.getSharedDirectory() + "beacon/pop_close.png";
		File btnFile = new File(picBtn);

		Bitmap closeBitmap = BitmapFactory.decodeFile(btnFile.getAbsolutePath());

		if (this.activity.getScaleFactor() != 1.0f) {
			closeBitmap = BitmapUtils.resizeBitmap(closeBitmap, closeBitmap.getWidth() * this.activity.getScaleFactor(), closeBitmap.getHeight() * this.activity.getScaleFactor());
		}
		ImageView closeBtn = new ImageView(getActivity());
		closeBtn.setImageBitmap(closeBitmap);
		FrameLayout.LayoutParams clsParam = new FrameLayout.LayoutParams(closeBitmap.getWidth(), closeBitmap.getHeight());
		clsParam.gravity = Gravity.RIGHT;
		clsParam.topMargin = (int) (70 * this.activity.getScaleFactor());
		closeBtn.setLayoutParams(clsParam);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				// Resets the same state as onDestroy: dialog state 0, barcodeDialogShown false,
				// and an inactive card list in list mode.
				dialog.dismiss();
				activity.setDialogState(0);
				activity.memberCard.barcodeDialogShown = false;
				if (activity.memberCardListMode) {
					activity.memberCard.getCardList().setActive(false);
				}
			}
		});

		contentFrame.addView(closeBtn);


		// 削除ボタン
		if (!activity.memberCardListMode && RootActivityImpl.appConfig.cardDeleteEnabled) {

			String picBtnDel = storagePaths.getContentDirectory() + "member/member_btn-delete.png";
			File btnDelFile = new File(picBtnDel);

			Bitmap deleteBitmap = BitmapFactory.decodeFile(btnDelFile.getAbsolutePath());

			if (activity.getScaleFactor() != 1.0f) {
				deleteBitmap = BitmapUtils.resizeBitmap(deleteBitmap, deleteBitmap.getWidth() * activity.getScaleFactor(), deleteBitmap.getHeight() * activity.getScaleFactor());
			}
			ImageView delBtn = new ImageView(getActivity());
			delBtn.setImageBitmap(deleteBitmap);
			FrameLayout.LayoutParams delParam = new FrameLayout.LayoutParams(deleteBitmap.getWidth(), deleteBitmap.getHeight());
			delParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			// Gravity is BOTTOM, so the button sits at the bottom edge of the content frame.
			delParam.topMargin = (int) (activity.getScreenHeight() * 0.76);
			delBtn.setLayoutParams(delParam);
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v) {
					final String alertTitle = resources.getString(R.string.dialog_confirm_title);
					String alertMessage = resources.getString(R.string.dialog_confirm);
					String alertPositiveBtn = resources.getString(R.string.dialog_button_delete);
					String alertNegativeBtn = resources.getString(R.string.dialog_button_cancel);


					final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setTitle(alertTitle)
							.setMessage(alertMessage)
							.setNegativeButton(alertNegativeBtn, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface _dialog, int which) {
									deleteDialog = null;
								}
							})
							.setPositiveButton(alertPositiveBtn, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface _dialog, int which) {
									// Clears the stored card number and notifies
									// MemberCardNewFragment before closing, then reloads the card
									// screen so it reflects the removal.
									activity.memberData.setCardNumber("");
									activity.sendMessageToFragment("MemberCardNewFragment", "update_card_number", null);

									dialog.dismiss();
									activity.memberCard.reload();
									activity.setDialogState(0);

								}
							}).show();

					deleteDialog = alertDialog;
					// Applied after show(), so the confirmation can only be closed through its two
					// buttons.
					alertDialog.setCancelable(false);
				}
			});

			contentFrame.addView(delBtn);
		}

		dialogBase.addView(contentFrame);

	}


	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// The activity is cast here, so onCreate must run before anything else in the fragment
		// uses it.
		activity = (RootActivityImpl) getActivity();

		resources = getActivity().getResources();
		barcodeType = activity.appSettings.getBarcodeType();

		// The dialog is built here rather than in onCreateDialog, so that buildDialogContent can
		// fill it during onCreate.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// requestFeature must come before setContentView, or Android throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// These flags keep the barcode visible for scanning, waking the screen and showing over
		// the lock screen.
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //透明化

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //透明化

		dialog.setContentView(R.layout.dialog_barcode_layout);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		// Marks a dialog as open on the activity. The close button, the delete action and
		// onDestroy set it back to 0.
		activity.setDialogState(1);

		arguments = getArguments();

		enabled = RootActivityImpl.beaconSensor.isEnabled();
		buildDialogContent();
	}


	@Override
	public Dialog onCreateDialog(Bundle _savedInstanceState) {
		// Returns the instance prepared in onCreate, so the saved state passed here is not used.
		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs however the dialog ends, repeating the close button's resets so the activity's
		// flags are cleared either way.
		activity.memberCard.barcodeDialogShown = false;
		activity.setDialogState(0);

		if (activity.memberCardListMode) {
			activity.memberCard.getCardList().setActive(false);
		}
	}
}

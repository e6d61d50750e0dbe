/*
 * Shows a dialog that asks the user to review the app and records which of three buttons they
 * pressed. onCreate inflates the layout by name, then fills the background image, title,
 * description and buttons from the ReviewInformation and PIN ID that must be set before the dialog
 * is shown. Text sizes come from measuring each line with the view's Paint and comparing the
 * widest line and the line count against dimension limits. The three click listeners share three
 * flags, so a click is ignored once any flag is set. The later button and the back key raise a
 * stored review status, kept per PIN and version, by one up to 2. Callers read the outcome through
 * the getIsUserClick getters after dismissal.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.gamereview.R;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 사용자에게 앱평 작성을 요청하는 다이얼로그. 버튼 클릭 처리 및 예외처리를 담당
 *
 */
public class AskReviewDialog extends GameReviewBaseDialog {
    private final static String TAG = AskReviewDialog.class.getName();
    /**
     * Used for the application context and to start the market activity; dismiss sets it to null,
     * and the later listener checks for that.
     */
    private Activity activity = null;
    private GameReview.ReviewInformation reviewInfo;
    /**
     * Part of the SharedPreferences key under which GameReviewDataManager stores the review
     * status.
     */
    private String pinId;
    /**
     * Set only once the market intent has actually been started; an unresolvable URL closes the
     * dialog with this still false.
     */
    private boolean isUserClickMarket = false;
    private boolean isUserClickReview = false;
    private boolean isUserClickLater = false;

    /**
     * 다이얼로그 생성자
     *
     * @param activity          다이얼로그를 붙일 액티비티
     * @param themeId           다이얼로그 테마
     * @param viewConfiguration 뷰 설정
     */
    public AskReviewDialog(Activity activity, int themeId, GameReviewViewConfiguration viewConfiguration) {
        super(activity, themeId, viewConfiguration);
        this.activity = activity;
    }

    /**
     * 주어진 크기 내에서 문자열 중 최대크기로 텍스트 사이즈를 조절함
     *
     * @param textView       앱평 텍스트 뷰
     * @param text           앱평 텍스트
     * @param widthLimitPx   텍스트 뷰의 최대 너비
     * @param defaultSizePx  설정된 기본 텍스트 사이즈
     * @param smallSizePx    설정된 작은 텍스트 사이즈
     * @param maxLineCount   텍스트 뷰의 최대 라인 수
     * @return 텍스트 뷰에 출력될 텍스트의 크기
     */
    private float getProperTextSize(TextView textView, String text, float widthLimitPx, float defaultSizePx, float smallSizePx, int maxLineCount) {
        // -1 is a sentinel meaning "keep the view's current size"; every caller compares against
        // -1f before calling setTextSize.
        if (textView == null || TextUtils.isEmpty(text)) {
            Log.d(TAG, "textView is null or text is empty\ntextView : " + textView + ", text : " + text);
            return -1f;
        }

        // Each line is measured on its own, and the number of pieces becomes the line count used
        // against maxLineCount.
        final String[] lineSplitText = splitLine(text);
        final float textWidthPx = getTextMaxWidthPx(textView, lineSplitText);

        if (textWidthPx == -1f) {
            return -1f;
        }

        return getProperTextSizePx(widthLimitPx, textWidthPx, lineSplitText.length, defaultSizePx, smallSizePx, maxLineCount);
    }

    /**
     * @param widthLimitPx   텍스트 뷰의 최대 너비
     * @param textWidthPx    텍스트 뷰의 현재 필요 너비
     * @param textLineCount  텍스트 뷰의 현재 라인수
     * @param defaultSizePx  텍스트 뷰의 기본 크기
     * @param smallSizePx    텍스트 뷰의 옵션크기
     * @param maxLineCount   텍스트 뷰의 최대 줄수
     * @return 텍스트 뷰에 설정될 텍스트 크기
     */
    private float getProperTextSizePx(float widthLimitPx, float textWidthPx, int textLineCount, float defaultSizePx,
                                      float smallSizePx, int maxLineCount) {
        float resultPx;

        Log.v(TAG, "widthLimitPx : " + widthLimitPx + ", textWidth : " + textWidthPx +
                        ", textLineCount : " + textLineCount + ", defaultTextSizePx : " + defaultSizePx +
                        ", smallTextSizePx : " + smallSizePx + ", lineLimit : " + maxLineCount
        );

        // Widest line fits: keep the default size unless the line count reaches the limit. For
        // example, with a limit of 3, a three-line title gets the small size even though every
        // line fits.
        if (textWidthPx <= widthLimitPx) {
            if (textLineCount >= maxLineCount) {
                resultPx = smallSizePx;
                Log.v(TAG, "textWidth <= widthLimitPx && textLineCount >= lineLimit");
            } else {
                resultPx = defaultSizePx;
                Log.v(TAG, "textWidth <= widthLimitPx && textLineCount < lineLimit");
            }
        } else {
            // Scales the default size by how far the widest line overshoots, assuming width grows
            // linearly with text size. Example: limit 300, width 600, default 40 gives 300 * 40 /
            // 600 = 20.
            final float ratioSizePx = widthLimitPx * defaultSizePx / textWidthPx;
            Log.v(TAG, "ratioSize : " + ratioSizePx);
            // With too many lines, the ratio size is capped at the small size. With small = 30, a
            // ratio of 20 is kept, while a ratio of 35 becomes 30.
            if (textLineCount >= maxLineCount) {
                if (ratioSizePx > smallSizePx) {
                    Log.v(TAG, "ratioTextSizePx > smallTextSizePx");
                    resultPx = smallSizePx;
                } else {
                    resultPx = ratioSizePx;
                }
            } else {
                if (ratioSizePx > defaultSizePx) {
                    Log.v(TAG, "ratioTextSizePx > defaultTextSizePx");
                    resultPx = smallSizePx;
                } else {
                    resultPx = ratioSizePx;
                }
            }
        }

        Log.v(TAG, "resultPx : " + resultPx);
        return resultPx;
    }

    /**
     * 개행문자 등으로 텍스트 라인을 나누고 그 중 너비가 가장 긴 텍스트의 실제 크기를 계산
     *
     * @param textView 텍스트 뷰
     * @param lines    텍스트를 라인으로 나눈 문자열 배열
     * @return 주어진 문자열 배열 중 가장 긴 문자열의 너비
     */
    private float getTextMaxWidthPx(TextView textView, String[] lines) {
        // An empty array also yields -1, which is what splitLine returns for empty text.
        if (textView == null || lines == null || lines.length == 0) {
            Log.d(TAG, "textView is null or lineSplitText is empty\ntextView : " + textView + ", lineSplitText : " + lines);
            return -1f;
        }

        // The Paint carries the view's current text size and typeface, so widths are measured at
        // the size the layout gave the view.
        final Paint paint = textView.getPaint();
        // Starting at 0 means text whose lines are all empty measures 0, which always counts as
        // fitting.
        float maxWidth = 0;

        for (final String line : lines) {
            float lineWidth = paint.measureText(line);

            maxWidth = Math.max(maxWidth, lineWidth);
        }

        return maxWidth;
    }

    /**
     * nm_gamereview_view.xml에서 버튼 View를 초기화한다.
     * <ul>
     * <li>마켓, 의견, 나중에 버튼의 클릭 동작과 텍스트를 설정한다.</li>
     * </ul>
     */
    private void initButtons() {
        final Context context = activity.getApplicationContext();

        // Views are looked up by resource name at run time. Any missing view ends initialization
        // early, so the buttons after it get neither listener nor text.
        LinearLayout askLayout = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        if (askLayout == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        askLayout.setVisibility(View.VISIBLE);

        Button confirm = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (confirm == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        // Hides the single confirm button so that only the three choice buttons show.
        confirm.setVisibility(View.GONE);

        Button market = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_market"));
        if (market == null) {
            Log.w(TAG, "nm_gamereview_market is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        market.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User Clicked : market Button");

                // Ignores repeated taps: once any button has set its flag, clicks on all three
                // buttons return at once.
                if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                    Log.i(TAG, "Processing now... You already touch the button.");
                    return;
                }

                // The market page is opened only if Utils reports the URL as usable. Either way
                // the click is logged and the dialog closes.
                if (Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
                    // 마켓 화면 요청 코드
                    activity.startActivityForResult(intent, 40407);
                    // Set after startActivityForResult so that the caller sees true only when the
                    // market screen was launched.
                    isUserClickMarket = true;
                } else {
                    Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
                }

                // The argument identifies the button: 1 market, 2 opinion, 3 later.
                GameReviewLog.clickReviewButton(1);
                dismiss();
            }
        });

        Button opinion = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_opinion"));
        if (opinion == null) {
            Log.w(TAG, "nm_gamereview_opinion is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        opinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User clicked : opinion Button");
                if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                    Log.i(TAG, "Processing now... You already touch the button.");
                    return;
                }
                // Only records the choice. Acting on it is left to the caller, through
                // getIsUserClickReview.
                isUserClickReview = true;
                GameReviewLog.clickReviewButton(2);
                dismiss();
            }
        });

        Button later = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_later"));
        if (later == null) {
            Log.w(TAG, "nm_gamereview_later is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User Clicked : later Button");

                if (isUserClickMarket || isUserClickReview || isUserClickLater) {
                    Log.i(TAG, "Processing now... You already touch the button.");
                    return;
                }

                if (activity == null) {
                    Log.e(TAG, "activity is null");
                } else {
                    // The key includes the version unless it is 0. The status climbs 0 → 1 → 2 and
                    // then stays at 2, so repeated "later" presses never push it past 2.
                    int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
                    if (reviewStatus < 2) {
                        reviewStatus = reviewStatus + 1;
                        GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
                    }
                }

                // Set even when the activity is null and the status could not be saved.
                isUserClickLater = true;
                GameReviewLog.clickReviewButton(3);
                dismiss();
            }
        });

        // Without review information the listeners stay attached, but the buttons keep the text
        // and size from the layout.
        if (reviewInfo == null) {
            Log.d(TAG, "reviewInfo is null");
            return;
        }

        // Both lists keep the same order (market, opinion, later), so getProperButtonTextSize can
        // pair button i with text i.
        ArrayList<Button> btnArr = new ArrayList<>();
        btnArr.add(market);
        btnArr.add(opinion);
        btnArr.add(later);

        // Null or empty texts become "" so that the replace and trim calls below cannot fail;
        // empty texts measure -1 and do not affect the shared size.
        String marketText = TextUtils.isEmpty(reviewInfo.buttonMarket) ? "" : reviewInfo.buttonMarket;
        String opinionText = TextUtils.isEmpty(reviewInfo.buttonOpinion) ? "" : reviewInfo.buttonOpinion;
        String laterText = TextUtils.isEmpty(reviewInfo.buttonLater1) ? "" : reviewInfo.buttonLater1;

        ArrayList<String> buttonTextArr = new ArrayList<>();
        buttonTextArr.add(marketText);
        buttonTextArr.add(opinionText);
        buttonTextArr.add(laterText);

        // One size for all three buttons, so they stay uniform even when only one label is long.
        float textSizePx = getProperButtonTextSize(btnArr, buttonTextArr);

        // Turns literal backslash-n sequences from the data into real line breaks and trims
        // surrounding whitespace. Sizing has already split on the same sequences.
        String marketTextString = marketText.replace("\\n", System.getProperty("line.separator")).trim();
        if (textSizePx != -1f) {
            market.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
        market.setText(marketTextString);

        String opinionTextString = opinionText.replace("\\n", System.getProperty("line.separator")).trim();
        if (textSizePx != -1f) {
            opinion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
        opinion.setText(opinionTextString);

        String laterTextString = laterText.replace("\\n", System.getProperty("line.separator")).trim();
        if (textSizePx != -1f) {
            later.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
        later.setText(laterTextString);
    }

    /**
     * nm_gamereview_view.xml에서 description View를 초기화한다.
     * <ul>
     * <li>reviewInfo의 description을 보여준다.</li>
     * </ul>
     */
    private void initDescriptionView() {
        Context context = activity.getApplicationContext();
        TextView description = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (description == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // The size and Arabic alignment are skipped, leaving the layout's text in place, when
        // there is no description to show.
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.description)) {
            Log.d(TAG, "reviewInfo or description is null");
            return;
        }

        float textProperSizePx = getProperDescriptionTextSize(description, reviewInfo.description);
        if (textProperSizePx != -1f) {
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, textProperSizePx);
        }

        // Only the language part is compared. "ar_SA" becomes "ar-SA", which splits to "ar" and
        // matches case-insensitively.
        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            String language = locale.replace("_", "-").split("-")[0];

            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
                Resources resources = context.getResources();
                float marginRight = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));

                // The cast assumes the description's parent is a RelativeLayout. Left margin 0
                // plus right alignment anchors Arabic text to the right edge.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) description.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) marginRight;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                description.setLayoutParams(layoutParams);

                description.setGravity(Gravity.RIGHT);
            }
        }

        String descriptionString = reviewInfo.description.replace("\\n", System.getProperty("line.separator")).trim();
        description.setText(descriptionString);
    }

    /**
     * nm_gamereview_view.xml에서 배경 이미지 View를 초기화한다.
     * <ul>
     * <li/>reviewInfo의 bgImgBitmap을 보여준다.
     * </ul>
     */
    private void initImageView() {
        ImageView imageView = (ImageView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (imageView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        // Requires a non-empty bgImgUrl but displays bgImgBitmap. When the bitmap is null, the
        // layout's own image stays.
        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.bgImgUrl)) {
            Log.d(TAG, "reviewInfo or bgImgUrl is null.");
            return;
        }

        if (reviewInfo.bgImgBitmap != null) {
            imageView.setImageBitmap(reviewInfo.bgImgBitmap);
        }
    }

    /**
     * nm_gamereview_view.xml에서 라운드 뷰를 초기화한다.
     */
    private void initRoundLayout() {
        // Only checks that the view exists; nothing is set on it.
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (roundLayout == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
        }
    }

    /**
     * nm_gamereview_view.xml에서 title View를 초기화한다.
     * <ul>
     * <li>reviewInfo의 title을 보여준다.</li>
     * </ul>
     */
    private void initTitleView() {
        Context context = activity.getApplicationContext();
        TextView title = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (title == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        if (reviewInfo == null || TextUtils.isEmpty(reviewInfo.title)) {
            Log.d(TAG, "reviewInfo or title is null");
            return;
        }

        float textProperSizePx = getProperTitleTextSize(title, reviewInfo.title);
        if (textProperSizePx != -1f) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textProperSizePx);
        }

        // Same right-to-left handling as the description, except that the title is also pinned to
        // the parent's bottom.
        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            String language = locale.replace("_", "-").split("-")[0];
            if (!TextUtils.isEmpty(language) && language.equalsIgnoreCase("ar")) {
                Resources resources = context.getResources();
                float marginRight = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = (int) marginRight;
                // Bottom alignment keeps the title's last line on the same edge after the left
                // margin is dropped.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                title.setLayoutParams(layoutParams);

                title.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            }
        }

        String titleString = reviewInfo.title.replace("\\n", System.getProperty("line.separator")).trim();
        title.setText(titleString);
    }

    /**
     * Shared by every sizing path, so buttons, title and description break lines in the same way.
     */
    private String[] splitLine(String text) {
        if (TextUtils.isEmpty(text)) {
            return new String[0];
        } else {
            // The regex matches either a literal backslash followed by n, or a real newline. A
            // literal "Rate\nus" and a real two-line "Rate", "us" both give two lines; trailing
            // empty pieces are dropped by String.split.
            return text.split("\\\\n|\\\n");
        }
    }

    @Override
    public void dismiss() {
        // Drops the activity reference before the base dismissal, so the closed dialog does not
        // keep the activity.
        activity = null;
        super.dismiss();
    }

    /**
     * 사용자가 '나중에 하기'를 클릭했는지 여부에 따라 값을 리턴한다.
     *
     * @return 사용자가 나중에 하기를 클릭하였으면 true를 리턴한다.
     * 사용자가 나중에 하기를 클릭하지 않았으면 false를 리턴한다.
     */
    public boolean getIsUserClickLater() {
        return isUserClickLater;
    }

    /**
     * 사용자가 마켓 버튼을 클릭헀는지 여부에 따라 값을 리턴한다.
     *
     * @return 사용자가 마켓 버튼을 클릭했으면 true를 리턴한다.
     * 사용자가 마켓 버튼을 클릭하지 않았으면 false를 리턴한다.
     */
    public boolean getIsUserClickMarket() {
        return isUserClickMarket;
    }

    /**
     * 사용자가 직접 작성하기 버튼을 클릭하였는지 여부에 따라 값을 리턴한다.
     *
     * @return 사용자가 직접 작성하기 버튼을 클릭헀으면 true를 리턴한다.
     * 사용자가 직접 작성하기 버튼을 클릭하지 않았으면 false를 리턴한다.
     */
    public boolean getIsUserClickReview() {
        return isUserClickReview;
    }

    /**
     * 버튼에 설정된 텍스트가 버튼 크기를 넘어설때 적당한 사이즈를 가져옴
     *
     * @param btnArr     개별 버튼
     * @param strArr     개별 텍스트
     * @return 주어진 텍스트 줄 중 가장 긴(그리고 버튼에 알맞은) 텍스트의 크기
     */
    protected float getProperButtonTextSize(List<Button> btnArr, List<String> strArr) {
        // Buttons share one size computed from the widest line and the highest line count across
        // all three labels.
        final Context context = activity.getApplicationContext();
        final Resources resources = context.getResources();

        // 버튼 좌우 패딩
        float groupPadding = resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_ask_button_padding"));

        // 버튼 하나의 너비는 전체 너비의 1/3에서 좌우 패딩을 뺀 값
        float buttonMaxWidth = (resources.getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width")) / 3f) - (groupPadding * 2f);
        float maxBtnTextLength = 0;
        int maxBtnTextLine = 0;

        // 버튼별 텍스트를 줄 단위로 나눠 최대 너비와 최대 줄 수를 구함
        for (int i = 0; i < btnArr.size(); i++) {
            String[] lines = splitLine(strArr.get(i));
            // An empty label measures -1, which Math.max ignores, but its zero line count is still
            // compared.
            float textWidth = getTextMaxWidthPx(btnArr.get(i), lines);
            maxBtnTextLength = Math.max(maxBtnTextLength, textWidth);
            maxBtnTextLine = Math.max(maxBtnTextLine, lines.length);
        }

        float defaultPx = resources.getDimension(R.dimen.nm_gamereview_ask_size_default);
        float smallPx = resources.getDimension(R.dimen.nm_gamereview_ask_size_small);

        // A limit of 2 means that any label with two or more lines switches all buttons to the
        // small size when the widest line fits.
        return getProperTextSizePx(
                buttonMaxWidth, maxBtnTextLength, maxBtnTextLine,
                defaultPx, smallPx, 2);
    }

    /**
     * 설명 텍스트의 크기를 구함
     *
     * @param textView 설명을 표시하는 텍스트 뷰
     * @param text 설명 텍스트
     * @return 적합한 설명 텍스트 크기
     */
    protected float getProperDescriptionTextSize(TextView textView, String text) {
        final Context context = activity.getApplicationContext();
        final Resources resources = context.getResources();

        float widthLimitPx = resources.getDimension(R.dimen.nm_gamereview_description_width);
        float defaultPx = resources.getDimension(R.dimen.nm_gamereview_description_size_default);
        float smallPx = resources.getDimension(R.dimen.nm_gamereview_description_size_small);

        // The description may hold up to 3 lines at the default size; 4 or more lines select the
        // small size.
        return getProperTextSize(textView, text, widthLimitPx, defaultPx, smallPx, 4);
    }

    /**
     * 제목 텍스트의 크기를 구함
     *
     * @param textView 제목을 표시하는 텍스트 뷰
     * @param text     제목 텍스트
     * @return 적합한 제목 텍스트 크기
     */
    protected float getProperTitleTextSize(TextView textView, String text) {
        final Context context = activity.getApplicationContext();
        final Resources resources = context.getResources();

        float widthLimitPx = resources.getDimension(R.dimen.nm_gamereview_title_width);
        float defaultPx = resources.getDimension(R.dimen.nm_gamereview_title_size_default);
        float smallPx = resources.getDimension(R.dimen.nm_gamereview_title_size_small);

        // The title may hold up to 2 lines at the default size; 3 or more lines select the small
        // size.
        return getProperTextSize(textView, text, widthLimitPx, defaultPx, smallPx, 3);
    }

    @Override
    public void onBackPressed() {
        // Raises the stored status in the same way as the later button but leaves isUserClickLater
        // false, so callers can tell the back key from the button.
        int reviewStatus = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);
        if (reviewStatus < 2) {
            reviewStatus = reviewStatus + 1;
            GameReviewDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version, reviewStatus);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs when the dialog is first shown. Each init method logs and returns if its view is
        // missing, so a partial layout still opens.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_view"));

        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        // Buttons come last: their listeners and texts depend on reviewInfo and the activity, both
        // set before show.
        initButtons();
    }

    /**
     * 리뷰 상태 저장에 사용할 PIN ID를 설정
     *
     * @param pinId PIN ID
     */
    public void setPinId(String pinId) {
        // Must be called before the user presses later or back, since both build the status key
        // from this value.
        this.pinId = pinId;
    }

    /**
     * 다이얼로그에 표시할 리뷰 정보를 설정
     *
     * @param reviewInfo 리뷰 정보
     */
    public void setReviewInformation(GameReview.ReviewInformation reviewInfo) {
        // Must be called before the dialog is shown, because onCreate and the listeners read it.
        this.reviewInfo = reviewInfo;
    }

}

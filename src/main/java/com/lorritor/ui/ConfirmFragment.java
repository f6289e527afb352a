/*
 * Shows the name read from an ID scan for the user to check and edit, picks a male or female
 * avatar from the ID number, and reports the confirmed name to the host activity. Name and number
 * come from the static AuthBuilder fields when these are non-empty, and from the IDResponse
 * argument otherwise. On confirm, the name and any unmasked number are validated first. An
 * unchanged name is then posted at once with a success result, while an edited one goes through a
 * background request whose answer decides the result. After validation passes, both branches log
 * the outcome and pop this fragment off the back stack.
 */
package com.lorritor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.lorritor.R;
import com.lorritor.NetworkClient;
import com.lorritor.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.ConfirmBean;
import com.lorritor.module.IDResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.IDCard;
import com.lorritor.util.ToastUtil;
import com.lorritor.util.Utils;
import com.lorritor.widget.CircleImageView;
import com.lorritor.widget.shadow.ShadowProperty;
import com.lorritor.widget.shadow.ShadowViewDrawable;
import com.google.gson.Gson;

public class ConfirmFragment extends BaseFragment {

    private CircleImageView img_avatar;
    private EditText etName;
    private TextView tv_start;
    private ImageButton ib_back;
    /**
     * Scan result from the arguments; updateOcrInfo overwrites its name when the request ends with
     * anything but code "900002".
     */
    private IDResponse idResponse;
    private View mCardLayout;

    /**
     * Both values are stored as Serializable, and onAttach reads back "result", so instances must
     * come from here or carry that argument.
     */
    public static ConfirmFragment newInstance(IDResponse idResponse,boolean showIdNumber) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable("result",idResponse);
        args.putSerializable("showIdNumber",showIdNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments returns null when the fragment was not created with newInstance, and this
        // line then throws.
        idResponse = (IDResponse) getArguments().getSerializable("result");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.udcredit_fragment_confirm, container, false);
        initLayout(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout topConfirm = view.findViewById(R.id.udcredit_top_confirm);
        topConfirm.setFitsSystemWindows(true);
        // setFitsSystemWindows followed by requestApplyInsets makes the top layout receive the
        // window insets again, so it is padded clear of the system bars.
        ViewCompat.requestApplyInsets(topConfirm);
    }

    private void initLayout(View view) {
        img_avatar = (CircleImageView) view.findViewById(R.id.udcredit_img_avatar_confirm);
        etName = (EditText) view.findViewById(R.id.udcredit_tv_username_confirm);
        tv_start = (TextView) view.findViewById(R.id.udcredit_tv_start_confirm);
        ib_back = (ImageButton) view.findViewById(R.id.udcredit_ib_back_confirm);
        mCardLayout = view.findViewById(R.id.udcredit_card_layout_confirm);
        // Non-empty values in AuthBuilder, such as those stored by a previous confirm, take
        // precedence over the scan result.
        String id_name = TextUtils.isEmpty(AuthBuilder.ID_NAME) ? idResponse.id_name : AuthBuilder.ID_NAME;
        String id_number = TextUtils.isEmpty(AuthBuilder.ID_NO) ? idResponse.id_number : AuthBuilder.ID_NO;

        etName.setText(id_name);
        setNameTextSize();
        if (id_number.length() >= 2) {
            // 倒数第二位为性别位，偶数为女
            String key = id_number.substring(id_number.length() - 2, id_number.length() - 1);
            if (Integer.valueOf(key) % 2 == 0) {
                img_avatar.setImageResource(R.drawable.udcredit_img_female);
            } else {
                img_avatar.setImageResource(R.drawable.udcredit_img_male);
            }
        } else {
            // Numbers shorter than two characters fall back to the male avatar.
            img_avatar.setImageResource(R.drawable.udcredit_img_male);
        }

        initListener();
        initCardShadow();

        LogEngine.addConfrimLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), false);




    }

    private void initCardShadow() {
        // The shadow is drawn on the left, right and bottom only, with a 0.5 dp offset and a 3 dp
        // radius converted to pixels.
        ShadowProperty shadowProperty = new ShadowProperty()
                .setShadowColor(0x50000000)
                .setShadowDy(dip2px(getActivity(), 0.5f))
                .setShadowRadius(dip2px(getActivity(), 3))
                .setShadowSide(ShadowProperty.LEFT | ShadowProperty.RIGHT | ShadowProperty.BOTTOM);


        ShadowViewDrawable shadowViewDrawable = new ShadowViewDrawable(shadowProperty, Color.WHITE, 0, 0);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mCardLayout.setBackgroundDrawable(shadowViewDrawable);
        } else {
            mCardLayout.setBackground(shadowViewDrawable);
        }
        mCardLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private int dip2px(Context context, float dipValue) {
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 rounds to the nearest pixel; for example, 0.5 dp at density 3.0 gives
            // 2.0, and 3 dp at density 2.0 gives 6.5, cast to 6. If reading the density fails, the
            // unscaled value is returned truncated.
            return (int) (dipValue * scale + 0.5f);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return (int) dipValue;
    }

    private void setNameTextSize() {

        String name = etName.getText().toString().trim();
        // Trimmed names of up to 9 characters get 24 sp, 10 to 14 get 21 sp, and longer ones 18
        // sp; the text watcher reruns this on every edit.
        if (name.length() > 9) {
            if (name.length() > 14) {
                etName.setTextSize(18);
            } else {
                etName.setTextSize(21);
            }
        } else {
            etName.setTextSize(24);
        }
    }

    private void initListener() {
        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();

            }
        });
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setNameTextSize();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void confirm() {
        String inputName = etName.getText().toString().trim();
        // Validation stops at the first failure with a long toast, leaving the host and
        // AuthBuilder unchanged.
        if (!IDCard.isChinaName(inputName)) {
            ToastUtil.show(getActivity(), R.string.super_invalid_id_name_input, Toast.LENGTH_LONG);
            return;
        }


        String id_number = idResponse.id_number;
        // Numbers containing "**" skip the IDCard check.
        if (!id_number.contains("**")) {
            if (!IDCard.isValidate(id_number)) { // 校验身份证是否合法
                ToastUtil.show(getActivity(), R.string.super_invalid_id_no_scan, Toast.LENGTH_LONG);
                return;
            }
        }


        // Hides the keyboard, then stores the entered name and scanned number in AuthBuilder
        // before either branch, so the finish log below records the edited name.
        Utils.hideInput(mHost, etName.getApplicationWindowToken());
        AuthBuilder.ID_NAME = inputName;
        AuthBuilder.ID_NO = idResponse.id_number;


        // An unchanged name needs no request: it is posted, and success code "000000" goes back to
        // the host with result 4 right away; an edited name goes through updateOcrInfo.
        if (inputName.equals(idResponse.id_name)) {
            mHost.postOcrData(inputName);
            mHost.optionBack(4, new BaseResponse("000000","交易成功","true").toJson());
        }else {
            updateOcrInfo(inputName);
        }


        try {
            LogEngine.addConfrimLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name + "", "name_edit",
                    AuthBuilder.ID_NAME + "", "type", "confrim"), true);
            // The fragment is popped in both branches, including when updateOcrInfo has just
            // started its request; exceptions from logging or popping are only printed.
            mHost.getFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }




    }

    @SuppressLint("StaticFieldLeak")
    public void updateOcrInfo(final String id_name) {
        // The progress message shown here is hidden again in onPostExecute.
        mHost.setProgress("处理中...");
        //请求接口验证
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Registers with TaskManager so that the cancelAll in BaseFragment.onDestroy can
                // cancel this task.
                TaskManager.getInstance().addTask(this);

            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                ConfirmBean confirmBean = new ConfirmBean();
                confirmBean.body.id_name = id_name;
                // Sends the name in a ConfirmBean serialized with Gson through NetworkClient; the
                // response may be null.
                return NetworkClient.INSTANCE.request(mHost, new Gson().toJson(confirmBean));

            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                mHost.hideProgress();
                // Only a response with code "900002" shows a toast and changes nothing; any other
                // outcome, null included, stores the edited name in AuthBuilder and idResponse and
                // posts it to the host.
                if (response !=null && !TextUtils.isEmpty(response.getRet_code()) && response.getRet_code().equals("900002")) {
                    ToastUtil.show(mHost, "网络异常,请重试", Toast.LENGTH_SHORT);

                } else {
                    AuthBuilder.ID_NAME = id_name;
                    AuthBuilder.ID_NO = idResponse.id_number;
                    idResponse.id_name =  id_name;

                    mHost.postOcrData(id_name);

                    // Returns the server response as JSON with result 4, or a fallback response
                    // with code "900007" when none arrived.
                    if (response !=null){
                        mHost.optionBack(4,response.toJson());
                    }else {
                        mHost.optionBack(4,new BaseResponse("900007","交易失败","true").toJson());
                    }

                }
            }
        }.execute();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any showing toast, then logs the close with the scanned and edited names, which
        // may by then reflect updateOcrInfo's changes.
        ToastUtil.cancel();
        LogEngine.addConfrimLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name,
                        "name_edit", AuthBuilder.ID_NAME, "type", "close"),
                true);
    }
}
